/*
 * Connects the C2SModule social-network calls to the Peppermint library and to the AuthImpl and
 * SocialHiveImpl auth and social services. Each *Internal method reads string keys from a
 * C2SModuleArgument and picks a branch by "service" or "type". It starts an asynchronous request
 * and usually returns an empty C2SModuleError at once; the real result reaches the caller later,
 * through C2SModuleCompletionHandlerList.Run or a completion handler. Peppermint replies are
 * routed through FnHubCallbackWithJSON, FnHubFacebookCallback, FnHubGoogleplusCallback or
 * FnHubDialogCallback, each of which branches on the "type" echoed back in the reply JSON. The
 * progressLogin and progressShow flags turn away a second login or dialog while one is pending,
 * and sessionToken, social and the uid/vid maps carry state from one call or callback to the next.
 * migrateAccountInfo separately copies stored account values from two older SharedPreferences
 * stores into Property, once.
 */
package com.daldavel.module.internal.sns.hub;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleAppInfo;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.daldavel.peppermint.util.PeppermintUtilManager;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.auth.AuthDataInterface;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.core.configuration.HiveZoneType;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.social.SocialHiveImpl;
import com.galvivo.social.SocialKeys;
import com.galvivo.standalone.HiveLifecycle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the C2SModuleSns operations. The inherited fields social, sessionToken, uid2vid,
 * vid2uid, newMessageCount, newFriendCount and newRequestCount hold the state that the methods and
 * reply callbacks below read and update across calls.
 */
public class C2SModuleSnsHub extends C2SModuleSns {
	private static final String LOG_TAG = "C2SModule";
	/**
	 * The single Peppermint instance behind every Peppermint request in this class. It is created
	 * in the constructor, and Initialize calls initializeEx on it before the Peppermint requests
	 * made by the other methods.
	 */
	private Peppermint libPeppermint = null;
	
	/**
	 * Login type handed to AuthImpl.login by the guest branch of LoginInternal. That branch sets
	 * it to GUEST and then raises it to AUTO when both a stored guest vid and a stored guest
	 * session exist. The worker thread reads the field, not a local copy, when it calls login.
	 */
	AuthDataInterface.LoginType requestLoginType = null;

    /**
     * Keys looked up in the two older preference stores by migrateAccountInfo. They are used
     * exactly as written and must match the keys those stores were saved with. GUEST_VID and
     * GUEST_SESSION_TOKEN are also returned by the two static getters below.
     */
    private static final String AUTH_VID = "awdaskfjdsalkkl";
    private static final String AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
    private static final String UID_SESSION_TOKEN = "awdaskjflsdfjkjvcc";
    private static final String GUEST_VID = "adjlkefjlsdf";
    private static final String GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";
    private static final String UID = "awdaskjjksasfsiojlf";
    private static final String IS_AUTHORIZED = "akfiekslfkeifjalgr";
    
    /**
     * Named store opened from SDKV1_SHARED_PREFERENCES. Both store fields are static so that the
     * static helpers can read them, and both stay null until migrateAccountInfo assigns them. A
     * helper called before that throws inside its try block and falls back to null, false or -1.
     */
    private static SharedPreferences snsHubSharedPreferences;
    /**
     * The activity's own private preferences, taken from getPreferences. The getSharedPreference*
     * helpers check this store first and fall back to the named store.
     */
    private static SharedPreferences snsHubPreferences; 
    private static final String SDKV1_SHARED_PREFERENCES = "sdkv1SharedPreferences";
	
	/**
	 * Binds Peppermint to whichever activity HiveActivity reports as most recent when this object
	 * is constructed.
	 */
	public C2SModuleSnsHub()  {
		libPeppermint = new Peppermint(HiveActivity.INSTANCE.getRecentActivity());
	}
	
	/**
	 * Like the other lifecycle and intent hooks of this class, this one is empty, so these events
	 * are not passed on to Peppermint from here.
	 */
	@Override
	public void onStartInternal() {
	}

	@Override
	public void onStopInternal() {
	}
	
	@Override
	public void onDestroyInternal() {
	}

	@Override
	public void onPauseInternal() {
	}

	@Override
	public void onResumeInternal() {
	}
	
	@Override
	public void onRestartInternal() {
	}
	
	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}
	
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onNewIntentInternal(Intent intent) {
	}
	
	/**
	 * Set at the start of LoginInternal and cleared again on each result path below. While it is
	 * true, LoginInternal returns OperationPending and starts nothing. Guest and account replies
	 * clear it before they call the handler, so a handler can start a new login without being
	 * turned away.
	 */
	private boolean progressLogin = false;
	/**
	 * Set by ShowInternal only after its argument checks pass. It is cleared by
	 * FnHubDialogCallback when the dialog replies, or right away when showDialog returns a
	 * negative code, so only one dialog is open at a time.
	 */
	private boolean progressShow = false;
	
	
	/**
	 * Gives other code the same guest-vid key that migrateAccountInfo reads, so both refer to one
	 * preference entry.
	 */
	public static String getGuestVidKey(){
		return GUEST_VID;
	}
	
	public static String getGuestVidSessionKey(){
		return GUEST_SESSION_TOKEN;
	}


	/**
	 * Initializes libPeppermint, then works out social.isAuthorized and social.autoLoginType,
	 * either from stored Property values or from a pre-login request. Each outcome reaches
	 * completionHandler on the UI thread, and a null error inside C2SModuleError means success.
	 */
	@Override
	public void Initialize(C2SModuleArgument arg, final C2SModuleSnsInitCompletionHandler completionHandler) {

		String appKey = C2SModuleAppInfo.getInstance().getAppId();
		
    	boolean isStaging = arg.getBoolean("useStaging");
    	
    	// sandbox zone: 1, staging: 2, otherwise 0
    	int zoneType = ConfigurationImpl.INSTANCE.getZone() == HiveZoneType.SANDBOX ? 1 : (isStaging ? 2 : 0);
		
        // SANDBOX outranks staging. Example: a SANDBOX zone with useStaging true still gives 1,
        // while a non-sandbox zone with useStaging true gives 2. The result is passed to
        // initializeEx together with the app id.
        int initializeResult = libPeppermint.initializeEx(appKey, zoneType);
        // isAuthDialogClear is inherited. When it is set, setAuthDialogClear runs right after
        // initializeEx, whether or not that call succeeded.
        if(isAuthDialogClear) {
        	libPeppermint.setAuthDialogClear();
        }
        
        // Any non-zero result from initializeEx counts as failure, and the code is put in the
        // message. Example: a result of -1 gives "initialize error(-1)" with FailInitialization,
        // and no authorization state is set.
        if(initializeResult!=0) {
			// The handler runs on the UI thread of the recent activity here and in the other
			// Initialize outcomes below, even though the pre-login listener itself runs on a
			// worker thread.
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				public void run() {
			        completionHandler.onComplete(new C2SModuleError("initialize error("+ initializeResult +")", C2SModuleError.Code.FailInitialization));
				}
			});
			
		} else {
			
	        	JSONObject sendData = new JSONObject();
	    		String appid 	= ConfigurationImpl.INSTANCE.getAppId();
	    		String did 		= ActiveUser.getDID();
	    		try {
	    			sendData.put("appid", appid);
	    			sendData.put("did", did);
	    			
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    			// A JSONException while building sendData ends Initialize with
	    			// FailConvertToJsonFormat, before any authorization state is touched.
	    			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
	    				public void run() {
	    					C2SModuleError error = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
	    					completionHandler.onComplete(error);
	    				}
	    			});
	    			// The return stops the method from going on to the authorization check, which
	    			// would call the handler a second time.
	    			return;
	    		}
	    		
	    		boolean isLegoLogin = false;
	    		// Property holds booleans as strings. A missing value defaults to "false", so only
	    		// a stored "true" (matched case-insensitively by Boolean.parseBoolean) skips the
	    		// pre-login request.
	    		if(Boolean.parseBoolean(Property.Companion.getINSTANCE().getValue(AuthKeys.IS_AUTHORIZED, "false"))){
	    			isLegoLogin=true;
	    		}
	    		
	    		// These two stored session values decide autoLoginType in the already-authorized
	    		// branch. The guest session takes precedence over the account session.
	    		String guestVidSession = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);
				String authVidSession = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY);
	    		
	    		
	    		// Already authorized: no network call is made. isAuthorized has just been set to
	    		// true, so the last fallback below always gives "authorized", never "".
	    		if( isLegoLogin ) {
	    			social.isAuthorized = true;
				
					// Example: a stored guest session and a stored account session together give
					// "guest", because the guest check runs first.
					if(!TextUtils.isEmpty(guestVidSession)){
						social.autoLoginType = "guest";
					}else if(!TextUtils.isEmpty(authVidSession)){
						social.autoLoginType = "platform";
					}else{
						social.autoLoginType = social.isAuthorized?"authorized":"";
					}
					
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
	    				public void run() {
	    					C2SModuleError error = new C2SModuleError();
	    					completionHandler.onComplete(error);
	    				}
	    			});
	    			
	    		} else {
					// Otherwise processLoginTypeSDKV1 runs on a new thread and Initialize returns
					// at once. The handler is called later, from the listener.
					new Thread(new Runnable() {
						@Override
						public void run() {
							AuthImpl.INSTANCE.processLoginTypeSDKV1(false, null, null, new AuthImpl.PreLoginListener() {
								@Override
								public void onPreLoginFinish(ResultAPI result, JSONObject resultData) {
									// Only ResultAPI.Code.Success counts as success. Any other
									// code reports FailOperation with result.getErrorCode() in the
									// message and leaves the social fields as they were.
									if (result.getCode() == ResultAPI.Code.Success) {
										try {
										// optString returns "" for an absent key, so a missing
										// field counts as empty in the TextUtils.isEmpty checks
										// below.
										String vid = resultData.optString("vid");
										String platform = resultData.optString("platform");
										String uid = resultData.optString("uid");

											// All three of vid, platform and uid must be
											// non-empty. Example: vid and uid present but platform
											// absent leaves isAuthorized false.
											social.isAuthorized = !TextUtils.isEmpty(vid)&&!TextUtils.isEmpty(platform)&&!TextUtils.isEmpty(uid);
										String guestVidSession = resultData.optString("guestSession");
										String authVidSession = resultData.optString("authSession");

                                        // Same precedence as the stored-value branch: guest
                                        // session, then account session, then "authorized" or ""
                                        // depending on isAuthorized. Example: no sessions and an
                                        // empty platform give "".
                                        if(!TextUtils.isEmpty(guestVidSession)){
												social.autoLoginType = "guest";
											}else if(!TextUtils.isEmpty(authVidSession)){
												social.autoLoginType = "platform";
											}else{
												social.autoLoginType = social.isAuthorized ? "authorized" : "";
											}
											HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
												public void run() {
													C2SModuleError error = new C2SModuleError();
													completionHandler.onComplete(error);
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}

									} else {
										HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
											public void run() {
												C2SModuleError error = new C2SModuleError("logincenter prelogin error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
												completionHandler.onComplete(error);
											}
										});
									}
								}
							});
						}
					}).start();
					return;
	    		}
		}
	}
	
	/**
	 * Makes no Play Games request. It marks the argument with isPGSLogin false through
	 * FnPGSCallbackWithJSON, pops the SocialInitialize handler, and returns success.
	 */
	@Override
	protected C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
    	FnPGSCallbackWithJSON(arg, null, completionHandler);
    	return new C2SModuleError();
	}
	
	// Process hub session info
	@Override
	protected C2SModuleError SessionInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        // "facebook" asks Peppermint whether the Facebook session is authorized; "googlePlayGames"
        // works out an auto-login session type; any other service reports the current
        // sessionToken. Only the googlePlayGames request failure and a missing sessionToken are
        // reported through the return value.
        String type = arg.getString("service");
        
		if("facebook".equals(type)) {
			libPeppermint.socialRequest("facebook", "social/is_authorized", null, new PeppermintCallback() {
				public void run(final JSONObject received) {
					FnHubFacebookCallback(received, completionHandler);
				}
			});
			
		} else if("googlePlayGames".equals(type)) {
			
			// If any one of these three stored tokens is non-empty, a session is already known and
			// no Play Games request is sent.
			String guestVidSessionKey = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);
			String authVidSessionKey = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY);
			String uidSessionKey = Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getUID_SESSION_TOKEN());

			// Only whether each token is empty is logged, never the token value.
			LoggerImpl.INSTANCE.dL("SessionInternal guestSessionToken " + (TextUtils.isEmpty(guestVidSessionKey) ? "empty" : "exists"));
			LoggerImpl.INSTANCE.dL("SessionInternal authSessionToken " + (TextUtils.isEmpty(authVidSessionKey) ? "empty" : "exists"));
			LoggerImpl.INSTANCE.dL("SessionInternal uidSessionToken " + (TextUtils.isEmpty(uidSessionKey) ? "empty" : "exists"));

	        final C2SModuleArgument delegateArg = new C2SModuleArgument();
	        delegateArg.put("service", "googlePlayGames");
	        
	        if(!TextUtils.isEmpty(guestVidSessionKey) || !TextUtils.isEmpty(authVidSessionKey) || !TextUtils.isEmpty(uidSessionKey)){
	        	// The initial "none" is always overwritten in this branch. Only a guest token
	        	// gives "autoGuest". Example: the guest and account tokens are empty but a uid
	        	// token exists, which gives "autoHive" and sets autoLoginType to "platform".
	        	String sessionType = "none";
	        	if(!TextUtils.isEmpty(guestVidSessionKey)){
	        		sessionType = "autoGuest";
	        	}else{
	        		sessionType = "autoHive";
	        	}
	        
	        	if (sessionType.equals("autoGuest")) {
	        		social.autoLoginType = "guest";
	        	} else if (sessionType.equals("autoHive")) {
	        		social.autoLoginType = "platform";
	        	}
	        	
	        	delegateArg.put("sessionType", sessionType);
	            // The handler runs synchronously, before setEnablePGSAutoLogin and before the
	            // method returns.
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
	            
	            PeppermintUtilManager.getInstance().setEnablePGSAutoLogin(true);
	            return new C2SModuleError();

	        } else {

				// With no stored token, Peppermint works out the session through Play Games. In
				// the callback only loginType "auto_hive" changes anything, setting sessionType
				// "autoHive" and autoLoginType "platform". "hive", "hive_pgs", "auto_guest" and
				// unknown values all leave "none".
				int requestResult = libPeppermint.setPGSAutoLoginWithCB(new PeppermintCallback() {
	                public void run(final JSONObject received) {
	            		LoggerImpl.INSTANCE.dL("SessionInternal " + received.toString());
	            		LoggerImpl.INSTANCE.dR("SessionInternal");
	              
		        		String sessionType = "none";
		        		try {
		        			// getInt and getString throw on a missing key. The catch keeps
		        			// sessionType as it was and the handler still runs. Example: a reply
		        			// without "loginType" reports "none".
		        			int error_code = received.getInt("error_code");
		        			String loginType = received.getString("loginType");
		        			LoggerImpl.INSTANCE.d("SessionInternal error_code " + error_code);
		        			LoggerImpl.INSTANCE.d("SessionInternal loginType " + loginType);
			        		switch (loginType) {
							case "hive":
							case "hive_pgs":
								break;
							case "auto_guest":
								break;
							case "auto_hive":
								sessionType = "autoHive";
								social.autoLoginType = "platform";
								break;
							default:
								break;
							}
			        		LoggerImpl.INSTANCE.d("SessionInternal sessionType " + sessionType);
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		}
		        		
	        			delegateArg.put("sessionType", sessionType);
	        			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
	                }
	        	} );
		        
		        // A negative request code is reported to the caller as FailOperation with the code
		        // in the message, through the return value rather than the handler.
		        if(requestResult<0) {
		        	return new C2SModuleError("Google Play Games Session request error("+requestResult+")", C2SModuleError.Code.FailOperation);
		        }
	        }
	        
		} else {
	        // sessionToken is inherited and is set by the successful login paths of this class.
	        // While it is null, NeedLogin is returned and the handler is not called.
	        if(sessionToken==null) {
	        	return new C2SModuleError("session token is missing", C2SModuleError.Code.NeedLogin);
	        }
	        
	        C2SModuleArgument delegateArg = new C2SModuleArgument();
	        delegateArg.put("sessionToken", sessionToken);
	        // The handler runs synchronously with whatever token the last successful login stored.
	        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
	        
		}
		
    	return new C2SModuleError();
	}


	@Override
	protected C2SModuleError ConnectInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        // Only "googleplus" sends a request, and its reply is handled by FnHubGoogleplusCallback.
        // Any other service returns success and never calls the handler.
        String type = arg.getString("service");
        if ("googleplus".equals(type)) {
			libPeppermint.socialRequest("googleplus", "social/connect", null, new PeppermintCallback() {
				public void run(final JSONObject received) {
					FnHubGoogleplusCallback(received, completionHandler);
				}
			});
        }
		
    	return new C2SModuleError();
	}
	
	
	@Override
	protected C2SModuleError LoginInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        if(progressLogin) {
            return new C2SModuleError("login proceed", C2SModuleError.Code.OperationPending);
        }
        // The flag is set before branching, so every path that ends a login attempt has to clear
        // it. In "select" and "customSelect" that happens in selectLoginOnAuthLoginResult or on
        // the early argument errors.
        progressLogin = true;

        String type = arg.getString("type");
        if( "guest".equals(type) ) {

        	JSONObject sendData = new JSONObject();
			// The type starts as GUEST and is raised to AUTO below when both stored guest values
			// exist.
			requestLoginType = AuthDataInterface.LoginType.GUEST;

			// A stored account vid means an account login already exists, so the guest login is
			// refused with NeedLogin. The error goes to the handler and is also returned.
			if(!TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_VID))){
				progressLogin = false;
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", "guest");
				C2SModuleError error = new C2SModuleError("logincenter error(need auth login)", C2SModuleError.Code.NeedLogin);
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
				return error;
			}

    		try {
				String guestVid = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_VID);
				String guestVSession = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);

				String appid 	= C2SModuleAppInfo.getInstance().getAppId();
				String did 		= ActiveUser.getDID();
    			String vid 		= guestVid;
    			String sessionkey 	= guestVSession;

				sendData.put("appid", appid);
				sendData.put("did", did);

				// vid and sessionkey are added only when stored. A first-time guest therefore
				// sends only appid and did.
				if(!TextUtils.isEmpty(guestVid)){
					sendData.put("vid", vid);
				}

    			if(!TextUtils.isEmpty(guestVSession)){
					sendData.put("sessionkey", sessionkey);
				}

    			// Both stored means AUTO. Example: a stored guest vid with an empty guest session
    			// stays GUEST.
    			if(!TextUtils.isEmpty(guestVid) && !TextUtils.isEmpty(guestVSession)){
    				LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub Loninternal, guest vid and sessions exist");
    				requestLoginType = AuthDataInterface.LoginType.AUTO;
				}

    		} catch (JSONException e) {
    			e.printStackTrace();
    			progressLogin = false;
    			C2SModuleArgument delegateArg = new C2SModuleArgument();
    	        delegateArg.put("type", "guest");
    			C2SModuleError error = new C2SModuleError("logincenter error(guestlogin sendData JSONException)", C2SModuleError.Code.FailOperation);
    			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
    			return error;
    		}
			// AuthImpl.login runs on a new thread, so LoginInternal returns success at once and
			// the outcome arrives through the listener on that thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					AuthImpl.INSTANCE.login(requestLoginType, new AuthDataInterface.AuthLoginListener()
					{
						@Override
						public void onAuthLogin(ResultAPI result, AuthDataInterface.LoginType loginType, AuthDataInterface.Account user, AuthDataInterface.Account baseUser) {

							// -7, -3 and -1 share one "not ready" error. 0 is success. -9, -8 and
							// -5 each build their own message, and any other code falls to the
							// final branch. Every failure reports type "guest" with FailOperation.
							if (result.getErrorCode() == -7 || result.getErrorCode() == -3 || result.getErrorCode() == -1) {
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login error response");
								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError error = new C2SModuleError("logincenter error(guestlogin not ready)", C2SModuleError.Code.FailOperation);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
							} else if (result.getErrorCode() == 0) {
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login success");
								// The guest vid session replaces sessionToken, so the default
								// branch of SessionInternal returns it from now on.
								sessionToken = user.getVidSession();

								// SnsSession is announced to delegate on the UI thread. The token
								// is read again when the runnable runs, not when it is posted.
								HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
									public void run() {
										C2SModuleArgument recentArg = new C2SModuleArgument();
										recentArg.put("sessionToken", sessionToken);
										C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsSession, recentArg, null);
									}
								});

								// The flag is cleared before the handler runs. Otherwise a login
								// started from inside the handler would get OperationPending.
								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								delegateArg.put("vid", user.getVid());
								delegateArg.put("sessionToken", sessionToken);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);

							} else if (result.getErrorCode() == -9) {
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login invalid session");
								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError error = new C2SModuleError("logincenter error(guestlogin " + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
							} else if (result.getErrorCode() == -8) {
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login response fail");
								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError error = new C2SModuleError("logincenter error(guestlogin " + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
							} else if (result.getErrorCode() == -5) {
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login network error");
								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError error = new C2SModuleError("logincenter error(guestlogin network error)", C2SModuleError.Code.FailOperation);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);

							}  else {
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login other error");
								progressLogin = false;
								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("type", "guest");
								C2SModuleError error = new C2SModuleError("logincenter error(guestlogin response nothing)", C2SModuleError.Code.FailOperation);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
							}
						}
					});

				}
			}).start();

		} else if( "select".equals(type) ) {
            // Both vid data arguments must be C2SModuleArgument objects. A missing one throws
            // NullPointerException on toJSONObject, and a wrong type throws ClassCastException, in
            // both cases before the thread starts.
            JSONObject curVid = ((C2SModuleArgument) arg.getObject("currentVidData")).toJSONObject();
            JSONObject useVid = ((C2SModuleArgument) arg.getObject("usedVidData")).toJSONObject();
            Thread selectionThread = new Thread(new Runnable() {
				public void run() {
					AuthImpl.INSTANCE.showLoginSelection(AuthImpl.INSTANCE.convertJsonToMap(curVid), AuthImpl.INSTANCE.convertJsonToMap(useVid), new AuthDataInterface.AuthLoginListener() {
						@Override
						public void onAuthLogin(ResultAPI result, AuthDataInterface.LoginType loginType, AuthDataInterface.Account user, AuthDataInterface.Account baseUser) {
							selectLoginOnAuthLoginResult(result, loginType, user, baseUser, completionHandler);
						}
					});
				}
            });
            
            // join makes LoginInternal wait on the calling thread until showLoginSelection
            // returns. An interruption is printed and otherwise ignored.
            selectionThread.start();
            try {
                selectionThread.join();
            } catch (Exception e) {
        		e.printStackTrace();
            }
		} else if( "customSelect".equals(type) ) {

			// customSelect needs a live selection session and a non-empty selectVid. Either check
			// failing clears progressLogin and returns InvalidArg without calling the handler.
			if (!AuthImpl.INSTANCE.selectionSessionCheck()) {
				progressLogin = false;
				return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
			}

			String vid = arg.getString("selectVid");

			if (TextUtils.isEmpty(vid)) {
				progressLogin = false;
				return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
			}

			AuthDataInterface.AuthLoginListener listener = new AuthDataInterface.AuthLoginListener() {
				@Override
				public void onAuthLogin(ResultAPI result, AuthDataInterface.LoginType loginType, AuthDataInterface.Account user, AuthDataInterface.Account baseUser) {
					selectLoginOnAuthLoginResult(result, loginType, user, baseUser, completionHandler);
				}
			};
			String name = LoggerImpl.getCallMethodName(2);
			AuthImpl.INSTANCE.requestUpdate(vid, listener, name);

		} else {
			// Account login. The guest-login button setting is applied to SocialHiveImpl before
			// AuthImpl.login starts. Unlike the guest branch, login is called on the calling
			// thread.
			boolean showGuestLoginButton = arg.getBoolean("showGuestLogin");
			SocialHiveImpl.INSTANCE.setGuestLoginButton(showGuestLoginButton);

			AuthImpl.INSTANCE.login(AuthDataInterface.LoginType.ACCOUNT, new AuthDataInterface.AuthLoginListener() {

				@Override
				public void onAuthLogin(ResultAPI result, AuthDataInterface.LoginType loginType, AuthDataInterface.Account user, AuthDataInterface.Account baseUser) {
					// Same code grouping as the guest branch. The "not ready" error still labels
					// its argument with type "guest".
					if (result.getErrorCode() == -7 || result.getErrorCode() == -3 || result.getErrorCode() == -1) {
						progressLogin = false;
						C2SModuleArgument delegateArg = new C2SModuleArgument();
						delegateArg.put("type", "guest");
						C2SModuleError error = new C2SModuleError("logincenter error(auth not ready)", C2SModuleError.Code.FailOperation);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);

					} else if (result.getErrorCode() == 0) {

						// Success without a vid session is still reported as success, but with
						// type "select", currentVid and usedVid, and no sessionToken is stored.
						if (TextUtils.isEmpty(user.getVidSession())) {
							progressLogin = false;

							C2SModuleArgument delegateArg = new C2SModuleArgument();
							delegateArg.put("type", "select");
							delegateArg.put("currentVid", user.getVid());
							delegateArg.put("usedVid", baseUser.getVid());
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);

						} else {
							progressLogin = false;
							// Success with a session follows the same steps as
							// selectLoginOnAuthLoginResult: store the token, post SnsSession on
							// the UI thread, report vid, uid and token, then update the Play Games
							// player id.
							sessionToken = user.getVidSession();
							HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
								public void run() {
									C2SModuleArgument recentArg = new C2SModuleArgument();
									recentArg.put("sessionToken", sessionToken);
									C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsSession, recentArg, null);
								}
							});

							C2SModuleArgument delegateArg = new C2SModuleArgument();
							delegateArg.put("vid", user.getVid());
							delegateArg.put("uid", user.getUid());
							delegateArg.put("sessionToken", sessionToken);
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);

							PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
						}
					} else if (result.getErrorCode() == -9)
					{

						// -9 and -8 report an empty argument with AuthImpl's own error message in
						// the text.
						progressLogin = false;
						C2SModuleArgument delegateArg = new C2SModuleArgument();
						C2SModuleError error = new C2SModuleError("logincenter error(auth " + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
					} else if (result.getErrorCode() == -8) {

						progressLogin = false;
						C2SModuleArgument delegateArg = new C2SModuleArgument();
						C2SModuleError error = new C2SModuleError("logincenter error(auth " + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
					} else if (result.getErrorCode() == -5) {
						// -5 becomes NeedGuestLogin only when the ResultAPI code is
						// AuthNetworkErrorGuestLogin. Any other -5 result stays FailOperation with
						// the network-error message.
						progressLogin = false;
						C2SModuleArgument delegateArg = new C2SModuleArgument();
						C2SModuleError.Code errorCode = C2SModuleError.Code.FailOperation;
						String errorMessage = "logincenter error(auth network error)";
						if (result.getCode() == ResultAPI.Code.AuthNetworkErrorGuestLogin) {
							errorCode = C2SModuleError.Code.NeedGuestLogin;
							errorMessage = "Need Guest Login.";
						}
						C2SModuleError error = new C2SModuleError(errorMessage, errorCode);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
					} else {
						progressLogin = false;
						C2SModuleArgument delegateArg = new C2SModuleArgument();
						C2SModuleError error = new C2SModuleError("logincenter error(auth response nothing)", C2SModuleError.Code.FailOperation);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
					}
				}
			});
		}
        
    	// Every branch reports its outcome through the handler, so this empty error only means the
    	// request was accepted.
    	return new C2SModuleError();
	}

	/**
	 * Shared result path for "select" and "customSelect". On failure the message starts as
	 * "UpdateUser error(auth N)". It becomes "select error(N)" for -7, -3, -1, -9 and -98, and the
	 * cancel text for -6. For -8 it changes only with the two blacklist codes, and for -5 only
	 * with AuthNetworkErrorRequestUpdate. Example: -8 with another ResultAPI code keeps
	 * "logincenter UpdateUser error(auth -8)".
	 */
	private void selectLoginOnAuthLoginResult(ResultAPI result, AuthDataInterface.LoginType loginType, AuthDataInterface.Account user, AuthDataInterface.Account baseUser, C2SModuleCompletionHandler completionHandler) {
		if (result.getErrorCode() == 0) {
			progressLogin = false;
			sessionToken = user.getVidSession();
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				public void run() {
					C2SModuleArgument recentArg = new C2SModuleArgument();
					recentArg.put("sessionToken", sessionToken);
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsSession, recentArg, null);
				}
			});

			C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("vid", user.getVid());
			delegateArg.put("uid", user.getUid());
			delegateArg.put("sessionToken", sessionToken);
			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);

			PeppermintUtilManager.getInstance().pgsPlayerIdUpdate();
		} else {
			C2SModuleError requestError = new C2SModuleError("logincenter UpdateUser error(auth " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
			if (result.getErrorCode() == -7 || result.getErrorCode() == -3 || result.getErrorCode() == -1 || result.getErrorCode() == -9 || result.getErrorCode() == -98) {
				requestError = new C2SModuleError("select error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
			} else if (result.getErrorCode() == -6) {
				// select user cancel
				requestError = new C2SModuleError("webView select error(cancel)", C2SModuleError.Code.FailOperation);
			} else if (result.getErrorCode() == -8) {
				// blacklisted user
				if ((result.getCode() == ResultAPI.Code.AuthUserInBlacklist) ||
						(result.getCode() == ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit)) {
					requestError = new C2SModuleError("logincenter TryAuthLogin error(auth 2000)", C2SModuleError.Code.FailOperation);
				}
			} else if (result.getErrorCode() == -5) {
				if (result.getCode() == ResultAPI.Code.AuthNetworkErrorRequestUpdate) {
					requestError = new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation);
				}
			}
			// Both the success and the failure path clear the flag. On failure the handler gets a
			// null argument.
			progressLogin = false;
			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
		}
	}

	@Override
	protected C2SModuleError LogoutInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// "facebook" logs out through Peppermint; a "type" of "userExit" uses
		// logoutForHiveUserExit; anything else uses AuthImpl.logout. In all three the handler gets
		// back the caller's own argument.
		String type = arg.getString("service");
		String userExit = arg.getString("type");

		if ("facebook".equals(type)) {
			libPeppermint.socialRequest("facebook", "social/logout", null, new PeppermintCallback() {
				public void run(final JSONObject received) {
					FnHubFacebookCallback(received, completionHandler);
				}
			});
		} else if( !TextUtils.isEmpty(userExit) && userExit.equals("userExit")) {
			AuthImpl.INSTANCE.logoutForHiveUserExit(new AuthDataInterface.AuthLogoutListener() {
				@Override
				public void onAuthLogout(ResultAPI result) {
					// The user-exit result is not checked. autoLoginType is cleared and the
					// handler always gets a null error, so the default branch of UserInternal asks
					// for login afterwards.
					social.autoLoginType="";
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
					return;
				}
			});
		} else {
			AuthImpl.INSTANCE.logout(new AuthDataInterface.AuthLogoutListener() {
				public void onAuthLogout(ResultAPI result)
				{
					// 0 reports success, and every other code an error.
					if(result.getErrorCode() == -7) {
						C2SModuleError error = new C2SModuleError("logincenter logout error(not ready : " + result.getCode() + ")", C2SModuleError.Code.FailOperation);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
						return;
					} else if(result.getErrorCode() == -3) {
						C2SModuleError error = new C2SModuleError("logincenter logout error(already in progress : " + result.getCode() + ")", C2SModuleError.Code.FailOperation);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
						return;
					} else if(result.getErrorCode() == 0) {
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
						return;
					} else {
						C2SModuleError error = new C2SModuleError("logincenter logout error(" + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
						return;
					}
				}
			});

		}
		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError UserDeleteInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// Deletes the account through AuthImpl.signOut and maps results as logout does. Any code
		// other than -7, -3 and 0 is reported with the network-error text.
		AuthImpl.INSTANCE.signOut(new AuthDataInterface.AuthLogoutListener() {
			public void onAuthLogout(ResultAPI result)
			{
				if(result.getErrorCode() == -7) {
					C2SModuleError error = new C2SModuleError("logincenter userDeleteArg error(not ready : " + result.getCode()+")", C2SModuleError.Code.FailOperation);
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
					return;
				} else if(result.getErrorCode() == -3) {
					C2SModuleError error = new C2SModuleError("logincenter userDeleteArg error(already in progress : " + result.getCode()+")", C2SModuleError.Code.FailOperation);
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
					return;
				} else if(result.getErrorCode() == 0) {
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
					return;
				} else {
					C2SModuleError error = new C2SModuleError("[Auth-Common] Network error occured on Login Center SignOut: "+ result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
					return;
				}
			}
		});
		return new C2SModuleError();
	}
	
	@Override
	protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError.Code errorCode = C2SModuleError.Code.NotSupported;
    	return new C2SModuleError("deprecated", errorCode);
        
	}
	
	@Override
	protected C2SModuleError UserInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// Branches are checked in order: vid, then facebookId, then "type". Example: an argument
		// with both vid and type "message" takes the vid branch.
		Object vid = arg.getObject("vid");
        Object fbid = arg.getObject("facebookId");
        String type = arg.getString("type");
        
        ArrayList<String> vidList= new ArrayList<String>();
        
        if(vid != null) {
        	// vid may be a single String or an Object[] of Strings. Any element that is not a
        	// String fails the cast and returns InvalidArg. Example: ["v1","v2"] becomes a
        	// two-element request.
        	if(vid instanceof Object[]) {
        		try {
        			Object[] vidObjArr = (Object[]) vid;
        			for (Object object : vidObjArr) {
        				vidList.add((String) object);
					}
        		} catch (Exception e) {
        			e.printStackTrace();
            		return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
        		}
			} else {
				try {
					vidList.add((String) vid);
				} catch (Exception e) {
					e.printStackTrace();
	        		return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
				}
			}

			String[] vidArray = vidList.toArray(new String[vidList.size()]);

			SocialHiveImpl.INSTANCE.requestUsersInfoWithVidList(vidArray, new SocialHive.ProfileListener() {
				public void onProfile(ResultAPI result, ArrayList<SocialHive.ProfileHive> userInfo) {
					// On success a null userInfo calls the handler with a null argument and a null
					// error. Otherwise each profile becomes one "list" entry through the
					// ProfileHive overload of ConvertUserInfoToDictionary.
					if (result.getErrorCode() == 0) {
						C2SModuleArgument recentArg = new C2SModuleArgument();
						if (userInfo != null) {
							Object[] listUser = new Object[userInfo.size()];
							int idx = 0;
							for (SocialHive.ProfileHive profile : userInfo) {
								listUser[idx] = ConvertUserInfoToDictionary(profile);
								idx++;
							}
							recentArg.put("list", listUser);
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recentArg, null);
						} else {
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
						}
					} else {
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("hub error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
					}
				}
			});
		} else if(fbid != null) {
			// The facebookId value goes into "user_id" exactly as given. FnHubFacebookCallback's
			// social/user_profile_image branch returns the url.
			JSONObject sendData = new JSONObject();
			try {
				sendData.put("user_id", fbid);
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}
	        int requestResult = libPeppermint.socialRequest("facebook", "social/user_profile_image", sendData, new PeppermintCallback() {
	            public void run(final JSONObject received) {
                	FnHubFacebookCallback(received, completionHandler);
                }
	        });
	        if(requestResult<0) {
		    	return new C2SModuleError("user profile image error("+requestResult+")", C2SModuleError.Code.FailOperation);
	        }
		} else if("facebook".equals(type)) {
	        int requestResult = libPeppermint.socialRequest("facebook", "social/request_user_profile", null, new PeppermintCallback() {
	            public void run(final JSONObject received) {
                	FnHubFacebookCallback(received, completionHandler);
                }
	        });
			
	        if(requestResult<0) {
		    	return new C2SModuleError("user profile image error("+requestResult+")", C2SModuleError.Code.FailOperation);
	        }
		} else if("message".equals(type)) {
	        // The reply is handled by the "message/noticount" branch of FnHubCallbackWithJSON,
	        // which reports messageCount.
	        int requestResult = libPeppermint.asyncRequest("message/noticount", null, new PeppermintCallback() {
	            public void run(final JSONObject received) {
                	FnHubCallbackWithJSON(received, completionHandler);
                }
	        });
	        
	        if(requestResult<0) {
		    	return new C2SModuleError("notification error("+requestResult+")", C2SModuleError.Code.FailOperation);
	        }
		} else if("getAccessToken".equals(type)) {
            final C2SModuleArgument recentArg = new C2SModuleArgument();
			recentArg.put("type", "getAccessToken");
			// A missing error_code defaults to 1300 and a missing message to the fixed text.
			// Example: a reply with neither gives "Access token does not exist.(1300)". Success
			// needs code 0 and a non-blank token, so code 0 with a blank token is still an error.
			// The handler is called directly here, not through C2SModuleCompletionHandlerList.
			libPeppermint.getOauthAccessToken((r) -> {
				int errorCode = r.optInt("error_code", 1300);
				String errorMessage = r.optString("error_msg", "Access token does not exist.");
				String accessToken = r.optString("access_token", "");
				if (errorCode == 0 && !accessToken.isBlank()) {
					recentArg.put("oauthAccessToken", accessToken);
					completionHandler.onComplete(recentArg, null);
					return;
				}
				completionHandler.onComplete(recentArg, new C2SModuleError(errorMessage + "(" + errorCode + ")", C2SModuleError.Code.FailOperation));
			});
			
		} else if("refreshAccessToken".equals(type)) {
            final C2SModuleArgument recentArg = new C2SModuleArgument();
			recentArg.put("type", "refreshAccessToken");
			// Same defaults and success rule as getAccessToken, but the token is refreshed first.
			// The type in the result says which of the two ran.
			libPeppermint.refreshOauthAccessToken((r) -> {
				int errorCode = r.optInt("error_code", 1300);
				String errorMessage = r.optString("error_msg", "Access token does not exist.");
				String accessToken = r.optString("access_token", "");
				if (errorCode == 0 && !accessToken.isBlank()) {
					recentArg.put("oauthAccessToken", accessToken);
					completionHandler.onComplete(recentArg, null);
					return;
				}
				completionHandler.onComplete(recentArg, new C2SModuleError(errorMessage + "(" + errorCode + ")", C2SModuleError.Code.FailOperation));
			});
			
		} else {

			// The own-user request needs a non-empty social.vid and autoLoginType "platform". A
			// guest or "authorized" auto-login gets NeedLogin. The reply goes to the
			// "user/me/notifications" branch.
			if (TextUtils.isEmpty(social.vid) || !"platform".equals(social.autoLoginType)) {
				return new C2SModuleError("User need HIVE Login.", C2SModuleError.Code.NeedLogin);
			}
			
	        int requestResult = libPeppermint.asyncRequest("user/me/notifications", null, new PeppermintCallback() {
	            public void run(final JSONObject received) {
                	FnHubCallbackWithJSON(received, completionHandler);
                }
	        });
	        
	        if(requestResult<0) {
		    	return new C2SModuleError("user error("+requestResult+")", C2SModuleError.Code.FailOperation);
	        }
		} 
        
    	return new C2SModuleError();
	}
	
	
	@Override
	protected C2SModuleError FriendsInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// With no service, SocialHiveImpl friends are fetched by type: null or "all" gives
		// ALL_GAME, "other" gives OUT_GAME, "game" gives IN_GAME, and anything else returns
		// InvalidArg. facebook, googleplus and sinaweibo use Peppermint. Any other non-null
		// service returns success with nothing sent.
		String service = arg.getString("service");
		String type = arg.getString("type");
		
		JSONObject sendData = null;

        if (service == null) {

			if (type == null || "all".equals(type)) {
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.ALL_GAME, new SocialHive.ProfileListener() {
					public void onProfile(ResultAPI result, ArrayList<SocialHive.ProfileHive> friendsInfo) {
						if (result.getErrorCode() == 0) {
							if (friendsInfo != null) {
								// The type string passed here decides which of the game and other
								// lists convertFriendsDataToDictionary puts in the result.
								C2SModuleArgument delegateArg = convertFriendsDataToDictionary("friends", friendsInfo);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}

						} else {
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("sns friends error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
						}
					}
				});
			} else if ("other".equals(type)) {
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.OUT_GAME, new SocialHive.ProfileListener() {
					public void onProfile(ResultAPI result, ArrayList<SocialHive.ProfileHive> friendsInfo) {
						if (result.getErrorCode() == 0) {
							if (friendsInfo != null) {
								C2SModuleArgument delegateArg = convertFriendsDataToDictionary("friends/other", friendsInfo);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						} else {
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("sns friends error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
						}
					}
				});
			} else if ("game".equals(type)) {
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.IN_GAME, new SocialHive.ProfileListener() {
					public void onProfile(ResultAPI result, ArrayList<SocialHive.ProfileHive> friendsInfo) {
						if (result.getErrorCode() == 0) {
							if (friendsInfo != null) {
								C2SModuleArgument delegateArg = convertFriendsDataToDictionary("friends/game", friendsInfo);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						} else {
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("sns friends error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
						}
					}
				});
			} else {
				return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
			}
			return new C2SModuleError();
		}
        
        if("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
	        if("receivedInvite".equals(type)) {
	    		// A limit below 1 is raised to 1. Example: 0 or -5 both send limit 1.
	    		int limit = arg.getInteger("limit");
	
	    		if(limit<=0) limit = 1;
	
	    		sendData = new JSONObject();
	    		try {
	    			sendData.put("limit", limit);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
		        	return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
	    		}
	
		        int requestResult = libPeppermint.socialRequest(service, "social/received_invite", sendData, new PeppermintCallback() {
		            public void run(final JSONObject received) {
	                	FnHubFacebookCallback(received, completionHandler);
	                }
		        });
		        
		        if(requestResult<0) {
		        	return new C2SModuleError("received invite error("+requestResult+")", C2SModuleError.Code.FailOperation);
		        }
	        } else if("friendsList".equals(type)) {
	        	
	        	// Requests a user token with the "friends" permission. The reply runs through
	        	// FnHubFacebookCallback's request_user_token branch, then friends/facebook in
	        	// FnHubCallbackWithJSON, which resolves the vids.
	        	sendData = new JSONObject();
	        	JSONArray permission = new JSONArray();
	        	try {
					permission.put("friends");
					sendData.put("service", "facebook");
					sendData.put("requestPermission", permission);
					
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}
	
		        int requestResult = libPeppermint.socialRequest(service, "social/request_user_token", sendData, new PeppermintCallback() {
		            public void run(final JSONObject received) {
	                	FnHubFacebookCallback(received, completionHandler);
	                }
		        });
		        
		        if(requestResult<0) {
		        	return new C2SModuleError("facebook get friends list error("+requestResult+")", C2SModuleError.Code.FailOperation);
		        }
				
	        } else {
	        	// Any other type, null included, asks for the invitation list. The reply is split
	        	// into empty "game" and filled "other" entries.
	        	int requestResult = libPeppermint.socialRequest(service, "social/request_invitation_list", null, new PeppermintCallback() {
		            public void run(final JSONObject received) {
	                	FnHubFacebookCallback(received, completionHandler);
	                }
		        });
		        
		        if(requestResult<0) {
		        	return new C2SModuleError("friends error("+requestResult+")", C2SModuleError.Code.FailOperation);
		        }
	        }
        }
        
    	return new C2SModuleError();
	}

	/**
	 * Splits the profiles by getGameFriend into the game and other lists. Every entry carries the
	 * same keys, and the five flags start false. At most one of isHive, isFacebook, isGame and
	 * isContact is then set from the relation route, and messageBlocked stays false. An unknown
	 * type returns an empty argument.
	 */
	private C2SModuleArgument convertFriendsDataToDictionary(String type, ArrayList<SocialHive.ProfileHive> listfriendsInfo){
		LinkedList<C2SModuleArgument> gamelist = new LinkedList<C2SModuleArgument>();
		LinkedList<C2SModuleArgument> otherlist = new LinkedList<C2SModuleArgument>();

		// One boxed false serves as the default for all five flags.
		Boolean bValueDef = false;

		for(int i=0;i < listfriendsInfo.size(); i ++) {
			LinkedList<C2SModuleArgument> list;

			boolean isGameFriend = listfriendsInfo.get(i).getGameFriend();

			if (isGameFriend) {
				list = gamelist;
			} else {
				list = otherlist;
			}

			C2SModuleArgument arg = new C2SModuleArgument();
			arg.put("vid", listfriendsInfo.get(i).getVid());
			arg.put("uid", listfriendsInfo.get(i).getUid());
			arg.put("nickName", listfriendsInfo.get(i).getIdentifier());
			arg.put("alias", listfriendsInfo.get(i).getUserName());
			arg.put("facebookId", listfriendsInfo.get(i).getFacebookId());
			arg.put("profileImageURL", listfriendsInfo.get(i).getProfileImageUrl());
			arg.put("country", listfriendsInfo.get(i).getCountry());

			arg.put("messageBlocked", bValueDef);
			arg.put("isFacebook", bValueDef);
			arg.put("isHive", bValueDef);
			arg.put("isGame", bValueDef);
			arg.put("isContact", bValueDef);


			// A route other than these four leaves all four route flags false.
			if (listfriendsInfo.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.HIVE) {
				arg.put("isHive", true);
			} else if (listfriendsInfo.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.FACEBOOK) {
				arg.put("isFacebook", true);
			} else if (listfriendsInfo.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.GAME) {
				arg.put("isGame", true);
			} else if (listfriendsInfo.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.CONTACT) {
				arg.put("isContact", true);
			}

			list.add(arg);
		}

		C2SModuleArgument delegateArg = new C2SModuleArgument();

		// Example: one game friend under "friends/other" gives an empty "other" array and no
		// "game" key at all.
		if (type.equals("friends")) {
			delegateArg.put("game", gamelist.toArray(new Object[gamelist.size()]));
			delegateArg.put("other", otherlist.toArray(new Object[otherlist.size()]));
		} else if (type.equals("friends/other")) {
			delegateArg.put("other", otherlist.toArray(new Object[otherlist.size()]));
		} else if (type.equals("friends/game")) {
			delegateArg.put("game", gamelist.toArray(new Object[gamelist.size()]));
		}

		return delegateArg;
	}

	@Override
	protected C2SModuleError MessageInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		
        Object vid = arg.getObject("vid");
        Object uid = arg.getObject("uid");

		Object fbId = arg.getObject("facebookId");
		Object ggId = arg.getObject("googleplusId");
		Object swId = arg.getObject("sinaweiboId");

		String service = arg.getString("service");

        String type = arg.getString("type");

		boolean isInvite = arg.getBoolean("invite");
        boolean linkShare = arg.getBoolean("linkShare");
        String linkShareURL = arg.getString("linkShareURL");

        if(vid==null && uid==null) {

			if (fbId != null || ggId != null || swId != null) {
				//check service detection
				int serviceCount = 0;
				String detectService = "facebook";

				if (fbId != null) {
					serviceCount++;
				}
				if (ggId != null) {
					serviceCount++;
				}
				if (swId != null) {
					serviceCount++;
				}

				// Exactly one id kind may be given. Example: facebookId and googleplusId together
				// return InvalidArg "service detection" before the message is checked.
				if (serviceCount > 1) {
					return new C2SModuleError("service detection", C2SModuleError.Code.InvalidArg);
				}

				String content = arg.getString("message");

				if (content == null) {
					return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				}

				JSONObject sendData = new JSONObject();

				// detectService starts as facebook, and fbId is reused to hold whichever id kind
				// was given.
				if(fbId == null) {
					if(ggId != null) {
						detectService = "googleplus";
						fbId = ggId;
					}
					else {
						detectService = "sinaweibo";
						fbId = swId;
					}
				}

				// join receiver ids with ","
				if(fbId instanceof Object[] ) {
            		// Array ids are joined into one string. Example: ["a","b","c"] gives "a,b,c",
            		// and an empty array gives "". The flag i only records whether a comma is
            		// needed. A single non-array id goes into "to" unchanged.
            		Object[] listUid = (Object[])fbId;

            		fbId = "";
            		
            		int i = 0;
            		for (Object uidObj : listUid) {
            			if(i!=0) fbId = fbId + ",";
						fbId = fbId.toString() + uidObj;
						
						if(i==0) i = 1;
					}
				}
				
				try {
					sendData.put("message", content);
					sendData.put("to", fbId);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}
		        
				int requestResult = libPeppermint.socialRequest(detectService, "social/send_app_invitation", sendData, new PeppermintCallback() {
		            public void run(final JSONObject received) {
	                	FnHubFacebookCallback(received, completionHandler);
	                }
		        });
		        
		        if(requestResult<0) {
			    	return new C2SModuleError("message write error("+requestResult+")", C2SModuleError.Code.FailOperation);
				}
			} else if ("facebook".equals(service)) {
				// With no ids, the Facebook service supports only type "inviteDialog". Any other
				// type returns InvalidArg.
				if(!"inviteDialog".equals(type)){
					return new C2SModuleError("invalid argument (service:facebook)", C2SModuleError.Code.InvalidArg);
				}

				String content = arg.getString("message");
				if (content == null) {
					return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				}

				JSONObject params = new JSONObject();

				try {
					params.put("message", content);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}
		        
		        int requestResult = libPeppermint.socialRequest("facebook", "social/invite_dialog", params, new PeppermintCallback() {
		            public void run(final JSONObject received) {
	                	FnHubFacebookCallback(received, completionHandler);
	                }
		        });
		        
		        if(requestResult<0) {
			    	return new C2SModuleError("invite dialog call error("+requestResult+")", C2SModuleError.Code.FailOperation);
				}

			} else {
				// No ids, and a service other than facebook: InvalidArg.
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
			
		} else {

			String content = arg.getString("message");

			boolean isVidValidationCheck = false;
			// Only the pair is rejected. Example: vid "0" with uid "123" passes this check.
			if(vid!=null && uid!=null) {
				// if vid 0 , uid 0 -> error
				if( vid.equals("0") && uid.equals("0") ) {
					isVidValidationCheck = true;
				}
			}
			if(isVidValidationCheck) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}

			if (content == null) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}

            if(linkShare) {
				// A link share needs a non-empty linkShareURL, whether or not it is an invite.
				if (TextUtils.isEmpty(linkShareURL)) {
					return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				}
			}

			SocialHive.MessageContent messageContent = new SocialHive.MessageContent();

			if (linkShare && !isInvite) {
				content += "\n<a href='c2shub://openbrowser?url="+linkShareURL+"'>"+linkShareURL+"</a>";
				messageContent.setMessage(content);
			} else {
				messageContent.setMessage(content);
			}

			// Array vids are joined with a trailing comma that substring then removes. Example:
			// ["v1","v2"] gives "v1,v2," and then "v1,v2". An empty array makes substring(0,-1)
			// throw, which returns "InvalidArg Exception 1".
			if (vid != null) {
				String vids = "";
				if (vid instanceof Object[]) {
					try {
						for (Object vidObj :
								(Object[]) vid) {
							vids += (String) vidObj + ",";
						}

						vids = vids.substring(0,vids.length()-1);
					} catch (Exception e) {
						e.printStackTrace();

						return new C2SModuleError("logincenter message error(InvalidArg Exception 1)", C2SModuleError.Code.InvalidArg);
					}
				} else {
					vids = (String) vid;
				}
				messageContent.setVid(vids);
			}

			// uids follow the same join-and-trim rule. An empty array or a non-String element
			// returns "InvalidArg Exception 2".
			if (uid != null) {
				String uids = "";
				if (uid instanceof Object[]) {
					try {
						for (Object uidObj : (Object[]) uid) {
							uids += (String) uidObj + ",";
						}
						uids = uids.substring(0, uids.length() - 1);
					} catch (Exception e) {
						e.printStackTrace();
						return new C2SModuleError("logincenter message error(InvalidArg Exception 2)", C2SModuleError.Code.InvalidArg);
					}
				} else {
					uids = (String) uid;
				}
				messageContent.setUid(uids);
			}

			String imageURL = arg.getString("imageURL");
			if (!TextUtils.isEmpty(imageURL)) {
				messageContent.setImageUrl(imageURL);
			}

			String thumbnailURL = arg.getString("thumbnailURL");
			if (!TextUtils.isEmpty(thumbnailURL)) {
				messageContent.setThumbnailUrl(thumbnailURL);
			}

			messageContent.setUsePush(arg.getBoolean("usePush"));

			messageContent.setInvite(arg.getBoolean("invite"));

			int requestResult = SocialHiveImpl.INSTANCE.sendMessageEx(messageContent, new SocialHive.SendMessageListenerEx() {
				@Override
				public void onSendMessage(ResultAPI result, JSONObject resultData) {
					// The reply's comma-separated uids are mapped to vids, and any uid whose
					// mapping is "0" is dropped, so the vid array can be shorter than the uid
					// array and not aligned with it. Example: "u1,u2" with u2 unmapped gives uid
					// [u1,u2] and vid [v1].
					if (result.getErrorCode() == 0) {
						if (resultData != null) {
							if (resultData.has("uid") && !TextUtils.isEmpty(resultData.optString("uid"))) {

								String[] arrayUid = resultData.optString("uid").split(",");

								ArrayList<String> findVid = new ArrayList<String>();

								for (int idx = 0; idx < arrayUid.length; idx++) {
									if (!SocialHiveImpl.INSTANCE.getVidFromUidWithMap(arrayUid[idx]).equals("0")) {
										findVid.add(SocialHiveImpl.INSTANCE.getVidFromUidWithMap(arrayUid[idx]));
									}
								}

								String[] arrayVid = {};
								if (findVid.size() > 0) {
									arrayVid = findVid.toArray(new String[findVid.size()]);
								}

								C2SModuleArgument delegateArg = new C2SModuleArgument();
								delegateArg.put("uid", arrayUid);
								delegateArg.put("vid", arrayVid);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
							} else {
								C2SModuleError error = new C2SModuleError("uid is empty in response", C2SModuleError.Code.FailOperation);
								C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
							}
						} else {
							C2SModuleError error = new C2SModuleError("response is empty", C2SModuleError.Code.FailOperation);
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						}
					} else {
						C2SModuleError error = new C2SModuleError("message write error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
						C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
					}
				}
			});

			// A negative request code is reported through the handler, while the method itself
			// still returns an empty error.
			if (requestResult < 0) {
				C2SModuleError error = new C2SModuleError("message write error(" + requestResult + ")", C2SModuleError.Code.FailOperation);
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			}
		}

    	return new C2SModuleError();
	}
	
	
	@Override
	protected C2SModuleError PostInternal(final C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {


		String message = arg.getString("message");
		String service = arg.getString("service");
		
		String title = arg.getString("title");
		String image = arg.getString("image");
		String appLinkURL = arg.getString("appLinkURL");
		
		if("googleplus".equals(service)) {
			if (message == null) {
	            return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
	        }
		} else if("sinaweibo".equals(service)) {
			if (title == null || image == null || appLinkURL == null || message == null) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
		} else if("facebook".equals(service)) {
			if(appLinkURL == null) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
		}
		
		if("sinaweibo".equals(service)) {
			String encodedImage = null;
            Object im = arg.getObject("image");
            if(im!=null) {
            	// A Bitmap is compressed to PNG, where the quality argument has no effect, and
            	// then Base64-encoded. A byte[] is encoded directly. A String is taken as already
            	// encoded. Any other object returns InvalidArg.
            	if(im instanceof Bitmap) {
            		Bitmap bitmap = (Bitmap)im;
            		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        			bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        			byte[] data = bos.toByteArray();
            		
        			encodedImage = Base64.encodeToString(data, Base64.DEFAULT);
            	} else if (im instanceof byte[]) {
	            	byte[] data = (byte[])im;
	            	
	            	encodedImage = android.util.Base64.encodeToString(data, Base64.DEFAULT);
	            } else if (im instanceof String) {
	            	encodedImage = (String)im;
	            } else {
	            	return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
	            }
            }
            
            if(encodedImage != null) {
	            JSONObject sendData = new JSONObject();
	    		
	    		try {
					sendData.put("image", encodedImage);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);				}
	    		
	    		// Bundles the original argument and handler so the upload reply can continue the
	    		// post with the same caller.
	    		final C2SModuleSnsImageUploadParameter param = new C2SModuleSnsImageUploadParameter();
	    		param.arg = arg;
	    		param.completionHandler = completionHandler;
	    		int requestResult = libPeppermint.asyncRequest("upload/image_with_json", sendData, new PeppermintCallback() {
		            public void run(final JSONObject received) {
	                	FnHubCallbackWithJSON(received, param);
	                }
		        });
		        
		        if(requestResult<0) {
		        	return new C2SModuleError("post error("+requestResult+")", C2SModuleError.Code.FailOperation);
		        }
		        
		        return new C2SModuleError();
            }
		}
		
        // Reached when no upload is needed: every service other than sinaweibo, or sinaweibo with
        // no image object.
        return PostInternalNext(arg, completionHandler);
	}

	/**
	 * The three social services share "social/share_app_activity" but differ in payload:
	 * googleplus sends text, facebook only the link, sinaweibo name, description, picture and
	 * link. Every other service writes to "wall/write" with text and an optional video_link and
	 * picture.
	 */
	private C2SModuleError PostInternalNext(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		
		String message = arg.getString("message");
		String service = arg.getString("service");
		
		if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
			JSONObject sendData = new JSONObject();
			
			try {
				if ("googleplus".equals(service)) {
					sendData.put("text", message);
				} else if ("facebook".equals(service)) {
					sendData.put("link", arg.getString("appLinkURL"));
				} else {
					// For sinaweibo, picture comes from imageURL, which the upload reply fills in
					// with the uploaded image's url.
					sendData.put("name", arg.getString("title"));
					sendData.put("description", message);
					sendData.put("picture", arg.getString("imageURL"));
					sendData.put("link", arg.getString("appLinkURL"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}
	        
	        int requestResult = libPeppermint.socialRequest(service, "social/share_app_activity", sendData, new PeppermintCallback() {
	            public void run(final JSONObject received) {
                	FnHubFacebookCallback(received, completionHandler);
                }
	        });
	        
	        if(requestResult<0) {
		    	return new C2SModuleError("post error("+requestResult+")", C2SModuleError.Code.FailOperation);
	        }
	        
		} else {
			JSONObject sendData = new JSONObject();
			
			String videoURL = arg.getString("videoURL");
			String imageURL = arg.getString("imageURL");
			
			try {
				sendData.put("text", message);
				
				if (videoURL != null) {
					sendData.put("video_link", videoURL);
				}
				if (imageURL != null) {
					sendData.put("picture", imageURL);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}
	        
			int requestResult = libPeppermint.asyncRequest("wall/write", sendData, new PeppermintCallback() {
	            public void run(final JSONObject received) {
	            	FnHubCallbackWithJSON(received, completionHandler);
	            }
	        });
	        
	        if(requestResult<0) {
		    	return new C2SModuleError("post error("+requestResult+")", C2SModuleError.Code.FailOperation);
	        }
		}

		return new C2SModuleError();
	}
	
	
	
	@Override
	protected C2SModuleError ShowInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// "message" with a uid opens that message. Example: uid 42 gives "message/view/42".
		// "chatbot" uses showDialogForChatbot with additionalInfo, or "" when it is missing. Any
		// other type is passed to showDialog as it is.
		String type = arg.getString("type");
		String uid 	= arg.getString("uid");
		
        // A null type is rejected before the pending check, so progressShow is never touched for
        // it.
        if(type == null) {
            return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
        }
        
        if(progressShow) {
            return new C2SModuleError("show proceed", C2SModuleError.Code.OperationPending);
        }
        
        if("message".equals(type) && !TextUtils.isEmpty(uid) ){
        	type = "message/view/" + uid;
		}
        progressShow = true;

		String queryData = null;
		try {
			queryData = arg.getString("queryData");
		} catch (Exception e) {
			e.printStackTrace();
		}

        int requestResult = 0;

        if(type.equals("chatbot")){
    		String additionalInfo = arg.getString("additionalInfo");
        	if(additionalInfo == null) additionalInfo = "";

            requestResult = libPeppermint.showDialogForChatbot(additionalInfo, new PeppermintCallback() {
            	public void run(final JSONObject received) {
            		FnHubDialogCallback(received, completionHandler);
            	}
            });
        }else {
            requestResult = libPeppermint.showDialog(type, new PeppermintCallback() {
            	public void run(final JSONObject received) {
            		FnHubDialogCallback(received, completionHandler);
            	}
            });
        }
        // A negative code means no dialog callback will clear the flag, so it is cleared here
        // before the error is returned.
        if(requestResult<0) {
        	progressShow = false;
	    	return new C2SModuleError("show dialog error("+requestResult+")", C2SModuleError.Code.FailOperation);
        }

    	return new C2SModuleError();
	}
	
	@Override
	protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
		// Both data and hash are required. The "savedata/upload" reply passes only the error on to
		// the handler.
		String data 	= arg.getString("data");
		String hash 	= arg.getString("hash");

        if(data == null || hash == null) {
            return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
        }

        JSONObject sendData = new JSONObject();
		try {
			sendData.put("data", data);
			sendData.put("hash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
			return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
		}
        
        int requestResult = libPeppermint.asyncRequest("savedata/upload", sendData, new PeppermintCallback() {
            public void run(final JSONObject received) {
            	FnHubCallbackWithJSON(received, completionHandler);
            }
        });
        
        if(requestResult<0) {
	    	return new C2SModuleError("save data error("+requestResult+")", C2SModuleError.Code.FailOperation);
        }
        
    	return new C2SModuleError();
	}
	
	@Override
	protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler) {
        // The reply is handled by the "savedata/download" branch, which reports either data and
        // hash or a retry error.
        int requestResult = libPeppermint.asyncRequest("savedata/download", null, new PeppermintCallback() {
            public void run(final JSONObject received) {
        		FnHubCallbackWithJSON(received, completionHandler);
            }
        });
        
        if(requestResult<0) {
	    	return new C2SModuleError("load data error("+requestResult+")", C2SModuleError.Code.FailOperation);
        }
        
        return new C2SModuleError();
	}
	
	
	/**
	 * Delegate object for an image upload. FnHubCallbackWithJSON casts it back to reach the
	 * original argument and handler. Both fields are Object and are cast when used.
	 */
	private class C2SModuleSnsImageUploadParameter {
		public Object arg;
		public Object completionHandler;
	}

	
	
	private void FnPGSCallbackWithJSON(C2SModuleArgument recent, JSONObject received, Object completionHandler){
    	// The recent argument must not be null, since isPGSLogin is written into it before the
    	// SocialInitialize handler is popped with it.
    	final C2SModuleCompletionHandler handler = (C2SModuleCompletionHandler)completionHandler;
        recent.put("isPGSLogin", false );
        C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, recent, null);
	}
	
	
	/**
	 * Central router for Peppermint async replies. It converts the reply, turns a non-zero
	 * error_code into FailOperation, then branches on "type". delegate must be whatever that
	 * branch casts to: usually a C2SModuleCompletionHandler, C2SModuleSnsImageUploadParameter for
	 * uploads, or C2SModuleSnsInitCompletionHandler for device/registered.
	 */
	private void FnHubCallbackWithJSON(final JSONObject received, Object delegate) {
		LogE(received.toString());
				
		C2SModuleArgument recentArg = null;
		C2SModuleError requestError = null;
		
		try {
			recentArg = new C2SModuleArgument(received);
		} catch (JSONException e1) {
			e1.printStackTrace();
	    	requestError = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
	    	// The type alone still picks the branch that reports the error to its handler.
	    	recentArg = new C2SModuleArgument();
	    	recentArg.put("type", received.optString("type"));
		}
		
		String type = recentArg.getString("type");
		
        int errorCode = recentArg.getInteger("error_code");
        // Example: error_code 1300 gives "hub error(1300)". This replaces any JSON-conversion
        // error set above.
        if(errorCode!=0) requestError = new C2SModuleError("hub error("+errorCode+")", C2SModuleError.Code.FailOperation);
		
		// guest/create success chains a guest/auth request with guest_uid and the same delegate,
		// so the guest/auth branch finishes the login. Each failure clears progressLogin and
		// reports type "guest".
		if("guest/create".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;

            if(requestError!=null) {
        		progressLogin = false;
    	        C2SModuleArgument delegateArg = new C2SModuleArgument();
    	        delegateArg.put("type", "guest");
    	        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, requestError);
            } else {
            	String guestUid = recentArg.getString("guest_uid");
            	
            	JSONObject sendData = new JSONObject();
        		try {
					sendData.put("guest_uid", guestUid);
				} catch (JSONException e) {
					e.printStackTrace();
	        		progressLogin = false;
	    	        C2SModuleArgument delegateArg = new C2SModuleArgument();
	    	        delegateArg.put("type", "guest");
	        		C2SModuleError error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
	    	        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
	    	        return;		}
        		
        		
        		int requestResult = libPeppermint.asyncRequest("guest/auth", sendData, new PeppermintCallback() {
		            public void run(final JSONObject received) {
	                	FnHubCallbackWithJSON(received, delegate);
	                }
		        });
        		
			    if(requestResult<0) {
	        		progressLogin = false;
	    	        C2SModuleArgument delegateArg = new C2SModuleArgument();
	    	        delegateArg.put("type", "guest");
	        		C2SModuleError error = new C2SModuleError("fail guest auth", C2SModuleError.Code.FailOperation);
	    	        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, error);
	    	        return;
		        }
            }
            
        }
        
        else if("guest/auth".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;

        	// The flag is cleared before branching, so both outcomes end the pending login.
        	progressLogin = false;
        	
            if(requestError!=null) {
		        C2SModuleArgument delegateArg = new C2SModuleArgument();
		        delegateArg.put("type", "guest");
		        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, requestError);
            } else {
            	// When is_auth is false an Unknown error is set, but the vid from HiveLifecycle's
            	// account is still reported with it.
            	boolean isAuth = recentArg.getBoolean("is_auth");
            	
            	if(!isAuth) {
            		requestError = new C2SModuleError("is auth:false", C2SModuleError.Code.Unknown);
            	}
            	
		        C2SModuleArgument delegateArg = new C2SModuleArgument();
		        delegateArg.put("type", "guest");

				delegateArg.put("vid", HiveLifecycle.INSTANCE.getAccount().getVid());
				C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg,requestError);
            }
        }
        
        else if("auth".equals(type)) {
        	LoggerImpl.INSTANCE.i(LOG_TAG, "not support (auth)");
        }
        
        
        else if("user/me/notifications".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		if(requestError!=null) {
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
    		} else {
				// The three counts are kept in inherited fields so a later "user/me" reply can add
				// them. Then the own profile is fetched.
				newMessageCount = recentArg.getInteger("new_messages");
				newFriendCount = recentArg.getInteger("new_friend_count");
				newRequestCount = recentArg.getInteger("new_friend_request");
				
            	SocialHiveImpl.INSTANCE.getMyProfileEx(new SocialHive.ProfileListener() {
					public void onProfile(ResultAPI result, ArrayList<SocialHive.ProfileHive> userInfo) {
						if(result.getErrorCode() == 0) {
							// On success, an empty or null profile list calls the handler with a
							// null argument and a null error.
							if(userInfo != null && !userInfo.isEmpty() && userInfo.get(0) != null){
				            	C2SModuleArgument recentArg = new C2SModuleArgument();
				            	C2SModuleArgument tempArg = ConvertUserInfoToDictionary(userInfo.get(0));
	
								tempArg.put("newMessageCount", newMessageCount);
								tempArg.put("newFriendCount", newFriendCount);
								tempArg.put("newRequestCount", newRequestCount);
	
								Object[] obj = new Object[1];
				            	obj[0] = tempArg;
	
			            		recentArg.put("list", obj);
	
					            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recentArg, null);
								
							} else {
				            	C2SModuleError requestError = null;
					            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
				            	
							}
							
						} else {
							C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("hub error( "+result.getErrorCode()+")", C2SModuleError.Code.FailOperation));
						}
					}
        		});
    		}
        }

        else if("user/me".equals(type) || "users".equals(type) || "user".equals(type) || (!TextUtils.isEmpty(type) && type.startsWith("user/"))) {
        	// Matches any type that starts with "user/". This check comes after
        	// "user/me/notifications", so that type never reaches it.
        	final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
            if(requestError!=null) {
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
            } else {
                // With a user_list, each entry is converted and given its vid from uid2vid. A uid
                // with no mapped vid leaves its slot null, so the list keeps the input length.
                // Without a list, the whole reply is one user, and "user/me" also gets the stored
                // counts.
                Object[] users = (Object[])recentArg.getObject("user_list");
                final C2SModuleArgument recentArg2 = new C2SModuleArgument();

            	// vid2uid is the lock for both maps, here and in the message/write and
            	// friends/facebook branches.
            	synchronized (vid2uid) {
					if (users != null) {
						Object[] listUser = new Object[users.length];

						int idx = 0;
						for (Object user : users) {
							C2SModuleArgument convertUser = ConvertUserInfoToDictionary((C2SModuleArgument)user);

							String getVid = this.uid2vid.get(convertUser.get("uid"));
							if (!TextUtils.isEmpty(getVid)) {
								convertUser.put("vid", getVid);
								listUser[idx] = convertUser;
							}
							idx++;
						}

						recentArg2.put("list", listUser);

					} else {
						C2SModuleArgument tempArg = ConvertUserInfoToDictionary(recentArg);

						if("user/me".equals(type)) {
							tempArg.put("newMessageCount", newMessageCount);
							tempArg.put("newFriendCount", newFriendCount);
							tempArg.put("newRequestCount", newRequestCount);
						}

						String getVid = this.uid2vid.get(tempArg.get("uid"));
						tempArg.put("vid", getVid);

						recentArg2.put("list", new Object[]{tempArg});
					}
				}
            	
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recentArg2, requestError);
            }
        }

		else if("friends".equals(type) || "friends/other".equals(type) || "friends/game".equals(type)) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (friends, friends/other, friends/game)");
		}

        else if("logout".equals(type)) {
        	LoggerImpl.INSTANCE.i(LOG_TAG, "not support (logout)");
        }
        

        else if("guest/acquire_uid".equals(type)) {
        	LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/acquire_uid)");
        }
        
        else if("guest/bind".equals(type)) {
        	LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/bind)");
        }
        

        else if("message/write".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
            
            if(requestError!=null) {
		        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
            } else {
				Object uidObj = recentArg.getObject("uid");
				if(uidObj==null) {
					requestError = new C2SModuleError("vid or uid is missing", C2SModuleError.Code.FailOperation);
					C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
					
				} else {
					// uid must be a comma-separated String. Example: "u1,u2,u3" with only u2
					// mapped gives uid [u1,u2,u3] and vid [v2].
					StringTokenizer tokens = new StringTokenizer((String) uidObj, ",");
				    String[] uids = new String[tokens.countTokens()];

				    ArrayList<String> listVid = new ArrayList<String>();

				    int i = 0;
				    while (tokens.hasMoreElements()) {
				    	String uid = tokens.nextToken();
				        uids[i++] = uid;
				        String vid;
				        synchronized (vid2uid) { vid = this.uid2vid.get(uid); }
						if(!TextUtils.isEmpty(vid)) {
							listVid.add(vid);
						}
				    }
				    
				    String[] vids = new String[listVid.size()];

				    for (int k = 0; k < listVid.size(); k++) {
                		vids[k] = listVid.get(k);
                	}

					if(!(uidObj instanceof Object[])) {
						Object[] subArg = { uidObj };
					}
					
	    		    C2SModuleArgument delegateArg = new C2SModuleArgument();
	                delegateArg.put("uid", uids);
	                delegateArg.put("vid", vids);
	                C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, requestError);
				}
            }
        }
        
        
        else if("wall/write".equals(type) || "wall/write_by_user".equals(type)) {
            C2SModule.C2SModuleCompletionHandlerList.Run((C2SModuleCompletionHandler)delegate, null, requestError);
        }

        
        else if("upload/image_with_json".equals(type)) {
        	// The upload reply resumes the post: img_url replaces the image key, and
        	// PostInternalNext sends the share with the caller's handler.
        	final C2SModuleSnsImageUploadParameter param = (C2SModuleSnsImageUploadParameter)delegate;
        	final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param.completionHandler;
            if(requestError!=null) {
		        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
            } else {
            	String imageURL 	= recentArg.getString("img_url");
    			C2SModuleArgument argPost = new C2SModuleArgument((C2SModuleArgument)param.arg);
    			argPost.remove("image");
    			argPost.put("imageURL", imageURL);
    			PostInternalNext(argPost, completionHandler);
            }
        }

        else if("device/registered".equals(type)) {
            // This branch expects the init handler. On error isAuthorized is set to false;
            // otherwise it takes is_registered.
            final C2SModuleSnsInitCompletionHandler completionHandler = (C2SModuleSnsInitCompletionHandler)delegate;
            
            if(requestError!=null) {
            	social.isAuthorized = false;
            } else {
            	social.isAuthorized = recentArg.getBoolean("is_registered");
            }

            completionHandler.onComplete(requestError);
            
        }

        else if("savedata/upload".equals(type)) {
            C2SModule.C2SModuleCompletionHandlerList.Run((C2SModuleCompletionHandler)delegate, null, requestError);
        }

        else if("savedata/download".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
            
            // When retry_required is true the result is OperationPending "retry". Otherwise a
            // missing data or hash becomes "". Example: a reply with data but no hash reports hash
            // "".
            if(requestError == null) {
                boolean retry_required = recentArg.getBoolean("retry_required");
                
                String data;
                String hash;
                
                if(!retry_required) {
                	data 	= recentArg.getString("data");
                	hash 	= recentArg.getString("hash");
                	
                	if(data == null) data = "";
                	if(hash == null) hash = "";
                    
                    C2SModuleArgument delegateArg = new C2SModuleArgument();
                    delegateArg.putData("data", data);
                    delegateArg.putData("hash", hash);
                    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, null);
                    
                    // The return keeps the shared error call below from reaching the handler a
                    // second time.
                    return;
                    
                } else requestError = new C2SModuleError("retry", C2SModuleError.Code.OperationPending);
            }

            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
            
        }


        
        else if("message/get_invitations".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		
    		if(requestError!=null) {
	            C2SModuleArgument delegateArg = new C2SModuleArgument();
	            delegateArg.put("type", "getInvitations");
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, requestError);
    		} else {
    			// messages defaults to an empty array, and a ClassCastException keeps that
    			// default.
    			Object messageInfo[] = { };
    			try {
					messageInfo = (Object[])recentArg.getObject("messages");
				} catch (Exception e) {
					e.printStackTrace();
				}
    			
	            C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("type", "getInvitations");
                delegateArg.put("messages", messageInfo);
                C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, requestError);
    		}
    		
        } else if("message/noticount".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		
    		if(requestError!=null) {
	            C2SModuleArgument delegateArg = new C2SModuleArgument();
	            delegateArg.put("type", "message");
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, requestError);
	            
    		} else {
    			
    			try {
    				
                    // Any exception here, such as a missing data object or messages_count, reports
                    // "messages data is null." through the handler.
                    C2SModuleArgument data = (C2SModuleArgument)recentArg.getObject("data");
                    JSONObject jdata = data.toJSONObject();
                    if(jdata!=null) {
                        int messageCount = jdata.getInt("messages_count");
                        
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", "message");
                        delegateArg.put("messageCount", messageCount);
                        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, delegateArg, requestError);
                        
                    } else {
                    	requestError = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
                        C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
                    }
                    
                } catch (Exception e) {
                	requestError = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
                    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
                    
        			return;
                }
    		}
    		
        }

        else if("friends/facebook".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) delegate;
            
    		if(requestError!=null) {
    			final C2SModuleArgument recent = new C2SModuleArgument();
    			recent.put("service", "facebook");
    			recent.put("type", "friendsList");
    			C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
    		} else {
    			// Collects each entry's uid, then calls getUidFromVid. Index i of the returned
    			// list is taken as the vid for listUid[i], and both map directions are stored. An
    			// entry with no vid gets "0". If the returned list is shorter, the index error is
    			// caught and reported.
    			final ArrayList<String> listUid = new ArrayList<String>();
    			
    			Object[] listRecentArg = (Object[])recentArg.getObject("data");
    			
        		for (Object recent : listRecentArg) {
        			final C2SModuleArgument recentObj = (C2SModuleArgument)recent;
        			listUid.add(recentObj.getString("uid"));
				}
    		    
        		// Hive Api Call
        		SocialHiveImpl.INSTANCE.getUidFromVid(listUid, new SocialHive.GetVidListener() {
					public void onComplete(ResultAPI result, ArrayList<String> vid) {
						if(result.getErrorCode() == 0) {
							LinkedList<C2SModuleArgument> listConvertArg = new LinkedList<C2SModuleArgument>();
							
				    		synchronized (vid2uid) {
					    		try {
					    			for(int i=0; i<listUid.size(); i++) {
					    				String arrUid = listUid.get(i);
					    				String arrVid = vid.get(i);
					    				
					    				// uid-vid map
					    				uid2vid.put(arrUid, arrVid);
					    				vid2uid.put(arrVid, arrUid);
					    			}
					    			
						    		for (int i=0; i<listRecentArg.length; i++) {
						    			final C2SModuleArgument recentObj = (C2SModuleArgument)listRecentArg[i];
						    			String getUid = recentObj.getString("uid");
						    			String getVid = uid2vid.get(getUid);
						    			
						    			String name = recentObj.getString("name");
						    			String picture = recentObj.getString("picture");
						    			
						    			if(TextUtils.isEmpty(getVid)) getVid = "0";
						    			String convertUid = getUid;
						    			String scoped_id = recentObj.getString("app_scoped_id");
						    			
				            			C2SModuleArgument arrMod = new C2SModuleArgument();
				            			arrMod.put("vid", getVid);
				            			arrMod.put("uid", convertUid);
				            			
				            			if(TextUtils.isEmpty(name)) name = "";
				            			if(TextUtils.isEmpty(picture)) picture = "";
				            			
				            			arrMod.put("fbUserName", name);
				            			arrMod.put("fbProfileImageURL", picture);
				            			arrMod.put("appScopedId", scoped_id);

				            			listConvertArg.add(arrMod);
						    		}
					            } catch (Exception e) {
					            	C2SModuleError requestError = new C2SModuleError("logincenter friends getvid error("+result.getErrorCode()+")", C2SModuleError.Code.FailOperation);
					                C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
				            		return;
					            }
				    		}

				    		final C2SModuleArgument recent = new C2SModuleArgument();
                            recent.put("service", "facebook"); 
                            recent.put("type", "friendsList");
							recent.put("list", listConvertArg.toArray(new Object[listConvertArg.size()]));
				            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, null);

						} else {
			            	C2SModuleError requestError = new C2SModuleError("logincenter friends getvid error("+result.getErrorCode()+")", C2SModuleError.Code.FailOperation);
			                C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, null, requestError);
						}
					}
				});
    		}
    		
        }

		return;
	}

	
	
	/**
	 * Only "social/connect" is handled; other types are ignored. error_code 2004 becomes
	 * CancelOperation, and any other non-zero code becomes FailOperation with error_msg appended.
	 * Error 1300 on connect calls PGSLoginProc with a null argument instead of the handler.
	 */
	private void FnHubGoogleplusCallback(final JSONObject received, Object delegate) {
		LogE(received.toString());
				
		C2SModuleArgument recentArg = null;
		C2SModuleError requestError = null;
		
		try {
			recentArg = new C2SModuleArgument(received);
		} catch (JSONException e1) {
			e1.printStackTrace();
	    	requestError = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
	    	// The type alone still picks the branch that reports the error to its handler.
	    	recentArg = new C2SModuleArgument();
	    	recentArg.put("type", received.optString("type"));
		}
		
		String service 	= recentArg.getString("service");
		String type 	= recentArg.getString("type");

        int errorCode = recentArg.getInteger("error_code");
        String msgCode = recentArg.getString("error_msg");
        
        if(errorCode!=0) {
        	if(2004 == errorCode) {
        		requestError = new C2SModuleError("hub error("+errorCode+"), "+msgCode, C2SModuleError.Code.CancelOperation);
        	}
        	else {
        		requestError = new C2SModuleError("hub error("+errorCode+"), "+msgCode, C2SModuleError.Code.FailOperation);
        	}
        }
		
        if("social/connect".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
            
            if(requestError!=null) {
            	// pgs is not connected.
            	if(errorCode == 1300) {
            		PGSLoginProc((C2SModuleArgument) null);
            	} else {
            		final C2SModuleArgument recent = new C2SModuleArgument();
    		    	recent.put("service", service);
            		recent.put("type", "connect");
            		C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
            	}
            } else {
            	final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service);
		    	recent.put("type", "connect");
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
            }
            
        }

		return;
	}


	/**
	 * Routes Facebook and other SNS replies. error_code 3000 becomes CancelOperation and other
	 * non-zero codes become FailOperation, each with error_msg appended. Types without a branch
	 * are ignored.
	 */
	private void FnHubFacebookCallback(final JSONObject received, Object delegate) {
		LogE(received.toString());
				
		C2SModuleArgument recentArg = null;
		C2SModuleError requestError = null;
		
		try {
			recentArg = new C2SModuleArgument(received);
		} catch (JSONException e1) {
			e1.printStackTrace();
	    	requestError = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
	    	// The type alone still picks the branch that reports the error to its handler.
	    	recentArg = new C2SModuleArgument();
	    	recentArg.put("type", received.optString("type"));
		}
		
		String service 	= recentArg.getString("service");
		String type 	= recentArg.getString("type");

        int errorCode = recentArg.getInteger("error_code");
        String msgCode = recentArg.getString("error_msg");
        
        if(errorCode!=0) {
        	if(3000 == errorCode) {
        		requestError = new C2SModuleError("hub error("+errorCode+"), "+msgCode, C2SModuleError.Code.CancelOperation);
        	}
        	else {
        		requestError = new C2SModuleError("hub error("+errorCode+"), "+msgCode, C2SModuleError.Code.FailOperation);
        	}
        }
		
        if("social/request_invitation_list".equals(type)) {
            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
            
            if(requestError!=null) {
            	final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service);
		    	// On error, empty placeholders stand in for the "other" and "game" entries.
		    	recent.put("other", new C2SModuleArgument());
		    	recent.put("game", new C2SModuleArgument());
            	
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
		    	
            } else {
            	// Each user's uid becomes facebookId, and country is added only when present.
            	// "game" is always an empty argument, while "other" holds the converted array.
            	Object[] listRecentArg = (Object[])recentArg.getObject("users");
            	
            	LinkedList<C2SModuleArgument> listConvertArg = new LinkedList<C2SModuleArgument>();
            	
            	for (int i=0; i<listRecentArg.length; i++) {
            		final C2SModuleArgument recentObj = (C2SModuleArgument)listRecentArg[i];
            		
        			C2SModuleArgument arrMod = new C2SModuleArgument();
        			arrMod.put("facebookId", recentObj.getString("uid"));
        			arrMod.put("nickName", recentObj.getString("name"));
        			if(recentObj.getString("country")!=null)
        				arrMod.put("country", recentObj.getString("country"));
        			arrMod.put("profileImageURL", recentObj.getString("picture"));
        			listConvertArg.add(arrMod);
            	}
            	
    		    final C2SModuleArgument recent = new C2SModuleArgument();
    		    recent.put("game", new C2SModuleArgument());
    		    recent.put("other", listConvertArg.toArray(new Object[listConvertArg.size()]));
    		    recent.put("service", service);
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
            }
        }
        else if("social/send_app_invitation".equals(type) || "social/invite_dialog".equals(type)) {

			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
            
            if(requestError!=null) {
		    	final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service);
	            C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
            } else {
            	
            	final C2SModuleArgument recent = new C2SModuleArgument();
            	
				// receivers defaults to an empty array when the cast fails, and is reported under
				// facebookId.
				Object[] listRecentArg = { };
            	try {
            		listRecentArg = (Object[])recentArg.getObject("receivers");
            	} catch (Exception e) {
					e.printStackTrace();
				}

                recent.put("service", service);
            	recent.put("facebookId", listRecentArg);
            	
                C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
            }
        	
        }

        else if("social/received_invite".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		
    		if(requestError!=null) {
    			final C2SModuleArgument recent = new C2SModuleArgument();
    	    	recent.put("service", service);
    	    	recent.put("type", "receivedInvite");
                C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
    		} else {
    			final C2SModuleArgument recent = new C2SModuleArgument();
				recent.put("receivedInvite", recentArg.getObject("data"));
				recent.put("service", service);
    	    	recent.put("type", "receivedInvite");
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
    		}
    		
        }
        
        
        
        else if("social/user_profile_image".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		
    		if(requestError!=null) {
				final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service);
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
                
    		} else {
	            C2SModuleArgument recent = new C2SModuleArgument();
	            recent.put("url", recentArg.getObject("url"));
	            recent.put("service", service);
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
                
    		}
    		
        }
        
        
        
        else if("social/request_user_profile".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		
    		if(requestError!=null) {
				final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service);
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
                
    		} else {
    			final C2SModuleArgument recent = new C2SModuleArgument();
	            try {
					// Fields are read from the raw received JSON. A missing uid throws and sets an
					// error, but the partly filled argument is still passed on. A missing or empty
					// email or username becomes "". gender, language and country are always JSON
					// null.
					recent.put("uid", received.get("uid"));
					
		            if(received.has("email") && !TextUtils.isEmpty(received.getString("email"))) recent.put("e-mail", received.getString("email"));
					else recent.put("e-mail", "");
		            
					if(received.has("username") && !TextUtils.isEmpty(received.getString("username"))) recent.put("screen_name", received.getString("username"));
		            else recent.put("screen_name", "");
	            
	            	recent.put("gender", JSONObject.NULL);
	            	recent.put("language", JSONObject.NULL);
	            	recent.put("country", JSONObject.NULL);
	            	recent.put("username", "");
	            	recent.put("second_email", "");
	            	recent.put("about", "");
	            	recent.put("service", service);
	            	
					
				} catch (JSONException e) {
					e.printStackTrace();
					requestError = new C2SModuleError("request user profile error", C2SModuleError.Code.FailOperation);
				}
            	
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
    		}
    		
    		
        }


        else if("social/logout".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		
    		if(requestError!=null) {
    			final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service);
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
                
    		} else {
    	    	final C2SModuleArgument recent = new C2SModuleArgument();
    	    	recent.put("service", service);
    	    	
    	    	try {
    				// result 1 means true and any other number false. A missing key sets an error
    				// and is still reported with the service.
    				if(received.getInt("result") == 1) {
    					recent.putData("result", true);
    				} else {
    					recent.putData("result", false);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    				requestError = new C2SModuleError("facebook request error. (logout)", C2SModuleError.Code.FailOperation);
    			}
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
    		}
        }


        else if("social/is_authorized".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		
    		if(requestError!=null) {
    			final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service);
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
                
    		} else {
    	    	final C2SModuleArgument recent = new C2SModuleArgument();
    	    	recent.put("service", service);
    	    	
    	    	try {
    	    		// is_authorized follows the same rule: 1 means true, any other number false,
    	    		// and a missing key gives an error.
    	    		if(received.getInt("is_authorized") == 1) {
    					recent.putData("isAuthorized", true);
    				} else {
    					recent.putData("isAuthorized", false);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    				requestError = new C2SModuleError("facebook request error. (authorized)", C2SModuleError.Code.FailOperation);
    			}
    			
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
    		}
        }


        else if("social/share_app_activity".equals(type)) {
    		final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
    		
    		if(requestError!=null) {
    			final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service);
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
                
    		} else {
    	    	final C2SModuleArgument recent = new C2SModuleArgument();
    	    	recent.put("service", service);
            	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
    		}
        }

        else if("social/request_user_token".equals(type)) {

            final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
            if(requestError!=null) {
    			final C2SModuleArgument recent = new C2SModuleArgument();
		    	recent.put("service", service); 
        		recent.put("type", "friendsList");
    		    C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
            } else {
            	// On success the whole received JSON is sent as the friends/facebook request body.
            	// That reply is resolved in FnHubCallbackWithJSON.
            	int requestResult = libPeppermint.asyncRequest("friends/facebook", received, new PeppermintCallback() {
		            public void run(final JSONObject received) {
	                	FnHubCallbackWithJSON(received, completionHandler);
	                }
		        });
		        
		        if(requestResult<0) {
			        requestError = new C2SModuleError("friends/facebook asyncRequest error("+requestResult+")", C2SModuleError.Code.FailOperation);
			        final C2SModuleArgument recent = new C2SModuleArgument();
			    	recent.put("service", service); 
	        		recent.put("type", "friendsList");
	        		C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recent, requestError);
			    	return;
		        }
            	
            	
            }
        }
        
		return;
	}
	
	
	/**
	 * The flag is cleared first, so a new dialog can open even from inside the handler. A null
	 * reply, or one that fails to convert, is passed on as a null argument, and no error is ever
	 * reported.
	 */
	private void FnHubDialogCallback(final JSONObject received, Object delegate) {
        final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)delegate;
        progressShow = false;
		
        C2SModuleArgument recentArg = null;
        try {
        	if(received!=null) recentArg = new C2SModuleArgument(received);
        } catch (Exception e) {
        	
        }
    	C2SModule.C2SModuleCompletionHandlerList.Run(completionHandler, recentArg, null);
    	
    	return;
    }
	
	
    /**
     * Maps hub user JSON to the module's keys: id becomes nickName, name becomes alias, picture
     * becomes profileImageURL. birthday, fbid, email and gender are added as birthDay, facebookId,
     * e-mail and gender only when non-null.
     */
    private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument dataInfo) {
    	C2SModuleArgument arg = new C2SModuleArgument();
        arg.put("uid", dataInfo.getObject("uid"));
        arg.put("nickName", dataInfo.getObject("id"));
        arg.put("alias", dataInfo.getObject("name"));
        arg.put("profileImageURL", dataInfo.getObject("picture"));
        
        arg.put("country", dataInfo.getObject("country"));

        arg.put("comment", dataInfo.getObject("comment"));

        String birth = dataInfo.getString("birthday");
        if(birth!=null) arg.put("birthDay", birth);
        
        String fbid = dataInfo.getString("fbid");
        if(fbid != null) arg.put("facebookId", fbid);

        String fbEmail = dataInfo.getString("email");
        if(fbEmail != null) arg.put("e-mail", fbEmail);
        
        String gender = dataInfo.getString("gender"); 
        if (gender != null) arg.put("gender", gender);

		return arg;
    }

	/**
	 * Same keys as the JSON overload plus vid, with identifier as nickName and userName as alias.
	 * email and gender are added only when non-null.
	 */
	private C2SModuleArgument ConvertUserInfoToDictionary(SocialHive.ProfileHive dataInfo) {

		C2SModuleArgument arg = new C2SModuleArgument();
		arg.put("vid", dataInfo.getVid());
		arg.put("uid", dataInfo.getUid());
		arg.put("nickName", dataInfo.getIdentifier());
		arg.put("alias", dataInfo.getUserName());

		arg.put("profileImageURL", dataInfo.getProfileImageUrl());

		arg.put("country", dataInfo.getCountry());

		arg.put("comment", dataInfo.getComment());

		String email = dataInfo.getEmail();
		if(email != null) arg.put("e-mail", email);

		String gender = dataInfo.getGender();
		if (gender != null) arg.put("gender", gender);

		return arg;
	}


    /**
     * Logs at error level only when the inherited isShowLog is set, under the inherited TAG.
     */
    private void LogE(String message) {
    	if(isShowLog)
        Log.e(TAG, message);
    }

    // LoginCenter 유저 migration
	public static void migrateAccountInfo() {

		// Runs once per install. The Property marker "account.migration" stays empty until the
		// end, where it is set to "true" even if nothing was found. Each non-empty stored value
		// goes both into Property and into HiveLifecycle's account.
		String KEY_MIGRATION = "account.migration";
		LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo");

		if (TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue(KEY_MIGRATION, ""))) {
			LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, load data");

			// Both stores are opened here, before the helpers read them, because the helpers
			// depend on these static fields.
			snsHubPreferences = HiveActivity.INSTANCE.getRecentActivity().getPreferences(Activity.MODE_PRIVATE);
			snsHubSharedPreferences = HiveActivity.INSTANCE.getRecentActivity().getSharedPreferences(SDKV1_SHARED_PREFERENCES, Activity.MODE_PRIVATE);
			

			// sdk1 value
			String sdkV1AuthSession = getSharedPreferenceStringData(AUTH_SESSION_TOKEN);
			String sdkV1GuestSession = getSharedPreferenceStringData(GUEST_SESSION_TOKEN);
			boolean sdkV1IsAuthorize = getSharedPreferenceBooleanData(IS_AUTHORIZED);
			String sdkV1Vid = getSharedPreferenceStringData(AUTH_VID);
			String sdkV1GuestVid = getSharedPreferenceStringData(GUEST_VID);
			String sdkV1Uid = getSharedPreferenceStringData(UID);
			String sdkV1UidSession = getSharedPreferenceStringData(UID_SESSION_TOKEN);

			// auth session
			if (!TextUtils.isEmpty(sdkV1AuthSession)) {
				Property.Companion.getINSTANCE().setValue("auth.account_session_key", sdkV1AuthSession, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setVidSession(sdkV1AuthSession);
				LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, check Hive vid session");
			}

			// guest session
			if (!TextUtils.isEmpty(sdkV1GuestSession)) {
				Property.Companion.getINSTANCE().setValue("auth.guest_session_key", sdkV1GuestSession, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setVidSession(sdkV1GuestSession);
				LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, check Guest vid session");
			}

			// auth vid
			if (!TextUtils.isEmpty(sdkV1Vid)) {
				Property.Companion.getINSTANCE().setValue("auth.auth_vid", sdkV1Vid, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setVid(sdkV1Vid);
				LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, check Hive vid");
			}

			// guest vid
			if (!TextUtils.isEmpty(sdkV1GuestVid)) {
				Property.Companion.getINSTANCE().setValue("auth.guest_vid", sdkV1GuestVid, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setVid(sdkV1GuestVid);
				LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, check Guest vid");
			}

			// uid
			if (!TextUtils.isEmpty(sdkV1Uid)) {
				Property.Companion.getINSTANCE().setValue("social.uid", sdkV1Uid, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setUid(sdkV1Uid);
				LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, check uid");
			}

			// uid session
			if (!TextUtils.isEmpty(sdkV1UidSession)) {
				Property.Companion.getINSTANCE().setValue("social.session_token", sdkV1UidSession, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setUidSession(sdkV1UidSession);
				LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, check uid session");
			}
			Property.Companion.getINSTANCE().setValue(KEY_MIGRATION, "true", Property.PropertySaveOption.SaveEmptyString);
			LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, done");
		} else {
			LoggerImpl.INSTANCE.i("C2SModule", "migrateAccountInfo, already done");
		}
	}

	/**
	 * The activity store is checked before the named store, and the first non-empty value wins.
	 * Example: a key present in both returns the activity store's value. An exception is logged
	 * and null returned.
	 */
	private static String getSharedPreferenceStringData(String key) {
		LoggerImpl.INSTANCE.i("C2SModule", "getSharedPreferenceStringData");

		if (TextUtils.isEmpty(key)) {
			LoggerImpl.INSTANCE.i("C2SModule", "getSharedPreferenceStringData, key is empty");
			return null;
		}

		String value = null;

		try {
			if (!TextUtils.isEmpty(snsHubPreferences.getString(key, null))) {
				value = snsHubPreferences.getString(key, null);
			} else if (!TextUtils.isEmpty(snsHubSharedPreferences.getString(key, null))) {
				value = snsHubSharedPreferences.getString(key, null);
			}

		} catch (Exception e) {
			LoggerImpl.INSTANCE.w("C2SModule", "getSharedPreferenceStringData, exception : " + e.toString());
		}

		if (!TextUtils.isEmpty(value)) {
			LoggerImpl.INSTANCE.i("C2SModule", "getSharedPreferenceStringData, key : " + key + ", value exists");
		}

		return value;
	}

	/**
	 * True if either store holds true for the key. A missing key, an empty key or an exception
	 * gives false.
	 */
	private static boolean getSharedPreferenceBooleanData(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		try {
			if (snsHubPreferences.getBoolean(key, false) || snsHubSharedPreferences.getBoolean(key, false)) {
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	/**
	 * -1 is both the default and the "not found" result, so a stored -1 cannot be told apart from
	 * a missing key. The activity store wins when its value is not -1.
	 */
	private static int getSharedPreferenceIntData(String key) {
		if (TextUtils.isEmpty(key)) {
			return -1;
		}
		try {
			if (snsHubPreferences.getInt(key, -1) != -1) {
				return snsHubPreferences.getInt(key, -1);
			} else if (snsHubSharedPreferences.getInt(key, -1) != -1) {
				return snsHubSharedPreferences.getInt(key, -1);
			}
		} catch (Exception e) {}
		return -1;
	}

	/**
	 * Permission results are not handled here.
	 */
	@Override
	public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {

	}
}
