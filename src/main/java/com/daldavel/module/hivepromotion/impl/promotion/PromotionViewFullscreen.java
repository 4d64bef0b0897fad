package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.daldavel.module.hivepromotion.base.Resource;

import org.json.JSONObject;

/** The full-screen promotion page: a web view and a close button. */
public class PromotionViewFullscreen extends PromotionView {

    public PromotionViewFullscreen(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String state, PromotionViewRequirementListener listener) {
        super(context, webviewInfo, state, listener);
    }

    public PromotionViewFullscreen(Context context, String url, PromotionViewRequirementListener listener) {
        super(context, url, listener);
    }

    /** Runs inside the super constructor: fields of this class are not set up yet. */
    @Override
    void onCreateView(String url, JSONObject query) {
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_full"), this);
        showWebView(FillType.FULLSCREEN, url, query == null ? null : PromotionNetwork.getInstance().generateRequestObject(query).toString());
        findViewById(Resource.getViewId(mContext, "promotion_view_full_close_button")).setOnClickListener(v -> mRequirementListener.shouldViewClosed(this));
    }

    @Override
    WebView onCreateWebView(WebView webView) {
        promotion_view_full_loadingbar = (ProgressBar) findViewById(Resource.getViewId(mContext, "promotion_view_full_loading"));
        return (WebView) findViewById(Resource.getViewId(mContext, "promotion_view_full_webview"));
    }
}
