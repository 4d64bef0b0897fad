package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.daldavel.module.hivepromotion.base.Resource;

import org.json.JSONObject;

/** A custom contents page over the whole screen, with a close button. */
public class PromotionCustomViewFullscreen extends PromotionView {

    public PromotionCustomViewFullscreen(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String state, PromotionViewRequirementListener listener) {
        super(context, webviewInfo, state, listener);
    }

    /** Runs inside the super constructor: fields of this class are not set up yet. */
    @Override
    void onCreateView(String url, JSONObject query) {
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_customview_full"), this);
        showWebView(FillType.FULLSCREEN, url, query == null ? null : PromotionNetwork.getInstance().generateRequestObject(query).toString());
        findViewById(Resource.getViewId(mContext, "promotion_customview_full_close_button")).setOnClickListener(v -> mRequirementListener.shouldViewClosed(this));
    }

    @Override
    WebView onCreateWebView(WebView webView) {
        promotion_customview_loading_progress = (ProgressBar) findViewById(Resource.getViewId(mContext, "promotion_customview_full_loading"));
        return (WebView) findViewById(Resource.getViewId(mContext, "promotion_customview_full_webview"));
    }
}
