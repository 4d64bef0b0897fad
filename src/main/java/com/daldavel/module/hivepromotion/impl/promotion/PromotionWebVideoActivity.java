/*
 * Loads the promotion server's video page in a JavaScript-enabled WebView and ends with an outcome
 * that the caller reads from the result Intent. The page reports through the "Video" bridge, whose
 * ended() and error() finish the Activity. The close button is hidden at first and appears after
 * the showAfter delay. This class's three endings go through finish(int, String), which carries
 * the outcome, the message and the intent's pid as extras.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.daldavel.module.hivepromotion.base.Resource;
import com.daldavel.module.hivepromotion.base.UrlManager;

/**
 * Plays a promotion video: the promotion server's video page for videoId, with a close button
 * after showAfter seconds. The result says how it ended: 0 played to the end, 1 closed, 2 error.
 */
public class PromotionWebVideoActivity extends Activity {
    public static final int RESULT_ENDED = 0, RESULT_CLOSED = 1, RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra("videoId");
        // A missing or empty id ends at once with RESULT_ERROR, before any view is built.
        if (videoId == null || videoId.isEmpty()) {
            finish(RESULT_ERROR, "no video");
            return;
        }
        FrameLayout root = new FrameLayout(this);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Bridge methods run on a WebView background thread, so each one posts its finish to the
        // UI thread.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void ended() {
                runOnUiThread(() -> finish(RESULT_ENDED, ""));
            }

            @JavascriptInterface
            public void error(String message) {
                runOnUiThread(() -> finish(RESULT_ERROR, message));
            }
        }, "Video");
        // The page is the NEW_PROMOTION base plus "/video" with an encoded query; for example, id
        // "42" gives base/video?video_id=42.
        Uri page = Uri.parse(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/video").buildUpon()
                .appendQueryParameter("video_id", videoId).build();
        web.loadUrl(page.toString());
        root.addView(web);
        Button close = new Button(this);
        close.setText(Resource.getString(this, "hive_promotion_video_close"));
        close.setVisibility(View.INVISIBLE);
        close.setOnClickListener(v -> finish(RESULT_CLOSED, ""));
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        // A showAfter of "5" shows the button after 5000 ms. A missing or non-numeric value gives
        // 0, so the button shows at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> close.setVisibility(View.VISIBLE), seconds("showAfter") * 1000L);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for bad text, so both
     * return 0.
     */
    private int seconds(String extra) {
        try {
            return Integer.parseInt(getIntent().getStringExtra(extra));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The result code is always RESULT_OK, so callers must read the "result" extra for
     * RESULT_ENDED, RESULT_CLOSED or RESULT_ERROR.
     */
    private void finish(int result, String message) {
        setResult(RESULT_OK, new Intent().putExtra("result", result).putExtra("errorMessage", message)
                .putExtra("pid", getIntent().getStringExtra("pid")));
        finish();
    }
}
