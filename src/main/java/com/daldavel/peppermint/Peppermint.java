/*
 * Bridges a game-facing API onto the SocialHiveImpl and SocialHive singletons. Each public method
 * logs its own name and forwards the call with a listener. That listener logs the ResultAPI and
 * JSON through PeppermintUtilManager, then hands the JSON to the caller's PeppermintCallback.
 * Static state is shared by every instance: the Activity from the one-argument constructor, the
 * appId and fixed game index set by initializeEx, and a flag that limits engagement setup from
 * socialRequest to its first success. Several listeners first rewrite the response, filling type,
 * error_code and error_msg. Successful logins also call setEngagementForHiveScheme and refresh the
 * PGS player id.
 */
package com.daldavel.peppermint;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.peppermint.util.PeppermintUtilManager;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.social.SocialHiveImpl;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class Peppermint
{
    private static final String LOG_TAG = "Peppermint";

    /**
     * Static, so both getters return the Activity from whichever instance was most recently built
     * with the one-argument constructor; the no-argument constructor leaves it as it was, and it
     * stays null until such a construction.
     */
    private static Activity activity = null;
    /**
     * Set after the first successful socialRequest completion and never cleared here, so later
     * successful socialRequest calls skip engagement setup.
     */
    private static boolean callEngagementReady = false;

    //PN 초기화 관련
    private static String appId;
    /**
     * Set to the fixed value "0000" by initializeEx and passed with appId to peppermintInitialize.
     */
    private static String gameIndex;

    /**
     * Overwrites the shared static Activity, which also changes what other instances return.
     */
    public Peppermint(Activity act)
    {
        activity = act;
    }

    public Peppermint()
    {

    }

    public static Activity getPeppermintMainActivity() {
        return activity;
    }

    /**
     * Instance accessor for the same static field, so every instance returns the same Activity.
     */
    public Activity getMainActivity() {
        return activity;
    }

    public static String getAppId() {
        return appId;
    }

    /** The SDK's version, sent with Peppermint's requests. */
    public static String getVersion() {
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }

    public static void setLogged(boolean isDebug) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setLogged");
    }

    /**
     * appId is stored before peppermintInitialize is called, so getAppId already returns it during
     * that call; the method returns 0 whatever the initialization does.
     */
    public synchronized int initializeEx(String appId, int debugLevel) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "initializeEx");
        Peppermint.appId = appId;
        Peppermint.gameIndex = "0000";
        SocialHiveImpl.INSTANCE.peppermintInitialize(appId, gameIndex, 0);
        return 0;
    }

    /**
     * Passes a null parameter object to authHub; the int returned is authHub's own result, while
     * the login outcome arrives later in the listener. The lock is held only while the request is
     * issued, and a listener that runs after this method returns does so without it.
     */
    synchronized public int auth(final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "auth");
        return SocialHiveImpl.INSTANCE.authHub(null, new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "auth", jsonObject);
                // The caller's callback runs before the success follow-ups, so it receives the
                // response before engagement setup and the PGS player id update are called.
                peppermintCallback.run(jsonObject);
                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                    PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                }
            }
        });
    }

    /**
     * Mutates the caller's JSONObject: when showGuestLogin is absent, false is added, so authHub
     * receives an explicit false; an existing value is kept. A null object is forwarded as null,
     * as in auth.
     */
    synchronized public int authWithParam(JSONObject jsonObject, final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "authWithParam");
        if(jsonObject != null){
            try {
                if (jsonObject.has("showGuestLogin") == false) {
                    jsonObject.put("showGuestLogin", false);
                }
            } catch (Exception je) {
                LoggerImpl.INSTANCE.w(LOG_TAG, "authWithParam json exception : " + je.toString());
            }
        }
        // The listener matches auth's, so both paths run the same success follow-ups.
        return SocialHiveImpl.INSTANCE.authHub(jsonObject, new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "auth", jsonObject);
                peppermintCallback.run(jsonObject);
                if (resultAPI.getCode() == ResultAPI.Code.Success) {
                    PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                    PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                }
            }
        });
    }

    synchronized public int logout (final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "logout");
        // When the current user has stored info, logout only removes the server cookie through an
        // AsyncRequestListener; otherwise logoutHub runs with a dialog listener. Either way the
        // callback gets the unmodified response.
        if (SocialHiveImpl.INSTANCE.isCurrentUserStoredInfo()==true) {
            return SocialHiveImpl.INSTANCE.removeServerPeppermintCookie(new SocialHive.AsyncRequestListener() {
                @Override
                public void onComplete(ResultAPI resultAPI, JSONObject responseData) {
                    PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "logout", responseData);
                    peppermintCallback.run(responseData);
                }
            });
        } else {
            return SocialHiveImpl.INSTANCE.logoutHub(new SocialHive.ShowPeppermintDialogListener() {
                @Override
                public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                    PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "logout", jsonObject);
                    peppermintCallback.run(jsonObject);
                }
            });
        }
    }

    synchronized public int guestAcquireUid(final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "guestAcquireUid");
        return SocialHiveImpl.INSTANCE.guestAcquireUid(new SocialHive.ShowPeppermintDialogListener() {
            @Override
            public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "guestAcquireUid", jsonObject);
                peppermintCallback.run(jsonObject);
            }
        });
    }

    /**
     * On success only the PGS player id is refreshed here; unlike auth, engagement setup is not
     * called.
     */
    synchronized public int guestBind(String peppermint, String type, final PeppermintCallback peppermintCallback) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "guestBind");
            return SocialHiveImpl.INSTANCE.guestBind(peppermint, type, new SocialHive.ShowPeppermintDialogListener() {
        @Override
        public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
            PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "guestBind", jsonObject);
            peppermintCallback.run(jsonObject);
            if(resultAPI.getCode() == ResultAPI.Code.Success) {
                PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
            }
        }
    });
    }

    synchronized public int showDialog(String type, final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog");
        // Normalizes the response: null becomes an empty object, and two groups of error codes are
        // rewritten with type dialog so the caller can tell them apart by error_code.
        return SocialHiveImpl.INSTANCE.showHiveDialog(type, new SocialHive.ShowHiveDialogDataListener() {
            @Override
            public void onShowHiveDialogWithData(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "showDialog", jsonObject);
                JSONObject responseData = jsonObject;
                if (responseData == null) {
                    responseData = new JSONObject();
                }

                // Example: error code -16 yields type dialog, error_code 1801 and error_msg Hive
                // User Exit, overwriting any of those keys the delegate sent. Any code other than
                // -16, -6 or -99 leaves the response as delivered, or empty if it was null.
                if ((resultAPI.getErrorCode() == -16)) { //quit error code
                    try{
                        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog onShowDialog, hive user exit");
                        responseData.put("type", "dialog");
                        responseData.put("error_code", 1801);
                        responseData.put("error_msg", "Hive User Exit");
                    } catch (Exception je) {
                        LoggerImpl.INSTANCE.w(LOG_TAG, "showDialog exception(hiveUserExitData) : " + je.toString());
                    }
                }
                else {
                    // For -6 or -99 the message is the string form of resultAPI rather than fixed
                    // text, and error_code is 2001.
                    if( (resultAPI.getErrorCode() == -6) || (resultAPI.getErrorCode() == -99)){ // close, fail

                        try{
                            LoggerImpl.INSTANCE.i(LOG_TAG, "showDialog onShowDialog, dialog closed");
                            responseData.put("type", "dialog");
                            responseData.put("error_code", 2001);
                            responseData.put("error_msg", resultAPI.toString());
                        } catch (Exception je) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "showDialog exception(dialogCloseData) : " + je.toString());
                        }
                    }
                }
                // Runs even if a put threw, so the callback may receive a partly filled object.
                peppermintCallback.run(responseData);
            }
        });
    }
    /**
     * Goes through SocialHive.INSTANCE rather than SocialHiveImpl. Unless a put throws, the
     * listener makes sure the response has type, error_code and error_msg keys, adding defaults
     * only where a key is missing.
     */
    synchronized public int asyncRequest(final String url, JSONObject params, final PeppermintCallback responseCb) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "asyncRequest");
        return SocialHive.INSTANCE.asyncRequest(url, params, new SocialHive.AsyncRequestListener() {
            @Override
            public void onComplete(ResultAPI resultAPI, JSONObject responseData) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "asyncRequest", responseData);

                // A null response is replaced by a new error object whose type is the request url,
                // with error_code 2101 and a fixed message. If building it throws, responseData
                // stays null and the callback receives null.
                if (responseData == null) {
                    JSONObject errorData = new JSONObject();
                    try {
                        errorData.put("type", url);
                        errorData.put("error_code", 2101);
                        errorData.put("error_msg", "Response data is null.");
                        responseData = errorData;
                    } catch (JSONException je) {
                        LoggerImpl.INSTANCE.w(LOG_TAG, "asyncRequest, set error data exception : " + je.toString());
                    }
                } else {
                    // Only missing keys are filled, so values from the server are kept. Example:
                    // the reply {error_code: 0} for url guest/auth becomes {error_code: 0, type:
                    // guest/auth, error_msg: the resultAPI error message}.
                    if (responseData.has("type") == false) {
                        try {
                            responseData.put("type", url);
                        } catch (Exception je) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "asyncRequest, set type exception : " + je.toString());
                        }
                    }
                    // A reply without error_code is marked 2101, so it cannot pass the error code
                    // 0 check below.
                    if (responseData.has("error_code") == false) {
                        try {
                            responseData.put("error_code", 2101);
                        } catch (Exception je) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "asyncRequest, set error_code exception : " + je.toString());
                        }
                    }
                    if (responseData.has("error_msg") == false) {
                        try {
                            responseData.put("error_msg", resultAPI.getErrorMessage());
                        } catch (Exception je) {
                            LoggerImpl.INSTANCE.w(LOG_TAG, "asyncRequest, set error_msg exception : " + je.toString());
                        }
                    }
                }

                // The callback runs before the engagement check, and that check reads the same
                // object the callback was given.
                responseCb.run(responseData);

                // Engagement setup runs only when the result is successful, error_code reads as 0
                // and type is exactly guest/auth. A value that getInt or getString cannot read
                // throws, and the empty catch skips the setup without logging.
                if (resultAPI.getCode() == ResultAPI.Code.Success && responseData != null
                        && responseData.has("error_code")
                        && responseData.has("type")) {
                    try {
                        int errorCode = responseData.getInt("error_code");
                        String type = responseData.getString("type");

                        if ((errorCode == 0) && type.equals("guest/auth") == true) {
                            PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                        }
                    } catch (Exception je) {
                    }
                }

            }
        });
    }

    synchronized public int socialRequest(String url, String method, JSONObject params, final PeppermintCallback responseCb) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "socialRequest");
        return SocialHive.INSTANCE.socialRequest(url, method, params, new SocialHive.SocialRequestListener() {
            @Override
            public void onComplete(ResultAPI resultAPI, JSONObject responseData) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "socialRequest", responseData);
                responseCb.run(responseData);

                // Only the first successful completion calls setEngagementForHiveScheme. The flag
                // is static, so this holds across all instances.
                if (resultAPI.getCode() == ResultAPI.Code.Success && callEngagementReady == false) {
                    PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                    callEngagementReady = true;
                }
            }
        }
        );
    }

    /**
     * Unlike showDialog, the result of showHiveDialog is discarded and 0 is returned at once. A
     * close is detected by the result code SocialHIVESocialDialogClosed rather than by error code,
     * and is mapped to type dialog with error_code 2001.
     */
    synchronized public int showDialogForChatbot(String url, final PeppermintCallback peppermintCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "showDialogForChatbot");
        SocialHiveImpl.INSTANCE.showHiveDialog(SocialHive.HiveDialogType.CHATBOT, "", url, new SocialHive.ShowHiveDialogDataListener() {
            @Override
            public void onShowHiveDialogWithData(ResultAPI resultAPI, JSONObject jsonObject) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "showDialogForChatbot", jsonObject);

                JSONObject responseData = jsonObject;
                if(responseData == null) {
                    responseData = new JSONObject();
                }
                if (resultAPI.getCode() == ResultAPI.Code.SocialHIVESocialDialogClosed) {
                    try {
                        LoggerImpl.INSTANCE.i(LOG_TAG,"showDialogForChatbot onShowDialog, dialog closed");
                        responseData.put("type", "dialog");
                        responseData.put("error_code", 2001);
                        responseData.put("error_msg", resultAPI.toString());
                    } catch (Exception je) {
                        je.printStackTrace();
                    }
                }

                peppermintCallback.run(responseData);
            }
        });

        return 0;
    }

    /**
     * Java monitors are reentrant, so calling the synchronized asyncRequest from here does not
     * block on this instance's own lock. The response has already been default-filled by
     * asyncRequest.
     */
    synchronized public int pgsLoginProc(final PeppermintCallback callback)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG,"pgsLoginProc");

        asyncRequest("device/use_gps", null, new PeppermintCallback() {
            @Override
            public void run(JSONObject responseData) {
                if (responseData != null) {
                    // Starting at -1 means a missing or unreadable error_code skips the use_pgs
                    // and maxretrypgs reads.
                    int errorCode = -1;
                    try {
                        if (responseData.has("error_code")) {
                            errorCode = responseData.getInt("error_code");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean usePgs = false;
                    if (errorCode == 0) {
                        try {
                            if (responseData.has("use_pgs")) {
                                usePgs = responseData.getBoolean("use_pgs");
                            }

                            if (responseData.has("maxretrypgs")) {
                                responseData.getInt("maxretrypgs");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The callback receives the response unchanged in every case, including null.
                callback.run(responseData);
            }
        });

        return 0;
    }

    /**
     * Not synchronized, unlike most methods here, and always returns 0.
     */
    public int setAuthDialogClear() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setAuthDialogClear");
        SocialHiveImpl.INSTANCE.setAuthDialogClear();
        return 0;
    }

    /**
     * Enables PGS auto-login and prepares it with no callback; setPGSAutoLoginWithCB does the same
     * with a required callback.
     */
    public int setPGSAutoLogin()
    {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPGSAutoLogin on");
        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);
        PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(null);
        return 0;
    }

    synchronized public int setPGSAutoLoginWithCB(final PeppermintCallback callback)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setPGSAutoLoginWithCB on");
        // A null callback is rejected with -9 before the auto-login flag is touched, so the
        // enabled state stays as it was.
        if(callback == null) {
            return -9;
        }
        PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);
        PeppermintUtilManager.getInstance().prepareAutoLoginForPGS(callback);
        return 0;
    }

    synchronized public int userDelete(PeppermintCallback callback)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG,"userDelete");
        // Routed through asyncRequest, so the caller gets the default-filled response, and the
        // guest/auth engagement check runs on it as well.
        return asyncRequest("aca_user_quit_request", null, callback);
    }

    synchronized public int getOauthAccessToken(PeppermintCallback callback)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG,"getOauthAccessToken");
        return SocialHiveImpl.INSTANCE.getOauthAccessToken((resultAPI, jsonObject) -> {
            PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI,"getOauthAccessToken", jsonObject);
            callback.run(jsonObject);
        }) ;
    }

    synchronized public int refreshOauthAccessToken(PeppermintCallback callback)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG,"refreshOauthAccessToken");
        return SocialHiveImpl.INSTANCE.refreshOauthAccessToken((resultAPI, jsonObject) -> {
            PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI,"refreshOauthAccessToken", jsonObject);
            callback.run(jsonObject);
        }) ;
    }

    /**
     * The callback is invoked synchronously with null before the method returns, so the outcome is
     * only in the returned int from storeCurrentUserId.
     */
    synchronized public int storeCurrentUserId(PeppermintCallback callback)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG,"storeCurrentUserId");
        int isStored = SocialHiveImpl.INSTANCE.storeCurrentUserId();
        callback.run(null);

        return isStored;
    }

    synchronized public int getStoredUserIdInfoList(final PeppermintCallback peppermintCallback)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG,"getStoredUserIdInfoList");
        return SocialHiveImpl.INSTANCE.getStoredUserIdIntoList(new SocialHive.AsyncRequestListener() {
            @Override
            public void onComplete(ResultAPI resultAPI, JSONObject responseData) {
                PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "getStoredUserIdInfoList", responseData);
                peppermintCallback.run(responseData);
            }
        });
    }

    /**
     * Same pattern as storeCurrentUserId: the callback gets null synchronously, and the delete
     * result is only in the returned int.
     */
    synchronized public int deleteStoredUserId(String peppermintId, PeppermintCallback callback)
    {
        LoggerImpl.INSTANCE.i(LOG_TAG,"deleteStoredUserId");
        int isDeleted = SocialHiveImpl.INSTANCE.deleteStoredUserId(peppermintId);
        callback.run(null);

        return isDeleted;
    }

    /**
     * Looks up the stored peppermint value for uid and verifies the session. Only if verification
     * succeeds does it call authHub with {peppermint: value}. It returns 0 once verification has
     * started, or -9 for an empty value or a JSON error; in the -9 cases the callback has already
     * received an empty object.
     */
    synchronized public int authWithStoredUserId(String uid, boolean isAutoAuth, final PeppermintCallback peppermintCallback){
        LoggerImpl.INSTANCE.i(LOG_TAG,"authWithStoredUserId");
        // search the stored user info by uid

        String peppermint = SocialHiveImpl.INSTANCE.searchStoredUserInfoFromUid(uid).getPeppermint();

        // TextUtils.isEmpty treats both null and an empty string as missing.
        if(TextUtils.isEmpty(peppermint))
        {
            peppermintCallback.run(new JSONObject());
            return -9;
        }

        JSONObject objParam = new JSONObject();
        try{
            objParam.put("peppermint", peppermint);

        }catch (JSONException je)
        {
            LoggerImpl.INSTANCE.w(LOG_TAG, "authWithStoredUserId, JSONException : " + je);
            peppermintCallback.run(new JSONObject());
            return -9;
        }

        // When verification fails, the callback gets the verification JSON directly and authHub is
        // not called, so neither engagement setup nor the PGS update runs.
        SocialHiveImpl.INSTANCE.verifyPeppermintSession(uid,(resultAPI, jsonObject) -> {
            if(resultAPI.isSuccess() == true) {
                SocialHiveImpl.INSTANCE.authHub(objParam, new SocialHive.ShowPeppermintDialogListener() {
                    @Override
                    public void onPeppermintDialog(ResultAPI resultAPI, JSONObject jsonObject) {
                        PeppermintUtilManager.getInstance().showLogWithJsonData(resultAPI, "authWithStoredUserId", jsonObject);
                        peppermintCallback.run(jsonObject);
                        if (resultAPI.getCode() == ResultAPI.Code.Success) {
                            PeppermintUtilManager.getInstance().setEngagementForHiveScheme();
                            PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
                        }
                    }
                });
            } else {
                peppermintCallback.run(jsonObject);
            }

            // The lambda implements a Kotlin function type that returns Unit, so it has to return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        return 0;
    }
}
