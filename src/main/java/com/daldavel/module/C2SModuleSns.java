package com.daldavel.module;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;

import java.util.HashMap;
import java.util.Map;

/**
 * The social module that a native game calls with JSON. Initialize makes the hub, the promotion
 * module and the v1 account migration ready; each other call goes to the hub's *Internal method,
 * its result to the caller's handler or else the delegate. A sign-in's vid and uid become
 * C2SModule.social's, and a sign-out clears them.
 */
public abstract class C2SModuleSns extends C2SModule {
    protected static final String TAG = "C2SModule";

    public interface C2SModuleSnsInitCompletionHandler {
        void onComplete(C2SModuleError error);
    }

    private interface Call {
        C2SModuleError run(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    }

    /** The social module the static calls use; made by Initialize. */
    protected static C2SModuleSns sns;

    protected boolean isShowLog = false;
    protected boolean isAuthDialogClear = false;
    protected String sessionToken;
    protected final Map<String, String> vid2uid = new HashMap<>();
    protected final Map<String, String> uid2vid = new HashMap<>();
    protected int newMessageCount;
    protected int newFriendCount;
    protected int newRequestCount;

    public abstract void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler completionHandler);

    protected abstract C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError ConnectInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError UserDeleteInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    protected abstract C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * Migrates the v1 account, makes the hub and the promotion module (with the same argument:
     * useStaging, showLog, useImageBanner, useHivePromotion), then signs in with Play Games if it
     * can; the result goes to SocialInitialize.
     */
    public static C2SModuleError Initialize(String json, final C2SModuleCompletionHandler handler) {
        final C2SModuleArgument arg;
        try {
            arg = read(json);
        } catch (Exception e) {
            return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
        }
        C2SModuleSnsHub.migrateAccountInfo();
        sns = new C2SModuleSnsHub();
        sns.isShowLog = arg.getBoolean("showLog");
        social.useHivePromotion = arg.getBoolean("useHivePromotion");
        promotion = new C2SModulePromotion();
        promotion.initialize(arg);
        completionHandlerList.Push(C2SModuleApi.SocialInitialize, answer(C2SModuleApi.SocialInitialize, handler));
        sns.Initialize(arg, error -> {
            if (error == null || error.getCode() == Code.Success) PGSLoginProc(arg);
            else completionHandlerList.Pop(C2SModuleApi.SocialInitialize, arg, error);
        });
        return new C2SModuleError();
    }

    public static C2SModuleError PGSLoginProc(C2SModuleArgument arg) {
        return call(C2SModuleApi.SnsPGSLoginProc, arg == null ? new C2SModuleArgument() : arg, null, (a, h) -> sns.PGSLoginProcInternal(a, h));
    }

    public static C2SModuleError PGSLoginProc(String json) {
        return call(C2SModuleApi.SnsPGSLoginProc, json, null, (a, h) -> sns.PGSLoginProcInternal(a, h));
    }

    public static C2SModuleError Session(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsSession, json, handler, (a, h) -> sns.SessionInternal(a, h));
    }

    public static C2SModuleError Connect(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsConnect, json, handler, (a, h) -> sns.ConnectInternal(a, h));
    }

    public static C2SModuleError Login(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsLogin, json, handler, (a, h) -> sns.LoginInternal(a, h));
    }

    public static C2SModuleError Logout(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsLogout, json, handler, (a, h) -> sns.LogoutInternal(a, h));
    }

    public static C2SModuleError UserDelete(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsUserDelete, json, handler, (a, h) -> sns.UserDeleteInternal(a, h));
    }

    public static C2SModuleError Unregister(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsUnregister, json, handler, (a, h) -> sns.UnregisterInternal(a, h));
    }

    public static C2SModuleError User(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsUser, json, handler, (a, h) -> sns.UserInternal(a, h));
    }

    public static C2SModuleError Friends(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsFriends, json, handler, (a, h) -> sns.FriendsInternal(a, h));
    }

    public static C2SModuleError Message(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsMessage, json, handler, (a, h) -> sns.MessageInternal(a, h));
    }

    public static C2SModuleError Post(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsPost, json, handler, (a, h) -> sns.PostInternal(a, h));
    }

    public static C2SModuleError Show(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsShow, json, handler, (a, h) -> sns.ShowInternal(a, h));
    }

    public static C2SModuleError SaveData(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsSaveData, json, handler, (a, h) -> sns.SaveDataInternal(a, h));
    }

    public static C2SModuleError LoadData(String json, C2SModuleCompletionHandler handler) {
        return call(C2SModuleApi.SnsLoadData, json, handler, (a, h) -> sns.LoadDataInternal(a, h));
    }

    private static C2SModuleArgument read(String json) {
        C2SModuleArgument arg = json == null || json.isEmpty() ? null : gson.fromJson(json, C2SModuleArgument.class);
        return arg == null ? new C2SModuleArgument() : arg;
    }

    private static C2SModuleError call(C2SModuleApi api, String json, C2SModuleCompletionHandler handler, Call internal) {
        try {
            return call(api, read(json), handler, internal);
        } catch (Exception e) {
            return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
        }
    }

    private static C2SModuleError call(C2SModuleApi api, C2SModuleArgument arg, C2SModuleCompletionHandler handler, Call internal) {
        if (sns == null) return new C2SModuleError("call Initialize first", Code.NeedInitialize);
        return internal.run(arg, answer(api, handler));
    }

    /** The caller's handler, or the delegate, after C2SModule.social follows a sign-in or sign-out. */
    private static C2SModuleCompletionHandler answer(final C2SModuleApi api, final C2SModuleCompletionHandler handler) {
        return (result, error) -> {
            boolean ok = error == null || error.getCode() == Code.Success;
            if (ok && api == C2SModuleApi.SnsLogin && result != null && result.getString("vid") != null) {
                social.vid = result.getString("vid");
                social.uid = result.getString("uid");
            } else if (ok && (api == C2SModuleApi.SnsLogout || api == C2SModuleApi.SnsUserDelete)) {
                social.vid = null;
                social.uid = null;
            }
            if (handler != null) handler.onComplete(result, error);
            else if (delegate != null) delegate.C2SModuleResult(api, result, error);
        };
    }
}
