/*
 * Connects the game's native code and Java callers to the auth, configuration, analytics and
 * age-range singletons (AuthImpl, ConfigurationImpl, AnalyticsImpl, AgeRange). Most requests have
 * two delivery paths. A public method takes a Java listener, and a private jni* twin wraps that
 * listener so the result is posted through viewEx.queueEvent into a native notifier, along with a
 * callback pointer. Static state (activity, isInitialized and the two notifiers) is shared by
 * every instance, and the last writer wins. Configuration setters belong before start(). start()
 * initializes auth on the main thread and sets isInitialized only when that initialization reports
 * back, which is why setAnalyticsLogSettings stops applying after that point.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.daldavel.module.activeuser.useragree.UserAgreeManager;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.AuthV4;
import com.galvivo.Permission;
import com.galvivo.PlatformHelper;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.auth.AuthDataInterface;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Android;
import com.galvivo.base.Property;
import com.galvivo.compliance.AgeRange;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.core.Configuration;
import com.galvivo.core.Logger;
import com.galvivo.core.configuration.HiveInterfaceType;
import com.galvivo.core.configuration.HiveOrientation;
import com.galvivo.core.configuration.HiveZoneType;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveUser {
	
	/**
	 * Tag passed to every LoggerImpl call in this class.
	 */
	private final static String LOG_TAG = "ActiveUser";
	
	/**
	 * Set only by the two-argument constructor, which hands it to jniInitialize; it stays null
	 * with the one-argument constructor.
	 */
	private UserAgreeManager userAgreeManager;
	/**
	 * Static, so each constructor call replaces it for all instances; showNoticePopup finishes
	 * this activity on the maintenance exit codes.
	 */
	private static Activity activity;
	
	/**
	 * Static flag, set to true inside start()'s initialization callback, and only when a Java
	 * notifier or a native pointer is present to receive the result; setAnalyticsLogSettings is
	 * ignored once it is true.
	 */
	private static boolean isInitialized = false;
	/**
	 * Static and shared by all instances; start()'s callback reads it at the moment initialization
	 * completes, not when start() is called.
	 */
	private static ActiveUserNotifier activeUserNotifier;
	/**
	 * Static; read by the listener that setUserAgreeNotifier registers, so replacing or nulling it
	 * takes effect without re-registering.
	 */
	private static UserAgreeNotifier userAgreeNotifier;
	private static AuthImpl.UserAgreeListener userAgreeListener;
	
	/**
	 * View whose queueEvent carries every native callback; it is null unless the two-argument
	 * constructor was used.
	 */
	private SurfaceViewWrapper viewEx = null;
	/**
	 * Native callback address for user-agree results; 0 means no native receiver, and only
	 * setJNIUserAgreeNotifier changes it.
	 */
	private long jniUserAgreeNotifierPointer = 0;
	/**
	 * Native callback address for the start() result; 0 means none, and it is checked when
	 * initialization completes.
	 */
	private long jniActiveUserNotifierPointer = 0;
	/**
	 * Set when a user-agree result is forwarded to native code; the next onCletResumed consumes it
	 * and sends one extra 0 result.
	 */
	private boolean isOpenedUserAgreeUI = false;
	
	/**
	 * Integer codes accepted by setModuleOrientation; any other value maps to
	 * HiveOrientation.UNDEFINED.
	 */
	public static final int MODULE_ORIENTATION_ALL 			= 0;
	public static final int MODULE_ORIENTATION_PORTRAIT 	= 1;
	public static final int MODULE_ORIENTATION_LANDSCAPE 	= 2;
	
	/**
	 * getValue gives the int that jniShowNoticePopup passes to native code: CLOSE 0, UNSHOWN 1,
	 * error -1.
	 */
	public static enum POPUP_STATE {
		CLOSE(0),
		UNSHOWN(1),
		POPUP_STATE_ERROR(-1);
		
		//private constructor
		private POPUP_STATE(int number) {
			setValue(number);
		}

		private int number;
		
		//value setter
		private void setValue(int number) {
			this.number = number;
		}

		//value getter
		public int getValue() {
			return this.number;
		}
		
	};
	
	/**
	 * getValue gives the int that jniGetNoticePopupInfo passes to native code: SHOW 0, NOT_SHOW 1,
	 * error -1.
	 */
	public static enum SHOW_POPUP {
		SHOW(0),
		NOT_SHOW(1),
		SHOW_POPUP_ERROR(-1);
		
		//private constructor
		private SHOW_POPUP(int number) {
			setValue(number);
		}

		private int number;
		
		//value setter
		private void setValue(int number) {
			this.number = number;
		}

		//value getter
		public int getValue() {
			return this.number;
		}
		
	};
	
	/**
	 * Codes sent to native code by jniRequestUserPermissions; every value other than SUCCESS is
	 * negative.
	 */
	public static enum REQUEST_PERMISSION_STATE {
		SUCCESS(0),
		ERROR(-1),
		NOT_SUPPORT_OS_VERSION(-2),
		WRONG_TYPE_DATA(-3);
		
		//private constructor
		private REQUEST_PERMISSION_STATE(int number) {
			setValue(number);
		}

		private int number;
		
		//value setter
		private void setValue(int number) {
			this.number = number;
		}

		//value getter
		public int getValue() {
			return this.number;
		}
	};
	//NoticeShowPopupCBWithData
	public interface NoticeShowPopupCBWithData {
		/**
		 * Called at most once per showNoticePopup call, with the state mapped from the
		 * checkMaintenance result code.
		 */
		public void noticeShowPopupCBWithData(POPUP_STATE noticeShowPopupState);
	}
	public NoticeShowPopupCBWithData nspCBWithData = null;
	
	//NoticePopupInfoCBWithData
	public interface NoticePopupInfoCBWithData {
		/**
		 * infoJson is the JSON built by convertAuthMaintenanceInfoToString for SHOW, and null for
		 * NOT_SHOW and errors.
		 */
		public void noticePopupInfoCBWithData(SHOW_POPUP showPopup, String infoJson);
	}
	
	public NoticePopupInfoCBWithData npiCBWithData = null;
	
	//PermissionViewDataCBWithData
	////Deprecated//
	@Deprecated
	public interface PermissionViewDataCBWithData {
		public void permissionViewDataCBWithData(String infoJson);
	}
	
	public PermissionViewDataCBWithData pvdCBWithData = null;
	
	//RequestPermissionCBWithData
	public interface RequestPermissionCBWithData {
		/**
		 * On SUCCESS the lists are JSON strings such as {"grantedList":[...]} and
		 * {"deniedList":[...]}; on failure both are null.
		 */
		public void requestPermissionCBWithData(REQUEST_PERMISSION_STATE requestPermissionState, String grantedList, String deniedList);
	}
	
	public RequestPermissionCBWithData rpCBWithData = null;

	//getAgeRange
	public interface GetAgeRangeListener {
		/**
		 * isSuccess is 1 or 0, converted from the Boolean reported by AgeRange; ageRange is passed
		 * through as received.
		 */
		void onGetAgeRange(int isSuccess, AuthV4.AgeRange ageRange);
	}
	
	/**
	 * Stores the activity only: no UserAgreeManager, no view and no jniInitialize, while the jni*
	 * helpers below post through viewEx.
	 */
	public ActiveUser(Activity activity) {
		ActiveUser.activity = activity;
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser");
	}
	
	/**
	 * Stores the activity statically, takes the UserAgreeManager singleton and passes it to the
	 * native side before any other native call.
	 */
	public ActiveUser(Activity activity, SurfaceViewWrapper v) {
		ActiveUser.activity = activity;
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser");
		userAgreeManager = UserAgreeManager.getInstance();
		this.viewEx = v;
		jniInitialize(userAgreeManager);
	}
	
	public void start() {
		// Defaults to the live server, which start(state) maps to HiveZoneType.REAL.
		start(ModuleManager.SERVER_STATE.LIVE_SERVER);
	}
	
	public void start(ModuleManager.SERVER_STATE state) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser start(SERVER_STATE server)");
		
		// The zone must be set before initializeSDKV1 below, which reads it back through getZone;
		// any state not matched here, including LIVE_SERVER or null, falls to REAL.
		if( state == ModuleManager.SERVER_STATE.SANDBOX_SERVER ) {
			ConfigurationImpl.INSTANCE.setZone(HiveZoneType.SANDBOX);
		} 
		else if( state == ModuleManager.SERVER_STATE.STAGING_SERVER ) {
			ConfigurationImpl.INSTANCE.setZone(HiveZoneType.TEST);
		} 
		else if( state == ModuleManager.SERVER_STATE.DEV_SERVER ){
			ConfigurationImpl.INSTANCE.setZone(HiveZoneType.DEV);
		}
		else {
			ConfigurationImpl.INSTANCE.setZone(HiveZoneType.REAL);
		} 
		
		Configuration.INSTANCE.setHiveInterfaceType(HiveInterfaceType.C2S);

		// The result is 0 only when auth succeeds and returns a non-empty DID; a missing or empty
		// DID or a failed call gives 1, on both the Java and the native path.
		final AuthDataInterface.AuthInitializeListener listener = new AuthDataInterface.AuthInitializeListener() {
			
			@Override
			public void onAuthInitialize(ResultAPI resultAPI, AuthDataInterface.AuthInitResult AuthInitResult) {
				// Java path; isInitialized is set only inside this branch, so without a Java
				// notifier it depends on the native pointer below.
				if( activeUserNotifier != null ) {
					if(resultAPI.getCode() == ResultAPI.Code.Success) {
						if(AuthInitResult != null && !TextUtils.isEmpty(AuthInitResult.getDid())) {
							LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier getDID Success");
							activeUserNotifier.onActiveUserResult(0);
						} else {
							LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier getDID Fail");
							activeUserNotifier.onActiveUserResult(1);
						}
					} else {
						LoggerImpl.INSTANCE.i(LOG_TAG, "activeUserNotifier resultAPI fail");
						activeUserNotifier.onActiveUserResult(1);
					}
					
					isInitialized = true;
				}
				
				// The pointer is read when the callback fires, so a native notifier registered
				// after start() but before initialization finishes still receives the result.
				if(jniActiveUserNotifierPointer != 0) {
					viewEx.queueEvent(new Runnable() {
						public void run() {
							if(resultAPI.getCode() == ResultAPI.Code.Success) {
								if(AuthInitResult != null && !TextUtils.isEmpty(AuthInitResult.getDid())) {
									LoggerImpl.INSTANCE.i(LOG_TAG, "jniActiveUserNotifierPointer getDID Success");
									jniActiveUserNotifier(jniActiveUserNotifierPointer, 0);
								} else {
									LoggerImpl.INSTANCE.i(LOG_TAG, "jniActiveUserNotifierPointer getDID Fail");
									jniActiveUserNotifier(jniActiveUserNotifierPointer, 1);
								}
							} else {
								LoggerImpl.INSTANCE.i(LOG_TAG, "jniActiveUserNotifierPointer resultAPI fail");
								jniActiveUserNotifier(jniActiveUserNotifierPointer, 1);
							}
							
							isInitialized = true;
						}
					});
				}
			}
		};
		
		// initializeSDKV1 is posted to the main thread, so start() returns before initialization
		// and both result paths run later.
		Android.INSTANCE.runOnMainThread( () -> {
			AuthImpl.INSTANCE.initializeSDKV1(ConfigurationImpl.INSTANCE.getZone(),
					listener,
					null);
		});
	}
	
	public void start(ModuleManager.SERVER_STATE state, boolean isShowNotice) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser start(SERVER_STATE server, boolean isShowNotice)");
		// The notice flag is set before start(state) so that it is already in place when
		// initialization runs.
		AuthImpl.INSTANCE.setShowsNoticePopup(isShowNotice);
		
		this.start(state);
	}
	
	public int setEmergencyModeWithUid(String uid) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setEmergencyModeWithUid");
		// Converts the boolean to 1 or 0 for callers that take an int.
		return AuthImpl.INSTANCE.setEmergencyModeWithUid(uid) ? 1 : 0; 
	}
	
	public void setServerId(String sid) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setServerId");
		ConfigurationImpl.INSTANCE.setServerId(sid);
	}
	
	/**
	 * Same as setServerId, plus a refresh of promotion data for the new server id.
	 */
	public void updateServerId(String sid) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser updateServerId");
		setServerId(sid);
		PromotionImpl.INSTANCE.updatePromotionData();
	}
	
	public void setGameLanguage(String hiveLangCode) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setGameLanguage");
		Configuration.INSTANCE.setGameLanguage(hiveLangCode);
	}
	
	/**
	 * Same as setGameLanguage, plus a refresh of promotion data for the new language.
	 */
	public void updateGameLanguage(String hiveLangCode) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser updateGameLanguage");
		setGameLanguage(hiveLangCode);
		PromotionImpl.INSTANCE.updatePromotionData();
	}
	
	/**
	 * The value is passed unchanged to setHttpConnectTimeout; no unit conversion happens here.
	 */
	public void setNetworkTimeoutSeconds(int millisecond) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setNetworkTimeoutSeconds");
		ConfigurationImpl.INSTANCE.setHttpConnectTimeout(millisecond);
	}
	
	public String getVersion() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getVersion");
		return ConfigurationImpl.INSTANCE.getModuleVersion();
	}
	
	public void setLogged(boolean isLog) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setLogged");
		Logger.INSTANCE.setLogEnable(isLog);
	}
	
	public void setUseHercules(boolean isUseHercules) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUseHercules : " + isUseHercules);
		ConfigurationImpl.INSTANCE.setUseHercules(isUseHercules);
	}
	
	public String getHiveCountry() {
		String hiveCountry = ConfigurationImpl.INSTANCE.getHiveCountry();
		LoggerImpl.INSTANCE.iL(LOG_TAG, "ActiveUser getHiveCountry : " + hiveCountry);
		LoggerImpl.INSTANCE.iR(LOG_TAG, "ActiveUser getHiveCountry");
		return hiveCountry;
	}
	
	public String getChannel() {
		String hiveChannel = ConfigurationImpl.INSTANCE.getChannel();
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getChannel : " + hiveChannel);
		return hiveChannel;
	}
	
	public void setChannel(String channel) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setChannel : " + channel);
		// A null channel is logged but ignored, keeping the previously configured channel.
		if (channel != null)
			ConfigurationImpl.INSTANCE.setChannel(channel);
	}

	public void onCletResumed() {
		// Acts only once per forwarded user-agree result; the flag is cleared before the native
		// call, so a second resume sends nothing.
		if (this.isOpenedUserAgreeUI) {
			this.isOpenedUserAgreeUI = false;
			
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser onCletResumed");
			jniUserAgreeNotifier(jniUserAgreeNotifierPointer, 0);
		}
	}
	
	/**
	 * Static, so the DID can be read without an instance.
	 */
	public static String getDID() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getDID");
        return AuthImpl.INSTANCE.getDID();
	}
	
	public void setActiveUserNotifier(ActiveUserNotifier AUNotifier) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setActiveUserNotifier");
		// Stored in a static field, so this replaces the notifier seen by every instance.
		activeUserNotifier = AUNotifier;
	}
	
	public void setUserAgreeNotifier(UserAgreeNotifier uaNotifier) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifier");
		userAgreeNotifier = uaNotifier;
		
		// Registers a fresh listener with AuthImpl on each call; it fans results out to the static
		// Java notifier, if set, and to the native pointer, if non-zero.
		AuthImpl.INSTANCE.setUserAgreeListener(new AuthImpl.UserAgreeListener() {

			@Override
			public void onUserAgreeResult(int callbackMsg) {
				if( userAgreeNotifier != null ) {
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifie, onUserAgreeResult");
					userAgreeNotifier.onUserAgreeResult(callbackMsg);
				}
				
				if(jniUserAgreeNotifierPointer != 0) {
					// Arms onCletResumed so that a 0 result follows later on the native path only.
					isOpenedUserAgreeUI = true;
					
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setUserAgreeNotifie, onUserAgreeResult(jniUserAgreeNotifierPointer)");
					viewEx.queueEvent(new Runnable() {
			            public void run() {
			            	jniUserAgreeNotifier(jniUserAgreeNotifierPointer, callbackMsg);
			            }
			        });
				}
			}
		});
	}
	
	public void showUserAgreeTerms() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showUserAgreeTerms");
		// The terms result is ignored because the listener body is empty.
		AuthImpl.INSTANCE.showTerms(new AuthDataInterface.AuthShowTermsListener() {
			@Override
			public void onAuthShowTerms(ResultAPI resultAPI) {
			}
		});
	}
	
	public void showUserAgreeTerms(String terms) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showUserAgreeTerms(String url)");
		// Same as showUserAgreeTerms() but passes the given terms to showTerms; the result is
		// ignored.
		AuthImpl.INSTANCE.showTerms(terms, new AuthDataInterface.AuthShowTermsListener() {
			@Override
			public void onAuthShowTerms(ResultAPI resultAPI) {
			}
		});
	}
	
	////Deprecated//
	@Deprecated
	public void setEnableRequestStoragePermission( ) {
		// Passes straight through to AuthImpl; there is no native twin.
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setEnableRequestStoragePermission");
		AuthImpl.INSTANCE.setEnableRequestStoragePermission();
	}
	
	/**
	 * Native twin of showNoticePopup: converts POPUP_STATE to its int and calls the native
	 * notifier on the view's event queue.
	 */
	private void jniShowNoticePopup(final long callbackPointer) {
		showNoticePopup(new NoticeShowPopupCBWithData() {
			@Override
			public void noticeShowPopupCBWithData(final POPUP_STATE noticeShowPopupState) {
				viewEx.queueEvent(new Runnable() {
		            public void run() {
		            	jniNoticeShowPopupNotifier(callbackPointer, noticeShowPopupState.getValue());
		            }
		        });
			}
		});
	}
	
	/**
	 * Maps the checkMaintenance(true) result to a POPUP_STATE. For example, Success with a
	 * non-empty action gives CLOSE, and Success without one gives UNSHOWN. Done and Default_DoExit
	 * give CLOSE. The OpenURL and Exit codes finish the activity without any callback. Timeover,
	 * fail, network and unknown codes give POPUP_STATE_ERROR.
	 */
	public void showNoticePopup(final NoticeShowPopupCBWithData nspCallBack) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showNoticePopup");
		AuthImpl.INSTANCE.checkMaintenance(true, new AuthDataInterface.AuthMaintenanceListener() {
			
			@Override
			public void onAuthMaintenance(ResultAPI resultAPI, AuthDataInterface.AuthMaintenanceInfo authMaintenanceInfo) {
				// With a null callback nothing happens at all, not even activity.finish() on the
				// exit codes.
				if(nspCallBack != null) {
					if(resultAPI.getCode() == ResultAPI.Code.Success) {
						if(authMaintenanceInfo != null && !TextUtils.isEmpty(authMaintenanceInfo.getAction().getStringValue())) {//Closed because notice is shown
							nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
						} else {//Unshown because notice is not shown
							nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.UNSHOWN);
						}
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceTimeover_DoExit) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit) {
						// The callback is not invoked on this code or the next; the activity is
						// finished instead.
						activity.finish();
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionExit_DoExit) {
						activity.finish();
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionDone) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthMaintenanceActionDefault_DoExit) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthResponseFailCheckMaintenance) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorCheckMaintenance) {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					} else {
						nspCallBack.noticeShowPopupCBWithData(POPUP_STATE.POPUP_STATE_ERROR);
					}
				}
			}
		});
	}
	
	/**
	 * Native twin of getNoticePopupInfo; infoJson may be null and is passed to the native notifier
	 * as is.
	 */
	private void jniGetNoticePopupInfo(final long callbackPointer) {
		getNoticePopupInfo(new NoticePopupInfoCBWithData() {
			@Override
			public void noticePopupInfoCBWithData(final SHOW_POPUP showPopup, final String infoJson) {
				viewEx.queueEvent(new Runnable() {
		            public void run() {
		            	jniNoticePopupNotifier(callbackPointer, showPopup.getValue(), infoJson);
		            }
		        });
			}
		});
	}
	
	/**
	 * Uses checkMaintenance(false). A Success with info gives SHOW plus the converted JSON, a
	 * Success without info gives NOT_SHOW with null, and every other code gives SHOW_POPUP_ERROR
	 * with null.
	 */
	public void getNoticePopupInfo(final NoticePopupInfoCBWithData npCallBack) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getNoticePopupInfo");
		AuthImpl.INSTANCE.checkMaintenance(false, new AuthDataInterface.AuthMaintenanceListener() {
			@Override
			public void onAuthMaintenance(ResultAPI resultAPI, AuthDataInterface.AuthMaintenanceInfo authMaintenanceInfo) {
				if(npCallBack != null) {
					if(resultAPI.getCode() == ResultAPI.Code.Success) {
						if(authMaintenanceInfo != null) {//Notice is to be shown
							npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW, convertAuthMaintenanceInfoToString(authMaintenanceInfo));
						} else {//Unshown because notice is not shown
							npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.NOT_SHOW, null);
						}
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthResponseFailCheckMaintenance) {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
					} else if(resultAPI.getCode() == ResultAPI.Code.AuthNetworkErrorCheckMaintenance) {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
					}  else {
						npCallBack.noticePopupInfoCBWithData(SHOW_POPUP.SHOW_POPUP_ERROR, null);
					}
				}
			}
		});
	}
	
	/**
	 * Builds {"type":"notice","data":{...},"show":true} from the info's originResponse. It returns
	 * "" when the info is null, when it has no originResponse, or when building the outer JSON
	 * throws.
	 */
	private String convertAuthMaintenanceInfoToString(AuthDataInterface.AuthMaintenanceInfo authMaintenanceInfo) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo");
		if( authMaintenanceInfo != null ) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo is not null");
			try {
				if(authMaintenanceInfo.toJSON().has("originResponse")) {
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, originResponse is not null");
					
					JSONObject jso = new JSONObject();
					JSONObject jso_data =  new JSONObject();
					// originResponse is read as a string and parsed again into its own object
					// before its fields are copied.
					JSONObject jso_originRes = new JSONObject(authMaintenanceInfo.toJSON().optString("originResponse"));
					
					jso.put("type", "notice");
					jso_data.put("errno", jso_originRes.optString("errno"));
					jso_data.put("error", jso_originRes.optString("error"));
					//Returns notice_show 1 as default
					jso_data.put("notice_show", 1);
					
					
					// The inner try keeps whatever keys were already added. For example, an action
					// of "abc" makes Integer.valueOf throw, so notice_title, notice_message and
					// notice_button remain, while notice_action and the later keys are missing,
					// and the JSON is still returned.
					try {
						if(jso_originRes.has("notice")) {
							LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, notice is not null");
							jso_data.put("notice_title", jso_originRes.optJSONObject("notice").optString("title"));
							jso_data.put("notice_message", jso_originRes.optJSONObject("notice").optString("message"));
							jso_data.put("notice_button", jso_originRes.optJSONObject("notice").optString("button"));
							// optString gives "" for a missing action, and Integer.valueOf("")
							// throws NumberFormatException, which ends the notice block at this
							// key.
							jso_data.put("notice_action", Integer.valueOf(jso_originRes.optJSONObject("notice").optString("action")));
							jso_data.put("notice_url", jso_originRes.optJSONObject("notice").optString("url"));
							// optLong yields 0 when remaining_time is absent or not numeric.
							jso_data.put("remaining_time", jso_originRes.optJSONObject("notice").optLong("remaining_time"));
							jso_data.put("button_list", jso_originRes.optJSONObject("notice").optJSONArray("button_list"));
						}
					} catch(Exception e) {
						LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, notice data parsing exception");
						e.printStackTrace();
					}
					
					jso.put("data", jso_data);
					//Returns show as default
					jso.put("show", true);
					
					return jso.toString();
				} else {
					LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, originResponse is null");
					return "";
				}
			} catch (Exception e) {
				LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo parsing exception");
				e.printStackTrace();
			}
		} else {
			LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertAuthMaintenanceInfo, authMaintenanceInfo is null");
		}
		
		return "";
	
	}

	/**
	 * Native twin of the deprecated requestPermissionViewData; the JSON string goes to the native
	 * notifier on the view's queue.
	 */
	private void jniRequestPermissionViewData(final long callbackPointer) {
    	requestPermissionViewData(new PermissionViewDataCBWithData() {
    		public void permissionViewDataCBWithData(final String infoJson) {
    			viewEx.queueEvent(new Runnable() {
    	            public void run() {
    	            	jniPermissionViewDataNotifier(callbackPointer, infoJson);
    	            }
    	        });
    		}
    	});
    }
	
	////Deprecated//
    @Deprecated
	public void requestPermissionViewData( final PermissionViewDataCBWithData pvdCallBack ){
    	LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestPermissionViewData");
        AuthImpl.INSTANCE.requestPermissionViewData(new Permission.PermissionViewDataListener() {
        	

			@Override
			public void onPermissionViewData(com.galvivo.ResultAPI resultAPI, com.galvivo.Permission.PermissionViewData pvData) {
				// Every result code, including the skip and in-progress codes, sends the same
				// converted data, so the code does not change the output.
				if(resultAPI.getCode() == ResultAPI.Code.AuthSkipPermissionView) {//Skip, when you do not use permission information function
					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(pvData));
				} else if(resultAPI.getCode() == ResultAPI.Code.AuthInProgressRequestPermissionViewData) {//In progress, when permission information function is called repeatedly
					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(pvData));
				} else {
					pvdCallBack.permissionViewDataCBWithData(convertPermissionViewDataToString(pvData));
				}
			}
        });
    }
    
    /**
     * Builds {"contents":...,"permissions":[...],"commons":[...]}, with each item holding title,
     * contents, nativePermissionName and the category id. It returns "" for null data or when the
     * outer block throws.
     */
    private String convertPermissionViewDataToString(com.galvivo.Permission.PermissionViewData pvData) {
    	LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertPermissionViewDataToString");
    	if( pvData != null ){
    		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser convertPermissionViewDataToString, pvData is not null");
			try {
				
				JSONObject jso = new JSONObject();
				JSONArray permissions_jsa = new JSONArray();
				JSONArray commons_jsa = new JSONArray();
				
				jso.put("contents", pvData.getContents());

				for( int i = 0; i < pvData.getPermissions().size(); i++ ) {
					JSONObject permission_jso = new JSONObject();
					// The per-item try drops only the item that throws, for example one with a
					// null category, and the loop goes on with the rest.
					try {
						permission_jso.put("title", pvData.getPermissions().get(i).getTitle());
						permission_jso.put("contents", pvData.getPermissions().get(i).getContents());
						permission_jso.put("nativePermissionName", pvData.getPermissions().get(i).getNativePermissionName());
						permission_jso.put("permissionCategory", pvData.getPermissions().get(i).getPermissionCategory().getId());

		    			permissions_jsa.put(permission_jso);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				for( int i = 0; i < pvData.getCommons().size(); i++ ) {
					JSONObject common_jso = new JSONObject();
					try {
						common_jso.put("title", pvData.getCommons().get(i).getTitle());
						common_jso.put("contents", pvData.getCommons().get(i).getContents());
						common_jso.put("nativePermissionName", pvData.getCommons().get(i).getNativePermissionName());
						common_jso.put("permissionCategory", pvData.getCommons().get(i).getPermissionCategory().getId());

		    			commons_jsa.put(common_jso);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
    			jso.put("permissions", permissions_jsa);
    			jso.put("commons", commons_jsa);
				return jso.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return "";
    }
	
    ////Deprecated//
    @Deprecated
	public void setIsShowPermissionView(boolean isOn) {
		// Deprecated pass-through to AuthImpl.setPermissionViewState.
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setIsShowPermissionView, isOn : " + isOn);
		AuthImpl.INSTANCE.setPermissionViewState(isOn);
	}
	
	public void sendFunnelsLogs(String name, String data) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser sendFunnelsLogs");
		// A null name drops the log silently; data is passed on even if null.
		if (name != null)
			AuthImpl.INSTANCE.sendFunnelsLogs(name, data);
	}
	
	/**
	 * Returns 1 only when jstr parses as a JSON object, which is then queued with AnalyticsImpl.
	 * For example, "" or "[1]" fails to parse and returns 0; parse errors are swallowed.
	 */
	public int sendAnalyticsLog(String jstr) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser sendAnalyticsLog");
		
		JSONObject jso = null;
		
		try {
			jso = new JSONObject(jstr);
		} catch(Exception e) {
		}
		
		if(jso != null && !TextUtils.isEmpty(jstr)) {
			AnalyticsImpl.INSTANCE.sendAnalyticsLog(jso);
			return 1;
		}
		return 0;
	}
	
	/**
	 * Synchronized, and applied only before initialization completes. A value of 0 or less leaves
	 * that setting unchanged: for example, (0, 100, 30) sets the queue limit and the cycle but not
	 * the send limit. An exception from the cycle setter is swallowed.
	 */
	public synchronized void setAnalyticsLogSettings(int limitSendCount, int limitQueueCount, int intervalSec) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setAnalyticsLogSettings");
		if(!isInitialized) {
			if (limitSendCount > 0) 	ConfigurationImpl.INSTANCE.setAnalyticsSendLimit(limitSendCount);
			if (limitQueueCount > 0) 	ConfigurationImpl.INSTANCE.setAnalyticsQueueLimit(limitQueueCount);
			if (intervalSec > 0) {
				try {
					ConfigurationImpl.INSTANCE.setAnalyticsSendCycleSeconds(intervalSec);
				} catch(Exception e) {} 
			}
		}
	}
	
	/**
	 * Native twin of requestUserPermissions: the state is sent as its int, and the lists as JSON
	 * strings or null.
	 */
	private void jniRequestUserPermissions(String requestJson, final long callbackPointer) {
    	requestUserPermissions(requestJson, new RequestPermissionCBWithData() {
			@Override
			public void requestPermissionCBWithData(final REQUEST_PERMISSION_STATE requestPermissionState, final String grantedList,
					final String deniedList) {
				viewEx.queueEvent(new Runnable() {
		            public void run() {
		            	jniRequestUserPermissionsNotifier(callbackPointer, requestPermissionState.getValue(), grantedList, deniedList);
		            }
		        });
			}
		});
    }
	
	/**
	 * Expects {"requests":["perm", ...]}. A null callback only logs, and an empty string gets
	 * WRONG_TYPE_DATA right away. Success gives JSON lists, an unsupported OS gives
	 * NOT_SUPPORT_OS_VERSION, and every other code gives ERROR with null lists.
	 */
	public void requestUserPermissions(final String requestJson, final RequestPermissionCBWithData rpCallBack) {
    	LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions");
    	
    	// Both list arguments are null on every failure path.
    	final String failString = null;
    	
    	if(rpCallBack == null) {
    		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions, callback is null");
    	} else if(TextUtils.isEmpty(requestJson)) {
    		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser requestUserPermissions, requests are empty");
    		rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, failString, failString);
		} else {
	        
	    	JSONObject requestJsonData = new JSONObject();
	    	List<String> requests = new ArrayList<>();
	    	
	    	// A parse failure keeps the entries added before it; for example, {"requests":["a",5]}
	    	// throws a ClassCastException at 5 and requests only ["a"].
	    	try {
	    		JSONArray jsonArray;
	    		requestJsonData = new JSONObject(requestJson);
				jsonArray = requestJsonData.getJSONArray("requests");
	    		for(int i = 0; i < jsonArray.length(); i++) {
	    			requests.add((String) jsonArray.get(i));
	    		}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	    	// The request is still made if parsing failed or found no entries, so an invalid
	    	// "requests" value leads to a call with an empty list.
	    	AuthImpl.INSTANCE.requestUserPermissions(requests, new PlatformHelper.RequestUserPermissionsListener() {
	    		@Override
	    		public void onRequestUserPermissions(ResultAPI resultAPI, List<String> grantedList,
	    				List<String> deniedList) {
	    			if(resultAPI.getCode() == ResultAPI.Code.Success) {//Call back normally
	    				rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.SUCCESS, makePermissionListToString(true, grantedList), makePermissionListToString(false, deniedList));
	    			}
	    			else if(resultAPI.getCode() == ResultAPI.Code.PlatformHelperOSVersionNotSupported) {//Not supported OS
	    				rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.NOT_SUPPORT_OS_VERSION, failString, failString);
	    			}
	    			else {
	    				rpCallBack.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.ERROR, failString, failString);
	    			}
	    		}
	    	});
		}
    }
    
    /**
     * Wraps the list under "grantedList" or "deniedList"; for example, an empty list gives
     * {"grantedList":[]}, and a null list returns null.
     */
    private String makePermissionListToString(boolean isGrantedList, List<String> pList) {
    	JSONObject permissionListJson = new JSONObject();
    	if(pList != null) {
    		JSONArray permissionListJsonArray = new JSONArray();
    		for(String permission : pList) {
    			try {
    				permissionListJsonArray.put(permission);
    			} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		
    		try {
    			permissionListJson.put(isGrantedList ? "grantedList" : "deniedList", permissionListJsonArray);
			} catch (Exception e) {
				e.printStackTrace();
				permissionListJson = null;
			}
    	} else {
    		permissionListJson = null;
    	}
		
    	if (permissionListJson == null || TextUtils.isEmpty(permissionListJson.toString()))
    		return null;
    	return permissionListJson.toString();
    }

    /**
     * 0, 1 and 2 map to ALL, PORTRAIT and LANDSCAPE; any other int maps to UNDEFINED.
     */
    public void setModuleOrientation(int moduleOrientation) {
    	LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setModuleOrientation");
    	
    	switch (moduleOrientation) {
		case MODULE_ORIENTATION_ALL:
			ConfigurationImpl.INSTANCE.setHiveOrientation(HiveOrientation.ALL);
			break;
		case MODULE_ORIENTATION_PORTRAIT:
			ConfigurationImpl.INSTANCE.setHiveOrientation(HiveOrientation.PORTRAIT);
			break;
		case MODULE_ORIENTATION_LANDSCAPE:
			ConfigurationImpl.INSTANCE.setHiveOrientation(HiveOrientation.LANDSCAPE);
			break;
		default:
			ConfigurationImpl.INSTANCE.setHiveOrientation(HiveOrientation.UNDEFINED);
			break;
		}
    	
    	// Reads the orientation back from ConfigurationImpl so that the log shows the value
    	// actually stored.
    	LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setModuleOrientation, set : " + ConfigurationImpl.INSTANCE.getHiveOrientation().getValue());
    }
    
    /**
     * Reads the stored agreement URI and scans its query for "agreement=" followed by
     * Base64-encoded JSON. It returns 1 only when that JSON has age_gate_threshold_consent set to
     * true. Any failure returns 0, including a null property, since new URI(null) throws.
     */
    public int getLegalGuardianConsentAgree() {
        int agree = 0;
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getLegalGuardianConsentAgree");
        String agreement_schemeData = Property.Companion.getINSTANCE().getValue(AuthKeys.INSTANCE.getAGREEMENT_SCHEME_DATA());
        String agreement;
        try {
            agreement = new URI(agreement_schemeData).getQuery();
            if(agreement != null) {
                String[] params = agreement.split("&");

                for(String count : params) {
                    // String.split drops trailing empty strings, so Base64 padding such as
                    // "agreement=eyJ9==" still splits into two parts; a value with an inner "="
                    // splits into three or more parts and is skipped.
                    String[] value = count.split("=");
                    if(value.length == 2) {


                        if("agreement".equals(value[0])) {

                            // The agreement parameter holds Base64-encoded JSON
                            byte[] raw = value[1].getBytes();
                            // Flag 0 is Base64.DEFAULT; the decoded bytes become a string in the
                            // platform's default charset before JSON parsing.
                            String jsonStr = new String(Base64.decode(raw, 0));
                            JSONObject agreeJson = new JSONObject(jsonStr);
                            if(agreeJson.has("age_gate_threshold_consent")) {
                                agree = agreeJson.optBoolean("age_gate_threshold_consent", false) ? 1 : 0;
                                // Stops at the first agreement parameter that has the key; one
                                // without the key lets the scan continue to later parameters.
                                break;
                            }

                        }
                    }
                }
            }

        } catch (Exception e) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getLegalGuardianConsentAgree, exception : " + e);
        }

        return agree;
    }
    
    public void setAuthV1Agreement(final int useAuthV1Agreement) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser setAuthV1Agreement");

        // 1 enables and 0 disables; any other value leaves the current setting unchanged.
        if(useAuthV1Agreement == 1) {
            ConfigurationImpl.INSTANCE.setAuthV1Agreement(true);
        } else if(useAuthV1Agreement == 0) {
            ConfigurationImpl.INSTANCE.setAuthV1Agreement(false);
        }
    }
	
	/**
	 * Stores the pointer, then calls setUserAgreeNotifier(null). That clears the shared Java
	 * notifier and registers the listener, so user-agree results go to the native side only.
	 */
	private void setJNIUserAgreeNotifier(long callbackPointer) {
		jniUserAgreeNotifierPointer = callbackPointer;
		setUserAgreeNotifier(null);
	}
	
	/**
	 * Only stores the pointer; start()'s callback reads it when initialization completes, so it
	 * has to be set before then to receive the result.
	 */
	private void setJNIActiveUserNotifier(long callbackPointer) {
		jniActiveUserNotifierPointer = callbackPointer;
	}

	/**
	 * Converts the Boolean to 1 or 0 and passes ageRange through, possibly null.
	 */
	public void getAgeRange(final GetAgeRangeListener listener) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser getAgeRange");
		AgeRange.getAgeRange(new Function2<Boolean, AuthV4.AgeRange, Unit>() {
			@Override
			public Unit invoke(Boolean isSuccess, AuthV4.AgeRange ageRange) {
				listener.onGetAgeRange(isSuccess ? 1 : 0, ageRange);
				return null;
			}
		});
	}

	/**
	 * On a null ageRange the native call receives fixed defaults: userStatus 4, ages -1 and empty
	 * strings. isSuccess is still passed as reported.
	 */
	@Deprecated
	private void jniGetAgeRange(final long callbackPointer) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser jniGetAgeRange");
		AgeRange.getAgeRange(new Function2<Boolean, AuthV4.AgeRange, Unit>() {
			@Override
			public Unit invoke(Boolean isSuccess, AuthV4.AgeRange ageRange) {
				viewEx.queueEvent(new Runnable() {
					public void run() {
						int userStatus = 4;
						int ageLower = -1;
						int ageUpper = -1;
						String mostRecentApprovalDate = "";
						String ageRangeId = "";

						if(ageRange != null) {
							userStatus = ageRange.getUserStatus();
							ageLower = ageRange.getAgeLower();
							ageUpper = ageRange.getAgeUpper();
							mostRecentApprovalDate = ageRange.getMostRecentApprovalDate();
							ageRangeId = ageRange.getAgeRangeId();
						}
						int isSuccessInt = isSuccess ? 1 : 0;

						jniGetAgeRangeNotifier(callbackPointer, isSuccessInt, userStatus, ageLower, ageUpper, mostRecentApprovalDate, ageRangeId);
					}
				});
				return null;
			}
		});
	}

	/**
	 * Like jniGetAgeRange, but also sends getAgeRangeSource. Here the local named ageRangeId holds
	 * that int source, defaulting to -1, while ageRangeStr holds getAgeRangeId.
	 */
	private void jniGetAgeRangeEx(final long callbackPointer) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser jniGetAgeRangeEx");
		AgeRange.getAgeRange(new Function2<Boolean, AuthV4.AgeRange, Unit>() {
			@Override
			public Unit invoke(Boolean isSuccess, AuthV4.AgeRange ageRange) {
				viewEx.queueEvent(new Runnable() {
					public void run() {
						int userStatus = 4;
						int ageLower = -1;
						int ageUpper = -1;
						int ageRangeId = -1;
						String mostRecentApprovalDate = "";
						String ageRangeStr = "";

						if(ageRange != null) {
							userStatus = ageRange.getUserStatus();
							ageLower = ageRange.getAgeLower();
							ageUpper = ageRange.getAgeUpper();
							mostRecentApprovalDate = ageRange.getMostRecentApprovalDate();
							ageRangeStr = ageRange.getAgeRangeId();
							ageRangeId = ageRange.getAgeRangeSource();
						}
						int isSuccessInt = isSuccess ? 1 : 0;

						jniGetAgeRangeExNotifier(callbackPointer, isSuccessInt, userStatus, ageLower, ageUpper, mostRecentApprovalDate, ageRangeStr, ageRangeId);
					}
				});
				return null;
			}
		});
	}

	/**
	 * Same shape as getAgeRange, but it first shows the update-permission flow for packageName.
	 */
	public void showAgeRangeUpdatePermission(String packageName, GetAgeRangeListener listener) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser showAgeRangeUpdatePermission");
		AgeRange.showAgeRangeUpdatePermission(packageName, new Function2<Boolean, AuthV4.AgeRange, Unit>() {
			@Override
			public Unit invoke(Boolean isSuccess, AuthV4.AgeRange ageRange) {
				listener.onGetAgeRange(isSuccess ? 1 : 0, ageRange);
				return null;
			}
		});
	}

	/**
	 * Same defaults and fields as jniGetAgeRange, reported through its own native notifier after
	 * the update-permission flow.
	 */
	@Deprecated
	private void jniShowAgeRangeUpdatePermission(String packageName, final long callbackPointer) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser jniShowAgeRangeUpdatePermission");
		AgeRange.showAgeRangeUpdatePermission(packageName, new Function2<Boolean, AuthV4.AgeRange, Unit>() {
			@Override
			public Unit invoke(Boolean isSuccess, AuthV4.AgeRange ageRange) {
				viewEx.queueEvent(new Runnable() {
					public void run() {
						int userStatus = 4;
						int ageLower = -1;
						int ageUpper = -1;
						String mostRecentApprovalDate = "";
						String ageRangeId = "";

						if(ageRange != null) {
							userStatus = ageRange.getUserStatus();
							ageLower = ageRange.getAgeLower();
							ageUpper = ageRange.getAgeUpper();
							mostRecentApprovalDate = ageRange.getMostRecentApprovalDate();
							ageRangeId = ageRange.getAgeRangeId();
						}
						int isSuccessInt = isSuccess ? 1 : 0;

						jniShowAgeRangeUpdatePermissionNotifier(callbackPointer, isSuccessInt, userStatus, ageLower, ageUpper, mostRecentApprovalDate, ageRangeId);
					}
				});
				return null;
			}
		});
	}

	/**
	 * Same mapping as jniGetAgeRangeEx, including the int source carried in the local named
	 * ageRangeId, after the update-permission flow.
	 */
	private void jniShowAgeRangeUpdatePermissionEx(String packageName, final long callbackPointer) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "ActiveUser jniShowAgeRangeUpdatePermissionEx");
		AgeRange.showAgeRangeUpdatePermission(packageName, new Function2<Boolean, AuthV4.AgeRange, Unit>() {
			@Override
			public Unit invoke(Boolean isSuccess, AuthV4.AgeRange ageRange) {
				viewEx.queueEvent(new Runnable() {
					public void run() {
						int userStatus = 4;
						int ageLower = -1;
						int ageUpper = -1;
						int ageRangeId = -1;
						String mostRecentApprovalDate = "";
						String ageRangeStr = "";

						if(ageRange != null) {
							userStatus = ageRange.getUserStatus();
							ageLower = ageRange.getAgeLower();
							ageUpper = ageRange.getAgeUpper();
							mostRecentApprovalDate = ageRange.getMostRecentApprovalDate();
							ageRangeStr = ageRange.getAgeRangeId();
							ageRangeId = ageRange.getAgeRangeSource();
						}
						int isSuccessInt = isSuccess ? 1 : 0;

						jniShowAgeRangeUpdatePermissionExNotifier(callbackPointer, isSuccessInt, userStatus, ageLower, ageUpper, mostRecentApprovalDate, ageRangeStr, ageRangeId);
					}
				});
				return null;
			}
		});
	}
    
	/**
	 * Native entry points; in each notifier, the first long argument is the callback pointer the
	 * native side supplied for that request.
	 */
	private native void jniInitialize(UserAgreeManager userAgreeManager);
	private native void jniUninitialize();
	private native void jniUserAgreeNotifier(long jniUserAgreeNotifierPointer, int  callbackMsg);
	private native void jniNoticeShowPopupNotifier(long callbackPointer, int noticeShowPopupState);
	private native void jniNoticePopupNotifier(long callbackPointer, int showPopup, String infoJson);
	private native void jniPermissionViewDataNotifier(long callbackPointer, String infoJson);
	private native void jniRequestUserPermissionsNotifier(long callbackPointer, int requestPermissionState, final String grantedList,
			final String deniedList);
	private native void jniActiveUserNotifier(long callbackPointer, int activeUserResult);
	@Deprecated
	private native void jniGetAgeRangeNotifier(long callbackPointer, int isSuccess, int userStatus, int ageLower, int ageUpper, String mostRecentApprovalDate, String ageRangeId);
	private native void jniGetAgeRangeExNotifier(long callbackPointer, int isSuccess, int userStatus, int ageLower, int ageUpper, String mostRecentApprovalDate, String ageRangeId, int ageRangeSource);
	@Deprecated
	private native void jniShowAgeRangeUpdatePermissionNotifier(long callbackPointer, int isSuccess, int userStatus, int ageLower, int ageUpper, String mostRecentApprovalDate, String ageRangeId);
	private native void jniShowAgeRangeUpdatePermissionExNotifier(long callbackPointer, int isSuccess, int userStatus, int ageLower, int ageUpper, String mostRecentApprovalDate, String ageRangeId, int ageRangeSource);

}
