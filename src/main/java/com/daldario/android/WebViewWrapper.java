package com.daldario.android;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.function.Consumer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxWebView;

/** Controls the game's WebView through Cocos2d-X's activity context. */
public final class WebViewWrapper {
    // @formatter:off
    private static final String TAG = "WebViewWrapper";

    private WebViewWrapper() {}

    /** Resumes or pauses the game's WebView. */
    public static void setContentActive(final boolean active) {
        applyToGameWebView(
                "activation change",
                webView -> {
                    if (active) {
                        webView.onResume();
                    } else {
                        webView.onPause();
                    }
                });
    }

    /** Sets the game WebView's background color. */
    public static void setInitialBackgroundColor(final int color) {
        applyToGameWebView("initial background color change", webView -> webView.setBackgroundColor(color));
    }

    /** Runs the action on the UI thread for the single Cocos2dxWebView beside the GL surface view. */
    private static void applyToGameWebView(final String description, final Consumer<Cocos2dxWebView> action) {
        Context context = Cocos2dxActivity.getContext();
        // Does nothing when the current context is not a Cocos2dxActivity, for example before the
        // game activity exists.
        if (!(context instanceof Cocos2dxActivity)) return;

        final Cocos2dxActivity activity = (Cocos2dxActivity) context;
        activity.runOnUiThread(() -> {
            // Changes are skipped for an activity that is finishing, because its views are being
            // torn down.
            if (activity.isFinishing()) return;

            Cocos2dxGLSurfaceView view = activity.getGLSurfaceView();
            if (view == null) return;
            ViewParent viewParent = view.getParent();
            if (!(viewParent instanceof ViewGroup)) return;

            Cocos2dxWebView gameWebView = null;
            ViewGroup parent = (ViewGroup) viewParent;
            // Only the GL surface view's siblings are searched; a WebView nested deeper in the
            // hierarchy is not found.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof Cocos2dxWebView) {
                    // With more than one candidate, the target is ambiguous, so nothing is changed
                    // rather than acting on the wrong view.
                    if (gameWebView != null) {
                        Log.w(TAG, "Multiple game WebViews found; skipping " + description + ".");
                        return;
                    }
                    gameWebView = (Cocos2dxWebView) child;
                }
            }
            // If no WebView is found, the action does nothing.
            if (gameWebView != null) action.accept(gameWebView);
        });
    }
}
// @formatter:on
