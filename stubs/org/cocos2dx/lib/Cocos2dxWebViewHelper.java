/*
 * Stand-in for Cocos2d-x (an engine that is not served): only the members this SDK and the example
 * game use. Its views print what they are asked to do.
 */
package org.cocos2dx.lib;

import android.util.SparseArray;
import android.view.View;

/** How the game's native code makes web views beside its GL view: create, load, show, remove. */
public class Cocos2dxWebViewHelper {
    private static final SparseArray<Cocos2dxWebView> webViews = new SparseArray<>();
    private static int nextTag;

    public static int createWebView() {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        int tag = nextTag++;
        Cocos2dxWebView webView = new Cocos2dxWebView(activity, tag);
        webView.setVisibility(View.INVISIBLE);
        activity.mFrameLayout.addView(webView);
        webViews.put(tag, webView);
        return tag;
    }

    public static void loadUrl(int tag, String url) {
        webViews.get(tag).loadUrl(url);
    }

    public static void setVisible(int tag, boolean visible) {
        webViews.get(tag).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void removeWebView(int tag) {
        Cocos2dxWebView webView = webViews.get(tag);
        ((android.view.ViewGroup) webView.getParent()).removeView(webView);
        webViews.remove(tag);
    }
}
