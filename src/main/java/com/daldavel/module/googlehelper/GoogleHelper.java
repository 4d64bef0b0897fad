/*
 * Lets native code record game statistics through AuthV4.Helper, with results sent back over JNI.
 * Each instance method turns a native callback reference into a GameStatsCallback and delegates to
 * a static method. The static method parses a JSON string, builds GameStatsEvent objects and
 * passes them on with a listener that turns the ResultAPI outcome into that callback. The int each
 * method returns says only whether the request was handed over, not how it ended. The static
 * glView, when set, makes native notifications run through that view's event queue.
 */
package com.daldavel.module.googlehelper;

import android.text.TextUtils;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleHelper {
    private static final String LOG_TAG = "GoogleHelper";
    /**
     * Every constructor call overwrites this, so the most recently built object is the one
     * getInstance returns.
     */
    private static GoogleHelper instance = null;

    /**
     * Static and shared by every callback built by callbackOf; only the constructor that takes a
     * view sets it.
     */
    private static SurfaceViewWrapper glView = null;

    /**
     * Used both as the synchronous return value of the API methods and as the gameStatResult
     * passed to callbacks.
     */
    public final static int GAME_STATS_FAILED = 0;
    public final static int GAME_STATS_SUCCESS = 1;

    private static final String ARG_KEY_EVENT = "event";
    private static final String ARG_KEY_EVENTS = "events";
    private static final String ARG_KEY_CURRENT_PROGRESS = "currentProgress";
    private static final String ARG_KEY_CURRENT_PROGRESS_TYPE = "currentProgressType";

    public interface GameStatsCallback {
        /**
         * @param gameStatResult    GAME_STATS_SUCCESS or GAME_STATS_FAILED
         * @param errorCode         ResultAPI.getCode().getValue()
         * @param errorMessage      ResultAPI.getErrorMessage()
         */
        void onGameStatsResult(int gameStatResult, int errorCode, String errorMessage);
    }

    /**
     * Delivers a result to native code; cbRef is the reference the native caller passed in, handed
     * back unchanged.
     */
    private static native void jniGameStatsNotifier(long cbRef, int gameStatResult, int errorCode, String errorMessage);

    /**
     * A zero reference means the caller wants no result, so null is returned and listenerOf then
     * gives AuthV4.Helper a null listener too.
     */
    private static GameStatsCallback callbackOf(final long cbRef) {
        if (0 == cbRef) {
            return null;
        }

        return new GameStatsCallback() {
            @Override
            public void onGameStatsResult(final int gameStatResult, final int errorCode, final String errorMessage) {
                // With a view, the notification is posted through queueEvent so native code
                // receives it on that view's queue; without one, it runs on the thread that
                // invoked the callback.
                if (glView != null) {
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            jniGameStatsNotifier(cbRef, gameStatResult, errorCode, errorMessage);
                        }
                    });
                } else {
                    jniGameStatsNotifier(cbRef, gameStatResult, errorCode, errorMessage);
                }
            }
        };
    }

    /**
     * A null callback yields a null listener, which is what gets passed to AuthV4.Helper.
     */
    private static AuthV4.Helper.AuthV4HelperListener listenerOf(final GameStatsCallback callback) {
        if (callback == null) {
            return null;
        }

        return new AuthV4.Helper.AuthV4HelperListener() {
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo objectData) {
                // Only success or failure is kept from the result, along with the code value and
                // message; the PlayerInfo argument is ignored.
                callback.onGameStatsResult(result.isSuccess() ? GAME_STATS_SUCCESS : GAME_STATS_FAILED, result.getCode().getValue(), result.getErrorMessage());
            }
        };
    }

    public GoogleHelper() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "GoogleHelper()");
        instance = this;

        // Native initialization runs on every construction, including the implicit one made inside
        // getInstance.
        nativeGoogleHelperInitialize();
    }

    /**
     * this() runs first, so the singleton and native setup exist before the view is stored;
     * because glView is static, the new view also applies to callbacks created earlier.
     */
    public GoogleHelper(SurfaceViewWrapper glView) {
        this();
        GoogleHelper.glView = glView;
    }

    public static GoogleHelper getInstance() {
        if (instance == null) {
            instance = new GoogleHelper();
        }
        return instance;
    }


    // APIs
    public int gameStatsRecordEvent(String strJson, final long cbRef) { return gameStatsRecordEvent(strJson, callbackOf(cbRef)); }

    /**
     * Expects {"event": {...}}; a FAILED return means nothing was sent and the callback will not
     * be reached by this call.
     */
    public static int gameStatsRecordEvent(String strJson, GameStatsCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "gameStatsRecordEvent(String) - " + strJson);

        JSONObject json = null;
        try {
            // A null or empty string becomes "{}", so it parses and then fails on the missing key
            // instead of throwing.
            json = new JSONObject(android.text.TextUtils.isEmpty(strJson) ? "{}" : strJson);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordEvent] toJson exception : " + e.toString());
            return GAME_STATS_FAILED;
        }

        String event = ARG_KEY_EVENT;

        JSONObject jsonEvent = json.optJSONObject(event);
        if (jsonEvent == null) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordEvent] '" + event + "' is missing.");
            return GAME_STATS_FAILED;
        }

        // A null from fromJson is treated as an event the library could not parse.
        AuthV4.GameStatsEvent gameStatsEvent = AuthV4.GameStatsEvent.fromJson(jsonEvent);
        if (gameStatsEvent == null) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordEvent] Failed to parse '" + event + "'. " + jsonEvent);
            return GAME_STATS_FAILED;
        }

        AuthV4.Helper.gameStatsRecordEvent(gameStatsEvent, listenerOf(callback));

        return GAME_STATS_SUCCESS;
    }

    public int gameStatsRecordEvents(String strJson, final long cbRef) { return gameStatsRecordEvents(strJson, callbackOf(cbRef)); }

    /**
     * Expects {"events": [...]}; conversion is all-or-nothing, so one bad element aborts the call
     * before anything is sent.
     */
    public static int gameStatsRecordEvents(String strJson, GameStatsCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "gameStatsRecordEvents(String) - " + strJson);

        JSONObject json = null;
        try {
            json = new JSONObject(android.text.TextUtils.isEmpty(strJson) ? "{}" : strJson);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordEvents] toJson exception : " + e.toString());
            return GAME_STATS_FAILED;
        }

        String events = ARG_KEY_EVENTS;

        JSONArray jsonEvents = json.optJSONArray(events);
        // An empty array is refused just like a missing one.
        if (jsonEvents == null || jsonEvents.length() == 0) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordEvents] '" + events + "' is missing or empty.");
            return GAME_STATS_FAILED;
        }

        List<AuthV4.GameStatsEvent> listEvents = new ArrayList<AuthV4.GameStatsEvent>();
        for (int i = 0; i < jsonEvents.length(); ++i) {
            JSONObject jsonEvent = jsonEvents.optJSONObject(i);

            // An element that is not a JSON object reads as null and fails the same way as one
            // that fromJson rejects.
            AuthV4.GameStatsEvent gameStatsEvent = (jsonEvent == null) ? null : AuthV4.GameStatsEvent.fromJson(jsonEvent);
            if (gameStatsEvent == null) {
                LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordEvents] Failed to parse '" + events + "[" + i + "]'.");
                return GAME_STATS_FAILED;
            }

            listEvents.add(gameStatsEvent);
        }

        AuthV4.Helper.gameStatsRecordEvents(listEvents, listenerOf(callback));

        return GAME_STATS_SUCCESS;
    }


    public int gameStatsRecordProgress(String strJson, final long cbRef) { return gameStatsRecordProgress(strJson, callbackOf(cbRef)); }

    /**
     * Expects currentProgress as a non-empty string and currentProgressType as INT64 or STRING;
     * for example {"currentProgress":"42","currentProgressType":"INT64"} becomes
     * progressUpdate(42L).
     */
    public static int gameStatsRecordProgress(String strJson, GameStatsCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "gameStatsRecordProgress(String) - " + strJson);

        JSONObject json = null;
        try {
            json = new JSONObject(android.text.TextUtils.isEmpty(strJson) ? "{}" : strJson);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordProgress] toJson exception : " + e.toString());
            return GAME_STATS_FAILED;
        }

        String currentProgress = ARG_KEY_CURRENT_PROGRESS;
        String currentProgressType = ARG_KEY_CURRENT_PROGRESS_TYPE;

        // optString returns an empty string for a missing key, so an absent value and "" are both
        // refused here.
        String progress = json.optString(currentProgress);
        if (TextUtils.isEmpty(progress)) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordProgress] '" + currentProgress + "' is missing.");
            return GAME_STATS_FAILED;
        }

        String type = json.optString(currentProgressType);

        AuthV4.GameStatsEvent gameStatsEvent = null;
        // The type is matched case-sensitively, and a missing type reads as "" and falls into the
        // final else; with INT64, a value such as "4.2" fails Long.parseLong and returns FAILED.
        if ("INT64".equals(type)) {
            long longProgress = 0;
            try {
                longProgress = Long.parseLong(progress);
            } catch (NumberFormatException e) {
                LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordProgress] '" + currentProgress + "' must be an integer when '" + currentProgressType + "' is INT64. " + progress);
                return GAME_STATS_FAILED;
            }

            gameStatsEvent = AuthV4.GameStatsEvent.progressUpdate(longProgress);
        } else if ("STRING".equals(type)) {
            gameStatsEvent = AuthV4.GameStatsEvent.progressUpdate(progress);
        } else {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[gameStatsRecordProgress] '" + currentProgressType + "' must be INT64 or STRING. " + type);
            return GAME_STATS_FAILED;
        }

        AuthV4.Helper.gameStatsRecordEvent(gameStatsEvent, listenerOf(callback));

        return GAME_STATS_SUCCESS;
    }

    public int gameStatsRequestEventsUpload(final long cbRef) { return gameStatsRequestEventsUpload(callbackOf(cbRef)); }

    /**
     * There is no input to check, so this always returns SUCCESS, and any failure is reported only
     * through the callback.
     */
    public static int gameStatsRequestEventsUpload(GameStatsCallback callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "gameStatsRequestEventsUpload()");

        AuthV4.Helper.gameStatsRequestEventsUpload(listenerOf(callback));

        return GAME_STATS_SUCCESS;
    }


    // JNI Functions
    private native void nativeGoogleHelperInitialize();
}
