/*
 * Stand-in for Cocos2d-x (an engine that is not served): only the members this SDK and the example
 * game use. Its views print what they are asked to do.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.webkit.WebView;

public class Cocos2dxWebView extends WebView {
    private final int viewTag;

    public Cocos2dxWebView(Context context, int viewTag) {
        super(context);
        this.viewTag = viewTag;
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("Cocos2dxWebView " + viewTag + ": resumed");
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("Cocos2dxWebView " + viewTag + ": paused");
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        System.out.println("Cocos2dxWebView " + viewTag + ": background #" + Integer.toHexString(color));
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        System.out.println("Cocos2dxWebView " + viewTag + ": loading " + url);
    }
}
