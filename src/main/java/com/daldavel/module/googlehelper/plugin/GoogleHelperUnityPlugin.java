/*
 * Bridges Unity game code to GoogleHelper's game stats calls. Each public method passes its id
 * argument to GoogleHelper along with a callback built from a Unity object name and function name,
 * and returns GoogleHelper's int unchanged. When GoogleHelper reports back, the callback turns
 * result, error code and message into a JSON string and delivers it through Unity's
 * UnitySendMessage, found by reflection. That reflected method sits in a static field set by the
 * constructor, so callbacks reach Unity only after an instance has been created.
 */
package com.daldavel.module.googlehelper.plugin;

import com.daldavel.module.googlehelper.GoogleHelper;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class GoogleHelperUnityPlugin {

    private static final String LOG_TAG = "GoogleHelperUnityPlugin";
    // Resolved by reflection; stays null when the Unity player class is not available.
    private static Method method_unitySendMessage = null;

    public GoogleHelperUnityPlugin() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "GoogleHelperUnityPlugin");

        try {
            // The class is looked up by name at runtime, so this code loads even without the Unity
            // player; if the lookup fails, the static field keeps whatever value it already had.
            Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            method_unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "UnitySendMessage lookup exception : " + e.toString());
        }
        
    }

    public int gameStatsRecordEvent(String eventId, String unity_obj_name, String unity_func_name) {
        return GoogleHelper.gameStatsRecordEvent(eventId,
                callbackOf("gameStatsRecordEvent", unity_obj_name, unity_func_name));
    }

    public int gameStatsRecordEvents(String eventIds, String unity_obj_name, String unity_func_name) {
        return GoogleHelper.gameStatsRecordEvents(eventIds,
                callbackOf("gameStatsRecordEvents", unity_obj_name, unity_func_name));
    }

    public int gameStatsRecordProgress(String progressId, String unity_obj_name, String unity_func_name) {
        return GoogleHelper.gameStatsRecordProgress(progressId,
                callbackOf("gameStatsRecordProgress", unity_obj_name, unity_func_name));
    }

    public int gameStatsRequestEventsUpload(String unity_obj_name, String unity_func_name) {
        return GoogleHelper.gameStatsRequestEventsUpload(
                callbackOf("gameStatsRequestEventsUpload", unity_obj_name, unity_func_name));
    }

    private static GoogleHelper.GameStatsCallback callbackOf(final String methodName, final String unity_obj_name,
            final String unity_func_name) {
        // When either target name is null or empty, GoogleHelper gets a null callback and the
        // outcome is never sent to Unity, though the public method still returns GoogleHelper's
        // int.
        if (unity_obj_name == null || unity_obj_name.isEmpty() || unity_func_name == null || unity_func_name.isEmpty()) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "[" + methodName + "] callback target is empty.");
            return null;
        }

        return new GoogleHelper.GameStatsCallback() {
            @Override
            public void onGameStatsResult(int result, int errorCode, String errorMessage) {
                sendMessageToUnity(methodName, unity_obj_name, unity_func_name,
                        resultData(result, errorCode, errorMessage));
            }
        };
    }

    private static String resultData(int result, int errorCode, String errorMessage) {
        // For example, result 1, errorCode 0 and a null message give an object like
        // {"gameStatsResult":{"result":1,"errorCode":0,"errorMessage":""}}. If a put fails, the
        // partly filled root is still returned.
        JSONObject root = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("result", result);
            data.put("errorCode", errorCode);
            // Putting a null value into a JSONObject would drop the key, so null becomes an empty
            // string and the field is always present.
            data.put("errorMessage", errorMessage == null ? "" : errorMessage);
            root.put("gameStatsResult", data);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "resultData exception : " + e.toString());
        }
        return root.toString();
    }

    private static void sendMessageToUnity(String methodName, String unity_obj_name, String unity_func_name,
            String data) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "sendMessageToUnity (" + methodName + ") : " + data);
        // This is null when no instance was constructed or the reflective lookup failed.
        if (method_unitySendMessage == null) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "sendMessageToUnity (" + methodName + ") - UnitySendMessage is not available.");
            return;
        }

        try {
            // The receiver is null because UnitySendMessage is static. Failures are only logged,
            // so they never propagate out of onGameStatsResult.
            method_unitySendMessage.invoke(null, unity_obj_name, unity_func_name, data);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(LOG_TAG, "sendMessageToUnity exception (" + methodName + ") : " + e.toString());
        }
    }
    
}
