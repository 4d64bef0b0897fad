package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.daldavel.module.hivepromotion.base.Resource;

import org.json.JSONObject;

/** A custom contents page in a frame over the game, with a close button. */
public class PromotionCustomViewBanner extends PromotionView {

    public PromotionCustomViewBanner(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String state, PromotionViewRequirementListener listener) {
        super(context, webviewInfo, state, listener);
    }

    /** Runs inside the super constructor: fields of this class are not set up yet. */
    @Override
    void onCreateView(String url, JSONObject query) {
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_customview_banner"), this);
        showWebView(FillType.BANNER, url, query == null ? null : PromotionNetwork.getInstance().generateRequestObject(query).toString());
        findViewById(Resource.getViewId(mContext, "promotion_customview_banner_close_button")).setOnClickListener(v -> mRequirementListener.shouldViewClosed(this));
    }

    @Override
    WebView onCreateWebView(WebView webView) {
        promotion_customview_loading_progress = (ProgressBar) findViewById(Resource.getViewId(mContext, "promotion_customview_banner_loading"));
        return (WebView) findViewById(Resource.getViewId(mContext, "promotion_customview_banner_webview"));
    }
}
