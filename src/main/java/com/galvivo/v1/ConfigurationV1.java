/*
 * Keeps SDK-wide settings in static fields: the Android context, a logging flag, channel and
 * market strings, HTTP timeouts and analytics queue limits, each read and written through static
 * accessors. setContext or setMainActivity must run before the lookups, because getContext, the
 * promotion-version property methods and the ModuleManager and ModuleData calls all need a
 * context. The promotion version is kept in Property, which is loaded lazily before each read or
 * write.
 */
package com.galvivo.v1;

import android.app.Activity;
import android.content.Context;

import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.galvivo.v1.base.Property;

public class ConfigurationV1
{
	/////////////////////////////////////////////////////////////////
	// 1.0.0 configuration
	/////////////////////////////////////////////////////////////////
	private static Boolean useLog = false;
	/**
	 * Set by setContext only for a non-Activity context, and passed directly to the ModuleManager
	 * and ModuleData lookups below.
	 */
	private static Context context;
	/**
	 * Holds the latest Activity given to setContext; getContext prefers it over the plain context.
	 */
	private static Activity activityContext;
	private static String company			= "DALDAVEL";
	private static int company_index = 1;
	private static String channel			= "C2S";		
	private static String market			= "GO";
	/**
	 * Defaults only; the setters below overwrite these values without any range check.
	 */
	private static int httpConnectTimeout	= 10;
	private static int httpReadTimeout		= 15;
	private static int maxGameLogSize		= 50;
	private static int analyticsSendLimit 	 = 5;	
	private static int analyticsQueueLimit 	 = 50;
	private static float analyticsSendCycleSeconds = 1.0f; 
	
	public static Context getContext() 
	{
		// Because the Activity wins, once any Activity is set, a later plain Context no longer
		// changes what this returns.
		if(activityContext != null)
			return activityContext;
		else
			return context;
	}
	public static Activity getActivityContext()
	{
		return activityContext;	
	}

	public static Activity getActivity()
	{
		return activityContext;
	}

	private static boolean useCutout = false;

	/** Whether SDK screens draw into a display cutout instead of letterboxing around it. */
	public static boolean getUseCutout()
	{
		return useCutout;
	}

	private static final String PROMOTION_DOWNLOAD_INFO_VERSION = "promotion.download_info_version";

	/** The app version whose promotion data was last downloaded. */
	public static String getPromotionDownloadInfoVersion()
	{
		// Loads properties on first use, so a read before any write still sees the stored values.
		if (!Property.getInstance().isLoaded()) Property.getInstance().loadProperties(getContext());
		return Property.getInstance().getValue(PROMOTION_DOWNLOAD_INFO_VERSION);
	}

	public static void setPromotionDownloadInfoVersion()
	{
		if (!Property.getInstance().isLoaded()) Property.getInstance().loadProperties(getContext());
		// Stores the current app version from ModuleData under the promotion key, then writes the
		// properties back using the same context.
		Property.getInstance().setValue(PROMOTION_DOWNLOAD_INFO_VERSION, ModuleData.getInstance(getContext()).getAppVersion());
		Property.getInstance().writeProperties(getContext());
	}
	public static void setContext(Context context)
	{
		// The second test is true for any non-null non-Activity context; a null argument matches
		// neither branch, so both fields keep their old values.
		if(context instanceof Activity)			activityContext = (Activity) context; // if Activity Type Instance
		else if(context instanceof Context)		ConfigurationV1.context 	= context; 
	}	
	public static String getAppId()
	{
		// Passes the context field rather than getContext(), so an Activity given to setContext is
		// not used here or in the other lookups below.
		return ModuleManager.getDatas(context).getAppID();
	}
	public static String getServerId()
	{
		return ModuleManager.getDatas(context).getServerId();
	}
	public static String getGameLanguage()
	{
		return ModuleManager.getDatas(context).getGameLanguage();
	}
	public static Boolean getUseLog() {
		return useLog;
	}
	public static void setUseLog(Boolean useLog) {
		ConfigurationV1.useLog = useLog;
	}
	public static String getCompany() 
	{
		// Recomputes the name on every call: index 1 and any unknown index yield the default name,
		// index 2 the other, so the field's initial value is always overwritten.
		switch (ModuleData.getInstance(context).getCompanyIndex()) {
		case 1:
			company = "DALDAVEL";
			break;
		case 2:
			company = "GAMEVIL";
			break;
		default:
			company = "DALDAVEL";
			break;
		}
		return company;
	}
	
	public static int getCompanyIndex(){
		return ModuleData.getInstance(context).getCompanyIndex();
	}
	
	public static String getChannel() {
		return channel;
	}
	public static String getMarket() {
		return market;
	}
	public static void setMarket(String market) {
		ConfigurationV1.market = market;
	}
	public static String getHiveCountry() {
		return ModuleManager.getDatas(context).getHiveCountry();
	}
	public static String getHiveSDKVersion() {
		// A fixed string, separate from the build version constants.
		return "1.0.0";
	}
	public static int getHttpConnectTimeout() {
		return httpConnectTimeout;
	}
	public static void setHttpConnectTimeout(int httpConnectTimeout) {
		ConfigurationV1.httpConnectTimeout = httpConnectTimeout;
	}
	public static int getHttpReadTimeout() {
		return httpReadTimeout;
	}
	public static void setHttpReadTimeout(int httpReadTimeout) {
		ConfigurationV1.httpReadTimeout = httpReadTimeout;
	}
	public static int getMaxGameLogSize() {
		return maxGameLogSize;
	}
	public static void setMaxGameLogSize(int maxGameLogSize) {
		ConfigurationV1.maxGameLogSize = maxGameLogSize;
	}
	public static int getAnalyticsSendLimit() {
		return analyticsSendLimit;
	}
	public static void setAnalyticsSendLimit(int analyticsSendLimit) {
		ConfigurationV1.analyticsSendLimit = analyticsSendLimit;
	}
	public static int getAnalyticsQueueLimit() {
		return analyticsQueueLimit;
	}
	public static void setAnalyticsQueueLimit(int analyticsQueueLimit) {
		ConfigurationV1.analyticsQueueLimit = analyticsQueueLimit;
	}
	public static float getAnalyticsSendCycleSeconds() {
		return analyticsSendCycleSeconds;
	}
	public static void setAnalyticsSendCycleSeconds(float analyticsSendCycleSeconds) {
		ConfigurationV1.analyticsSendCycleSeconds = analyticsSendCycleSeconds;
	}
	/**
	 * Setting MainActivity 
	 */
	public static void setMainActivity(Activity activity)
	{
		mainActivity = activity;
		// Also routes through setContext, so getContext and getActivity return this Activity; a
		// later setContext with another Activity changes those but not mainActivity.
		setContext(activity);
	}
	
	private static Activity mainActivity = null; // Android Main Activity 

	/**
	 * get Main Activity
	 */
	public static Activity getMainActivity()
	{ 
		return mainActivity;
	}
}
