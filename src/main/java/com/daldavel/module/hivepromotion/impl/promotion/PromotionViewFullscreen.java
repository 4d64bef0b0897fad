package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.daldavel.module.hivepromotion.base.Resource;

import org.json.JSONObject;

/**
 * The full-screen promotion page: a web view and a close button. The custom contents pages are
 * the same page in their own layouts.
 */
public class PromotionViewFullscreen extends PromotionView {

    public PromotionViewFullscreen(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String state, PromotionViewRequirementListener listener) {
        super(context, webviewInfo, state, listener);
    }

    public PromotionViewFullscreen(Context context, String url, PromotionViewRequirementListener listener) {
        super(context, url, listener);
    }

    /** The layout, whose ids are its name with _webview, _loading and _close_button. */
    String layoutName() {
        return "promotion_view_full";
    }

    FillType fillType() {
        return FillType.FULLSCREEN;
    }

    void setLoadingBar(ProgressBar bar) {
        promotion_view_full_loadingbar = bar;
    }

    /** Runs inside the super constructor: fields of this class are not set up yet. */
    @Override
    void onCreateView(String url, JSONObject query) {
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, layoutName()), this);
        showWebView(fillType(), url, query == null ? null : PromotionNetwork.getInstance().generateRequestObject(query).toString());
        findViewById(Resource.getViewId(mContext, layoutName() + "_close_button")).setOnClickListener(v -> mRequirementListener.shouldViewClosed(this));
    }

    @Override
    WebView onCreateWebView(WebView webView) {
        setLoadingBar(findViewById(Resource.getViewId(mContext, layoutName() + "_loading")));
        return findViewById(Resource.getViewId(mContext, layoutName() + "_webview"));
    }
}
