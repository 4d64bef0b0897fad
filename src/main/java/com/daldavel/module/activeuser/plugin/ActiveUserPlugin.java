/*
 * Bridges an active-user base class to a Unity game by sending each result as a string message to
 * a named Unity object and function. The constructor looks up UnityPlayer.UnitySendMessage by
 * reflection once. It also registers this instance as the base's user-agree and active-user
 * notifier. Each request method wraps an asynchronous base call in a callback that captures the
 * target object and function names, formats the result and hands it to the shared send helper. The
 * two notifier results go only to names stored beforehand through the package-private setters.
 */
package com.daldavel.module.activeuser.plugin;

import android.app.Activity;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.galvivo.AuthV4;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class ActiveUserPlugin extends ActiveUser implements UserAgreeNotifier, ActiveUserNotifier{
	public static final String VERSION = "2022.08.12";
	
	private String unityUserAgreeCallbackObjName = null;
	private String unityUserAgreeCallbackFuncName = null;
	private String unityActiveUserCallbackObjName = null;
	private String unityActiveUserCallbackFuncName = null;

	/**
	 * This field is static, so one lookup serves every instance. It stays null when the Unity
	 * player class cannot be found, and then every send does nothing beyond logging.
	 */
	private static Method method_unitySendMessage = null;
	
	public ActiveUserPlugin(Activity activity) {
		super(activity);
		LoggerImpl.INSTANCE.i("ActiveUserPlugin");
		
		try {
			Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			method_unitySendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch (Exception e) {
			LoggerImpl.INSTANCE.w("ActiveUserPlugin exception : " + e.toString());
		}
		
		// Registering as both notifiers means any result the base reports arrives through this
		// class's two overrides.
		super.setUserAgreeNotifier(this);
		super.setActiveUserNotifier(this);
	}
	
	/**
	 * Both names must be non-null before onUserAgreeResult forwards anything; until then results
	 * are only logged.
	 */
	void setUnityUserAgreeCallback(final String objName, final String funcName) {
		this.unityUserAgreeCallbackObjName = objName;
		this.unityUserAgreeCallbackFuncName = funcName;
	}
	
	void setUnityActiveUserCallback(final String objName, final String funcName) {
		this.unityActiveUserCallbackObjName = objName;
		this.unityActiveUserCallbackFuncName = funcName;
	}
	

	/**
	 * The method argument is used only in log lines. The reflected method is static, hence the
	 * null receiver. Invocation failures are logged and not rethrown, so callers never see them.
	 */
	private void sendMessageToUnity(final String method, final String objName, final String funcName, final String params) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, sendMessageToUnity (" + method + ")");
		if(method_unitySendMessage != null) {
			try {
				method_unitySendMessage.invoke(null, objName, funcName, params);
			} catch (Exception e) {
				LoggerImpl.INSTANCE.w("ActiveUserPlugin, sendMessageToUnity exception (" + method + ") : " + e.toString());
			}
		}
	}
	
	public void showUnityNoticePopup(final String objName, final String funcName) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, showUnityNoticePopup");
		
		// The callback is stored in the inherited field before the base call, so each call
		// replaces the previous one.
		nspCBWithData = new NoticeShowPopupCBWithData() {
			@Override
			public void noticeShowPopupCBWithData(POPUP_STATE resultCode) {
				// Sends the popup state's integer value as a decimal string.
				String params = String.valueOf(resultCode.getValue());
				sendMessageToUnity("showUnityNoticePopup", objName, funcName, ""+params);
			}
		};
		
		super.showNoticePopup(nspCBWithData);
	}
	
	public void getUnityNoticePopupInfo(final String objName, final String funcName) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityNoticePopupInfo");
		
		npiCBWithData = new NoticePopupInfoCBWithData() {
			@Override
			public void noticePopupInfoCBWithData(SHOW_POPUP resultCode, String popupData) {
				StringBuilder bob = new StringBuilder();
				// The payload is the result value and the popup data joined by a tab. For example,
				// code 1 with data X gives "1\tX", and a null popupData appends the text "null".
				bob.append(String.valueOf(resultCode.getValue())).append('\t');
				bob.append(popupData);
				sendMessageToUnity("getUnityNoticePopupInfo", objName, funcName, bob.toString());
			}
		};

		super.getNoticePopupInfo(npiCBWithData);
	}
	
	public void getUnityPermissionViewData(final String objName, final String funcName) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityPermissionViewData");
		
		pvdCBWithData = new PermissionViewDataCBWithData() {
			@Override
			public void permissionViewDataCBWithData(String viewData) {
				// String concatenation turns a null viewData into the text "null".
				sendMessageToUnity("getUnityPermissionViewData", objName, funcName, ""+viewData);
			}
		};
		
		super.requestPermissionViewData(pvdCBWithData);
	}
	
	public void getUnityRequestUserPermissions(final String permissionInfo, final String objName, final String funcName) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, getUnityRequestUserPermissions");
		
		rpCBWithData = new RequestPermissionCBWithData() {
			@Override
			public void requestPermissionCBWithData(REQUEST_PERMISSION_STATE resultCode, String openURL, String permissionResult) {
				StringBuilder bob = new StringBuilder();
				// Builds three tab-separated fields in a fixed order: the result value, the URL,
				// then the permission result; a receiver must split on tabs in that order.
				bob.append(String.valueOf(resultCode.getValue())).append('\t');
				bob.append(openURL).append('\t');
				bob.append(permissionResult);
				sendMessageToUnity("getUnityRequestUserPermissions", objName, funcName, bob.toString());
			}
		};

		super.requestUserPermissions(permissionInfo, rpCBWithData);
	}
	
	// UserAgreeNotifier	
	@Override
	public void onUserAgreeResult(int resultCode) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, onUserAgreeResult");
		
		if(this.unityUserAgreeCallbackObjName != null && this.unityUserAgreeCallbackFuncName != null)
			sendMessageToUnity("onUserAgreeResult", this.unityUserAgreeCallbackObjName, this.unityUserAgreeCallbackFuncName, String.valueOf(resultCode));			
	}
	
	// ActiveUserNotifier
	@Override
	public void onActiveUserResult(int resultcode) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, onActiveUserResult");

		// Same rule as onUserAgreeResult, using the names stored by setUnityActiveUserCallback.
		if(this.unityActiveUserCallbackObjName != null && this.unityActiveUserCallbackFuncName != null)
			sendMessageToUnity("onActiveUserResult", this.unityActiveUserCallbackObjName, this.unityActiveUserCallbackFuncName, String.valueOf(resultcode));
	}

	// Hive
	public void getAgeRange(final String objName, final String funcName) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, getAgeRange");

		super.getAgeRange(new GetAgeRangeListener(){
			@Override
			public void onGetAgeRange(int result, AuthV4.AgeRange ageRange) {
				// Starting with an empty object means a null ageRange still yields JSON; for
				// example, result 0 with no range gives {"isSuccess":0}. Any exception while
				// filling it is ignored, and whatever was built so far is still sent.
				JSONObject ageJson = new JSONObject();
				try{
					if (ageRange != null){
						ageJson = ageRange.toJSON();
					}
					ageJson.put("isSuccess", result);
				}catch(Exception e){
				}
				sendMessageToUnity("getAgeRange", objName, funcName, ageJson.toString());
			}
		});
	};

	public void showAgeRangeUpdatePermission(final String timestamp, final String objName, final String funcName) {
		LoggerImpl.INSTANCE.i("ActiveUserPlugin, showAgeRangeUpdatePermission");

		// Produces the same JSON shape as getAgeRange; the timestamp is passed to the base
		// unchanged.
		super.showAgeRangeUpdatePermission(timestamp, new GetAgeRangeListener(){
			@Override
			public void onGetAgeRange(int result, AuthV4.AgeRange ageRange) {
				JSONObject ageJson = new JSONObject();
				try{
					if (ageRange != null){
						ageJson = ageRange.toJSON();
					}
					ageJson.put("isSuccess", result);
				}catch(Exception e){
				}
				sendMessageToUnity("showAgeRangeUpdatePermission", objName, funcName, ageJson.toString());
			}
		});
	};
}
