/*
 * Bridges the offerwall SDK's callbacks to a Unity game object by reflectively calling the Unity
 * player's static message-sending method. The constructor resolves that method once;
 * initializeBridge or initializeBridgeEx then records the target object name and hands inner
 * callback objects to the inherited initialization. When the SDK fires a callback, the callback
 * formats its data as a string and routes it through sendMessageToUnity. If the Unity player class
 * cannot be found, construction still succeeds and each send only logs.
 */
package com.daldavel.module.offerwall.unityplugin;

import android.app.Activity;

import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.logger.LoggerImpl;

import java.lang.reflect.Method;

public class OfferwallUnityPlugin extends Offerwall {

	public final String PluginVersion = "2022.08.12";
	
	/**
	 * Static and overwritten by every construction; it stays null when the Unity player class or
	 * method lookup fails, and sendMessageToUnity then skips the call.
	 */
	private static Method method_unitySendMessage = null;
	/**
	 * Static, so every callback instance reads the name from the most recent initializeBridge or
	 * initializeBridgeEx call, not the one that created it.
	 */
	static String unityObjName;

	public OfferwallUnityPlugin(Activity activity) {
		super(activity);

		LoggerImpl.INSTANCE.i("OfferwallUnityPlugin");

		try {
			Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			method_unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch(Exception e) {
			LoggerImpl.INSTANCE.i("OfferwallUnityPlugin exception : " + e.toString());
		}
	}
	
	private void sendMessageToUnity(String name, String objectName, String methodName, String message) {
		LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, sendMessageToUnity (" + name + ")");
		if (method_unitySendMessage != null) {
			try {
				// The receiver is null because UnitySendMessage is a static method; invocation
				// failures are logged and swallowed.
				method_unitySendMessage.invoke(null, objectName, methodName, message);
			} catch (Exception e) {
				LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, sendMessageToUnity exception (" + name + ") : " + e.toString());
			}
		}
	}
	
	public void initializeBridge(String appId, boolean useUserId, String unityObjName) {
		LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, initializeBridge");
		// Set before initialize so a callback fired during initialization already has a target
		// object.
		OfferwallUnityPlugin.unityObjName = unityObjName;
		initialize(appId, useUserId, new OfferwallPluginCallback());
	}

	public void initializeBridgeEx(String appId, boolean useUserId, String unityObjName) {
		LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, initializeBridgeEx");
		OfferwallUnityPlugin.unityObjName = unityObjName;
		initializeEx(appId, useUserId, new OfferwallPluginCallback(), new OfferwallRewardPluginCallback());
	}


	/////////////////////////////////////////////////////////////////////////////////
	//  Offerwall Callback
	/////////////////////////////////////////////////////////////////////////////////
	class OfferwallPluginCallback implements OfferwallCB {
		@Override
		public void offerwallCallBack(int responseCode) {
			LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, offerwallCallBack");
			// The response code goes as its decimal text, for example 3 becomes "3".
			sendMessageToUnity("offerwallCallBack", unityObjName, "offerwallCallbackBridge", String.valueOf(responseCode));
		}
	}
	
	class OfferwallRewardPluginCallback implements OfferwallRewardCB {
		@Override
		public void offerwallRewardCallBack(int responseCode, String param1, int param2, String param3, String param4, int param5) {
			LoggerImpl.INSTANCE.i("OfferwallUnityPlugin, offerwallRewardCallBack");
			// Tab-separated reward fields for the Unity side
			StringBuffer sb = new StringBuffer();
			// Six fields, each followed by a tab, including the last: (1, "a", 5, "b", "c", 2)
			// yields "1\ta\t5\tb\tc\t2\t"; a null string field appears as the text "null".
			sb.append(String.valueOf(responseCode)).append("\t");
			sb.append(param1).append("\t");
			sb.append(String.valueOf(param2)).append("\t");
			sb.append(param3).append("\t");
			sb.append(param4).append("\t");
			sb.append(String.valueOf(param5)).append("\t");
			sendMessageToUnity("offerwallCallBack", unityObjName, "offerwallRewardCallbackBridge", sb.toString());
		}
	}

}
