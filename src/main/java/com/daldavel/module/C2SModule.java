package com.daldavel.module;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

/**
 * Base of the modules that a native game calls with JSON. Results of a call made without a
 * completion handler go to the game's delegate.
 */
public abstract class C2SModule {

    public interface C2SModuleDelegate {
        void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
    }

    // Whole numbers stay whole, so "42" and 42 read the same through getString; an argument's
    // nested objects are arguments too, and its arrays Object[].
    public static Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .registerTypeAdapter(C2SModuleArgument.class, (JsonDeserializer<C2SModuleArgument>) (json, type, context) -> {
                try {
                    return new C2SModuleArgument(new JSONObject(json.toString()));
                } catch (JSONException e) {
                    throw new JsonParseException(e);
                }
            }).create();

    /** Set by the game before its first call. */
    public static C2SModuleDelegate delegate;

    protected static C2SModule googleHelper;

    /** The promotion module whose Mercury and Offerwall the static promotion calls use. */
    public static C2SModulePromotion promotion;

    /** Handlers of calls whose results come later, kept by API until their result is popped. */
    public static class C2SModuleCompletionHandlerList {
        private final java.util.Map<C2SModuleApi, java.util.ArrayDeque<C2SModuleCompletionHandler>> handlers = new java.util.HashMap<>();

        public synchronized void Push(C2SModuleApi api, C2SModuleCompletionHandler handler) {
            handlers.computeIfAbsent(api, a -> new java.util.ArrayDeque<>()).addLast(handler);
        }

        /** The oldest handler pushed for api gets the result. */
        public void Pop(C2SModuleApi api, C2SModuleArgument result, C2SModuleError error) {
            C2SModuleCompletionHandler handler;
            synchronized (this) {
                java.util.ArrayDeque<C2SModuleCompletionHandler> queue = handlers.get(api);
                handler = queue == null ? null : queue.pollFirst();
            }
            Run(handler, result, error);
        }

        public static void Run(C2SModuleCompletionHandler handler, C2SModuleArgument result, C2SModuleError error) {
            if (handler != null) handler.onComplete(result, error);
        }
    }

    public static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();

    /** The signed-in player as the game's social module knows it; vid stays null until sign-in. */
    public static class C2SModuleSocial {
        public String vid;
        public String uid;
        /** Whether promotion calls take the additional info kept by the promotion module. */
        public boolean useHivePromotion;
        /** Whether an account (not only a guest) is signed in. */
        public boolean isAuthorized;
        /** How the next start signs in: "guest", "platform", "authorized" or "". */
        public String autoLoginType;
    }

    public static C2SModuleSocial social = new C2SModuleSocial();

    public abstract void onStartInternal();

    public abstract void onPauseInternal();

    public abstract void onResumeInternal();

    public abstract void onRestartInternal();

    public abstract void onStopInternal();

    public abstract void onActivityResultInternal(int requestCode, int resultCode, Intent data);

    public abstract void onWindowFocusChangedInternal(boolean hasFocus);

    public abstract void onNewIntentInternal(Intent newIntent);

    public abstract void onDestroyInternal();

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
