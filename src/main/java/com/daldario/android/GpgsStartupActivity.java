package com.daldario.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

import java.lang.ref.WeakReference;

/** Coordinates the first Google Play Games sign-in check with the C2sCocos2dxActivity lifecycle. */
public final class GpgsStartupActivity extends Activity {
    private static native void nativeOnStartupFinished(long requestId);

    private static final String TAG = "GpgsStartup";
    private static final String REQUEST_ID = "gpgsStartupRequestId";
    private static final long AUTHENTICATION_TIMEOUT_MS = 30_000L;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static WeakReference<C2sCocos2dxActivity> gameActivity = new WeakReference<>(null);
    private static WeakReference<GpgsStartupActivity> startupActivity = new WeakReference<>(null);
    private static View.OnLayoutChangeListener gameLayoutListener;
    private static Runnable authenticationTimeout;

    private static volatile long pendingRequestId;
    private static boolean isResultReady;
    private static boolean hasStarted;
    private static boolean hasAttemptedSignIn;
    private static boolean isAuthenticationObserved;

    private boolean isResumed;
    private long requestId;

    /** Queues a startup sign-in request on the game activity's UI thread. */
    public static boolean requestSignIn(long requestId) {
        Context context = C2sCocos2dxActivity.getContext();
        if (!(context instanceof C2sCocos2dxActivity)) return false;

        final C2sCocos2dxActivity activity = (C2sCocos2dxActivity) context;
        if (activity.isFinishing() || activity.isDestroyed()) return false;

        synchronized (GpgsStartupActivity.class) {
            // Only one request is outstanding at a time; a second call while one is pending is
            // refused.
            if (pendingRequestId != 0) return false;
            pendingRequestId = requestId;
        }
        activity.runOnUiThread(() -> {
            gameActivity = new WeakReference<>(activity);
            hasStarted = false;
            // Sign-in is attempted at most once per process, so later requests are marked ready at
            // once and finish as soon as the game is ready, with no new sign-in.
            isResultReady = hasAttemptedSignIn;
            isAuthenticationObserved = false;
            // The game may not be ready yet, so readiness is rechecked on every layout of the game
            // window until the request completes.
            gameLayoutListener = (v, left, top, right, bottom,
                                  oldLeft, oldTop, oldRight, oldBottom) -> onGameReady(activity);
            activity.getWindow().getDecorView().addOnLayoutChangeListener(gameLayoutListener);
            onGameReady(activity);
        });
        return true;
    }

    public static void onGameReady(final C2sCocos2dxActivity activity) {
        if (pendingRequestId == 0 || gameActivity.get() != activity) return;

        // Posting runs the check after the current layout pass; state is rechecked because it may
        // change before the post runs.
        activity.getWindow().getDecorView().post(() -> {
            if (pendingRequestId == 0 || gameActivity.get() != activity) return;
            if (!activity.isReadyForGpgsStartup()) return;

            if (isResultReady) {
                long requestId = pendingRequestId;
                // The pending id is cleared before the native callback so a new request can be
                // accepted, and a repeated layout cannot deliver this one twice.
                pendingRequestId = 0L;
                removeGameLayoutListener(activity);
                gameActivity.clear();
                activity.runOnGLThread(() -> nativeOnStartupFinished(requestId));
                return;
            }

            // Layouts keep arriving while sign-in is running; this stops a second startup activity
            // from being launched.
            if (hasStarted) return;
            hasStarted = true;
            hasAttemptedSignIn = true;
            long requestId = pendingRequestId;
            try {
                PlayGamesSdk.initialize(activity.getApplicationContext());
                // The timeout makes sure the native side always gets a callback, even if
                // authentication never reports back.
                authenticationTimeout = () -> {
                    Log.w(TAG, "Initial authentication timed out");
                    completeAuthentication(requestId);
                };
                mainHandler.postDelayed(authenticationTimeout, AUTHENTICATION_TIMEOUT_MS);
                activity.startActivity(new Intent(activity, GpgsStartupActivity.class)
                        .putExtra(REQUEST_ID, requestId));
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to start initial authentication", e);
                completeAuthentication(requestId);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getLongExtra(REQUEST_ID, 0L);
        // A stale intent, or an activity recreated after its request ended, finishes without
        // touching the shared state.
        if (requestId == 0L || requestId != pendingRequestId || !hasStarted) {
            finish();
            return;
        }
        startupActivity = new WeakReference<>(this);
        setContentView(new View(this));

        C2sCocos2dxActivity activity = gameActivity.get();
        if (activity != null) {
            // Copies the game window's system UI flags so the overlay does not change immersive or
            // fullscreen state.
            getWindow().getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (requestId == 0L || requestId != pendingRequestId) {
            finish();
            return;
        }
        if (isResultReady) {
            finishIfReady();
            return;
        }
        // The check is started once per request, even if the activity is resumed several times.
        if (isAuthenticationObserved) return;
        isAuthenticationObserved = true;
        long activeRequestId = requestId;
        try {
            PlayGames.getGamesSignInClient(this).isAuthenticated()
                    .addOnCompleteListener(task -> {
                        boolean isAuthenticated = task.isSuccessful() && task.getResult() != null
                                && task.getResult().isAuthenticated();
                        Log.i(TAG, "Initial authentication finished: " + isAuthenticated);
                        // The outcome is only logged; success and failure complete the request the
                        // same way.
                        completeAuthentication(activeRequestId);
                    });
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to observe initial authentication", e);
            completeAuthentication(activeRequestId);
        }
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isResultReady) finishIfReady();
    }

    @Override
    protected void onDestroy() {
        if (startupActivity.get() == this) {
            startupActivity.clear();
            // A configuration change recreates the activity, so the request stays open for the new
            // instance.
            if (!isChangingConfigurations()) {
                completeAuthentication(requestId);
            }
        }
        super.onDestroy();
    }

    private static void completeAuthentication(long requestId) {
        // Completion is idempotent, so whichever of timeout, listener, exception or destroy comes
        // first wins.
        if (requestId == 0L || requestId != pendingRequestId || isResultReady) return;
        isResultReady = true;
        if (authenticationTimeout != null) {
            mainHandler.removeCallbacks(authenticationTimeout);
            authenticationTimeout = null;
        }
        GpgsStartupActivity activity = startupActivity.get();
        if (activity != null) activity.finishIfReady();

        C2sCocos2dxActivity game = gameActivity.get();
        // onGameReady now sees isResultReady and sends the native callback once the game is ready.
        if (game != null) onGameReady(game);
    }

    private void finishIfReady() {
        // Finishing waits until the activity is resumed and focused; onResume and
        // onWindowFocusChanged call this again later.
        if (isResumed && getWindow().getDecorView().hasWindowFocus() && !isFinishing()) {
            finish();
        }
    }

    private static void removeGameLayoutListener(C2sCocos2dxActivity activity) {
        if (gameLayoutListener != null) {
            activity.getWindow().getDecorView().removeOnLayoutChangeListener(gameLayoutListener);
            gameLayoutListener = null;
        }
    }
}
