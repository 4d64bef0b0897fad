/*
 * Connects a game's integer request codes to the PromotionImpl promotion service and turns the
 * service's results back into integer callback codes. Show requests go through getPromotionType,
 * which yields either a view type or a custom board/view type with a content key. That result is
 * passed to PromotionImpl, and its listener events are mapped by sendCallbackWithViewType or
 * sendCallbackWithCustomType onto the MERCURY_* callback constants. Events reach a Java MercuryCB
 * or MercuryCBWithData when one is set, otherwise a native handle, so a callback has to be
 * registered before content is requested. Data requests report a status plus a JSON string, and
 * their native variants queue delivery on the SurfaceViewWrapper's event queue.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion.AppInvitationData;
import com.galvivo.Promotion.AppInvitationDataListener;
import com.galvivo.Promotion.PromotionBadge;
import com.galvivo.Promotion.PromotionBadgeInfoListener;
import com.galvivo.Promotion.PromotionBanner;
import com.galvivo.Promotion.PromotionBannerInfoListener;
import com.galvivo.Promotion.PromotionCustomType;
import com.galvivo.Promotion.PromotionShareListener;
import com.galvivo.Promotion.PromotionViewInfoWithJSONListener;
import com.galvivo.Promotion.PromotionViewListener;
import com.galvivo.Promotion.PromotionViewResultType;
import com.galvivo.Promotion.PromotionViewType;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mercury {
    private static final String LOG_TAG = "Mercury";
    
//------------------------------------------------------------------------------  
    // return type
    public static final int MERCURY_SUCCESS                 = 0;    
    /**
     * Sent as the first argument of data callbacks when the promotion service reports a
     * non-success result or returns no invitation data.
     */
    public static final int MERCURY_FAILED                  = -1;
    /**
     * Returned only by getBannerInfo, when the campaign type or banner type string is empty; no
     * data callback is fired in that case.
     */
    public static final int MERCURY_INVALID_PARAM           = -2;  
      
    // callback type
    public static final int MERCURY_FULL_BANNER_OPENED      = 1;    
    /**
     * Sent for BANNER and BANNERLEGACY views on GOBACK as well as on CLOSED, because full banners
     * have no go-back code of their own.
     */
    public static final int MERCURY_FULL_BANNER_CLOSED      = 2;
    public static final int MERCURY_MAIN_PAGE_OPENED      	= 3;  
    public static final int MERCURY_MAIN_PAGE_CLOSED      	= 4;
    /**
     * @brief   Campaign/Custom/Notice Full ON - notice only
     * POPUP OPEN 확인
     */
    public static final int MERCURY_NOTICE_ONLY_OPENED      	= 5;    
    /**
     * @brief   Campaign/Custom/Notice Full ON - notice only
     * POPUP CLOSE 확인
     */
    public static final int MERCURY_NOTICE_ONLY_CLOSED      	= 6;
    /**
     * @brief   Campaign/Custom ON
     * 게시판 타입
     */
    public static final int MERCURY_CUSTOM_OPENED			    = 7;  
    /**
     * @brief   Campaign/Custom ON
     * 게시판 타입
     */
    public static final int MERCURY_CUSTOM_CLOSED			    = 8;
    /**
     * @brief   Campaign/Custom ON
     * VIEW 타입
     */
    public static final int MERCURY_CUSTOM_VIEW_OPENED			    = 9;  
    /**
     * @brief   Campaign/Custom ON
     * VIEW 타입
     */
    public static final int MERCURY_CUSTOM_VIEW_CLOSED			    = 10;
    /**
     * @brief   리뷰 팝업 OPEN 확인
     */
    public static final int MERCURY_REVIEW_OPENED           = 11;  
    /**
     * @brief   리뷰 팝업 CLOSE 확인
     */
    public static final int MERCURY_REVIEW_CLOSED           = 12;
    /**
     * @brief   moregames popup (종료 팝업) OPENED
     */
    public static final int MERCURY_MOREGAMES_OPENED           = 13;  
    /**
     * @brief   moregames popup (종료 팝업) CLOSED
     */
    public static final int MERCURY_MOREGAMES_CLOSED           = 14;
    /**
     * @brief   moregames popup (종료 팝업) CLOSED with application termination
     */
    public static final int MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION           = 15;
    /**
     * @brief   네트워크 연결 끊김 callback 
     */
    public static final int MERCURY_NETWORK_DISCONNECTED    = 16;

    /**
     * @brief   Campaign/Custom ON
     * board type opened
     */
    public static final int MERCURY_CUSTOM_BOARD_OPENED      		= 7;    
    /**
     * @brief   Campaign/Custom ON
     * board type closed
     */
    public static final int MERCURY_CUSTOM_BOARD_CLOSED      		= 8;
    /**
     * @brief   Campaign/Custom ON
     * board type goback
     */
    public static final int MERCURY_CUSTOM_BOARD_GOBACK      		= 21;
    /**
     * @brief   Campaign/Custom ON
     * view type goback
     */
    public static final int MERCURY_CUSTOM_VIEW_GOBACK      		= 22;
    /**
     * @brief   Campaign/Custom/Notice On
     * notice only type goback
     */
    public static final int MERCURY_NOTICE_ONLY_GOBACK				= 20;
    /**
     * @brief   Campaign/Custom/Notice On
     * news type goback
     */
    public static final int MERCURY_MAIN_PAGE_GOBACK				= 19;

     
//------------------------------------------------------------------------------    
    // request type
    public static final int MERCURY_GET_BADGE_LIST     = -10;
      
    /**
     * @brief   Mercury에서 제공하는 컨텐츠(optional) 타입값.
     */
    // REQUEST TYPE
    public static final int MERCURY_SHOW_NOTICE_TOP         = -12;      // 팝업 (공지)
    /**
     * Top and bottom variants both resolve to the NEWS view type in getPromotionType; the position
     * is not passed on, and only the forced flag separates them from the forced codes.
     */
    public static final int MERCURY_SHOW_NOTICE_BOTTOM      = -13;
    /**
     * Forced top and bottom both resolve to NEWS with isForced set, which showPromotion and the
     * view-info request receive.
     */
    public static final int MERCURY_SHOW_FORCED_NOTICE_TOP  = -14;      // 팝업 (강제 공지)
    public static final int MERCURY_SHOW_FORCED_NOTICE_BOTTOM = -15;
    /**
     * Resolves to the NOTICE view type, whose open, close and go-back events come back as
     * MERCURY_NOTICE_ONLY_OPENED, _CLOSED and _GOBACK.
     */
    public static final int MERCURY_SHOW_NOTICE_ONLY        = -16;      // 팝업 (전면 공지)
    public static final int MERCURY_SHOW_FORCED_NOTICE_ONLY = -17;      // 팝업 (강제 전면 공지)
    /**
     * Always resolves to BANNERLEGACY, whatever the image-loader flag holds.
     */
    public static final int MERCURY_SHOW_EVENT_LEGACY       = -9;       // 팝업 (전면 이미지) - 기존 이미지 로더를 사용.
    /**
     * Resolves to BANNER once initImageLoader has been called on any instance, and to BANNERLEGACY
     * before that.
     */
    public static final int MERCURY_SHOW_EVENT            = -11;   // 팝업 (전면 이미지) - imageloder 초기화 시점을 판단해서 이미지로더를 선택
    /**
     * Codes built on this base fall inside the board range checked in getPromotionType (100000 up
     * to 299999), so they resolve to BOARD and no forced flag is set.
     */
    public static final int MERCURY_SHOW_FORCED_CUSTOM_BASE = 200000;
    public static final int MERCURY_SHOW_CUSTOM_BASE        = 100000;

    /**
     * A board code is this base plus a campaign index: 100012 resolves to BOARD with content key
     * "100012". The max is exclusive and equals the view base.
     */
    public static final int MERCURY_SHOW_CUSTOM_BOARD_BASE = 100000;
    public static final int MERCURY_SHOW_CUSTOM_BOARD_MAX  = 300000;
    /**
     * View codes run from 300000 up to 499999, so 300005 gives VIEW with key "300005", while
     * 500000 and above resolve to null.
     */
    public static final int MERCURY_SHOW_CUSTOM_VIEW_BASE  = 300000;
    public static final int MERCURY_SHOW_CUSTOM_VIEW_MAX   = 500000;

    /**
     * @brief   Mercury에서 제공하는 badge id값.
     *          For의 의미는 badge가 관리하고 있는 target값. ALL인 경우 custom은 포함하지 않는다.
     */
    public static final int MERCURY_BADGE_FOR_ALL           = 0;
    /**
     * The custom badge constants reuse the show-code ranges, so a badge request for a custom view
     * uses the same number as the matching show code.
     */
    public static final int MERCURY_BADGE_FOR_CUSTOM_BASE = MERCURY_SHOW_CUSTOM_BASE;
    public static final int MERCURY_BADGE_FOR_CUSTOM = MERCURY_BADGE_FOR_CUSTOM_BASE;
    public static final int MERCURY_BADGE_FOR_CUSTOM_BOARD_BASE = MERCURY_SHOW_CUSTOM_BOARD_BASE;
    public static final int MERCURY_BADGE_FOR_CUSTOM_BOARD_MAX = MERCURY_SHOW_CUSTOM_BOARD_MAX;
    public static final int MERCURY_BADGE_FOR_CUSTOM_VIEW_BASE = MERCURY_SHOW_CUSTOM_VIEW_BASE;
    public static final int MERCURY_BADGE_FOR_CUSTOM_VIEW_MAX = MERCURY_SHOW_CUSTOM_VIEW_MAX;
    /**
     * Works out to 300000, the same value as the board max and the view base.
     */
    public static final int MERCURY_BADGE_FOR_CUSTOM_MAX = MERCURY_BADGE_FOR_CUSTOM_BASE * 3;
    /**
     * mercuryGetBadge answers this target with MERCURY_BADGE_FOR_NONE without looking at the badge
     * list.
     */
    public static final int MERCURY_BADGE_FOR_FULL_BANNER   = -20;  // 전면 배너 => MERCURY_SHOW_FORCED_NOTICE_ONLY / MERCURY_SHOW_NOTICE_ONLY / MERCURY_SHOW_EVENT
    public static final int MERCURY_BADGE_FOR_MAIN_PAGE     = -21;  // 메인 배너 => MERCURY_SHOW_FORCED_NOTICE_TOP / MERCURY_SHOW_FORCED_NOTICE_BOTTOM / MERCURY_SHOW_NOTICE_TOP / MERCURY_SHOW_NOTICE_BOTTOM
    public static final int MERCURY_BADGE_FOR_NOTICE_ONLY   = -22;  // 전면 배너 => MERCURY_SHOW_FORCED_NOTICE_ONLY / MERCURY_SHOW_NOTICE_ONLY
    /**
     * A negative value sent through the same mercuryCallBack channel as the open and close event
     * codes: it means no new badge was found or the requested target was not recognised.
     */
    public static final int MERCURY_BADGE_FOR_NONE          = -23;
    public static final int MERCURY_BADGE_TYPE_NONE         = -24;
    public static final int MERCURY_BADGE_TYPE_NEW          = -25;
    public static final int MERCURY_BADGE_TYPE_MAX          = -26;

    /**
     * Static, so initImageLoader on any instance sets it and getPromotionType on every instance
     * reads it. Nothing here resets it to false.
     */
    private static boolean initImageLoader = false;	
	private Activity activity;
    /**
     * Static mode flag that setBannerOnGameWindow holds at 0 or 1; mercuryShowEx derives its
     * bannerOnGameWindow argument from it.
     */
    private static int showBannerOnGameWindow = 0;
    private static ArrayList<PromotionBadge> promotionBadgeArrayList = null;
    
    /**
     * Result of getPromotionType. For a valid code exactly one of pViewType and pCustomType is
     * set. contentKey holds the custom code as a string or an mq_redirect override, and isForced
     * is passed on only for view types.
     */
    private class PromotionType {
        PromotionViewType pViewType = null;
        PromotionCustomType pCustomType = null;
        /**
         * Empty by default for view types, so showMercuryContent takes the direct path for NEWS or
         * NOTICE only after mq_redirect has put a key here.
         */
        String contentKey = "";
        boolean isForced = false;
    }
    
    /**
     * With this constructor viewEx stays null and nativeMercuryInitialize is not called.
     * mercuryNativeRequestUAInfo and mercuryNativeGetBannerInfo call viewEx.queueEvent, so they
     * need the two-argument constructor.
     */
    public Mercury( Activity a_activity ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[Mercury]");
        initialize(a_activity);
    }
    
	/**
	 * viewEx is assigned before nativeMercuryInitialize runs, and the native request methods later
	 * queue their results on that wrapper.
	 */
	public Mercury(Activity activity, SurfaceViewWrapper viewEx) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[Mercury]");
        initialize(activity);
		this.viewEx = viewEx;
		nativeMercuryInitialize();
	}

	/**
	 * Only logs; the activity argument is not stored in any field.
	 */
	private void initialize( Activity a_activity ) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[initialize]");
	}
    
    /**
     * Sets the shared static flag so later MERCURY_SHOW_EVENT requests pick BANNER instead of
     * BANNERLEGACY. It only affects requests made after the call, because getPromotionType reads
     * the flag at request time.
     */
    public void initImageLoader( ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "initImageLoader");
        initImageLoader = true;
    }
    
	
    public static boolean getImageLoaderInitState() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getImageLoaderInitState :" + initImageLoader);
        return initImageLoader;
    }

 
//------------------------------------------------------------------------------  
/**
 * \defgroup Mercury Mercury
 * @{
 */

	private Mercury.MercuryCB mCB = null;
	/**
	 * Native callback handle, where 0 means unset. operateMercuryCallBack falls back to it only
	 * when mCB is null, so a Java callback takes precedence over it.
	 */
	private long mNativeCB = 0;
	/**
	 * Event queue used by the native data requests so that the JNI notifiers run on the wrapper's
	 * queue rather than on the promotion listener's thread.
	 */
	private SurfaceViewWrapper viewEx;
    /**
     * @brief Set callback for resulting value of Mercury API
     * @note <b>Note</b><br/>
     * <table border=1 cellpadding="6">
     * <tr>
     * <td>Constant</td>
     * <td>Integer value</td>
     * <td>MERCURY_SHOW_[POINT]_[CAMPAIGN_TYPE]</td>
     * </tr>
     * <tr><td><b>MERCURY_SHOW_NOTICE_TOP</b></td><td align=center>-12</td><td>Pop-up (Notice) at top</td></tr>
     * <tr><td><b>MERCURY_SHOW_NOTICE_BOTTOM</b></td><td align=center>-13</td><td>Pop-up (Notice) at bottom</td></tr>
     * <tr><td><b>MERCURY_SHOW_FORCED_NOTICE_TOP</b></td><td align=center>-14</td><td>Pop-up (Forced notice) at top</td></tr>
     * <tr><td><b>MERCURY_SHOW_FORCED_NOTICE_BOTTOM</b></td><td align=center>-15</td><td>Pop-up (Forced notice) at bottom</td></tr>
     * <tr><td><b>MERCURY_SHOW_NOTICE_ONLY</b></td><td align=center>-16</td><td>Pop-up (Full-banner notice)</td></tr>
     * <tr><td><b>MERCURY_SHOW_FORCED_NOTICE_ONLY</b></td><td align=center>-17</td><td>Pop-up (Forced full-banner notice)</td></tr>
     * <tr><td><b>MERCURY_SHOW_EVENT_LEGACY</b></td><td align=center>-9</td><td>Pop-up (Full-banner image)<br/>Using previous image loader</td></tr>
     * <tr><td><b>MERCURY_SHOW_EVENT</b></td><td align=center>-11</td><td>Pop-up (Full-banner image)<br/>Determines which image loader to use from imageloader initialization timing</td></tr>
     * <tr>
     * <td><b>MERCURY_SHOW_CUSTOM_BOARD_BASE</b></td><td align=center>100000</td><td rowspan=2>Custom(Notice)<br/>
     * <b>MERCURY_SHOW_CUSTOM_[/CAMPAIGN_TYPE/]_BASE</b> += [/CAMPAIGN_INDEX/]<br/>
     * </td></tr>
     * <tr><td><b>MERCURY_SHOW_CUSTOM_VIEW_BASE</b></td><td align=center>300000</td></tr>
     * <tr><td><b>MERCURY_SHOW_CUSTOM_BOARD_MAX</b></td><td align=center>300000</td>
     * <td rowspan=2>Max value for the index of each Constant</td></tr>
     * <tr><td><b>MERCURY_SHOW_CUSTOM_VIEW_MAX</b></td><td align=center>500000</td></tr>
     * </table><br/>
     * @param a_mCB CallBack class implemented with Mercury.MercuryCB
     */ 
    public void setCallBack( Mercury.MercuryCB a_mCB) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[setCallBack]");
        // Replaces any earlier callback. Passing null makes events fall through to the native
        // handle if one is set, or be dropped if none is.
        this.mCB = a_mCB;
    }
    
    /**
     * Stores the handle used when no Java callback is set; 0 disables native delivery.
     */
    public void setNativeCallBack(long callback) {
    	mNativeCB = callback;
    }
    
    /**
     * Receives open, close, go-back, review, moregames and badge codes as one int; data results go
     * through MercuryCBWithData instead.
     */
    public interface MercuryCB {
        void mercuryCallBack(int callbackType);
    }
    
 
    /**
     * @brief Shows the Mercury content for the given request type (MERCURY_SHOW_*).
     * @note If a_contentInfo is a JSON object with an "mq_redirect" key,
     * @n     its value is used as the content key. a_contentInfo is passed on as additional info.
     * @param a_requestType Value of <b>MERCURY_SHOW_[POINT]</b>
     */
    public void mercuryShowEx( String a_campaignType, int a_requestType, String a_contentInfo ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx]");
        // The campaign type is not used. The last argument is true whenever the static mode is not
        // 1 and false when it is 1, taken from whatever setBannerOnGameWindow last stored on any
        // instance.
        internalMercuryShowEx(a_requestType, a_contentInfo, showBannerOnGameWindow != 1);
    }

    public void mercuryShowExOnGameWindow( String a_campaignType, int a_requestType, String a_contentInfo ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowExOnGameWindow]");
        // Passes false for bannerOnGameWindow regardless of the static mode.
        internalMercuryShowEx(a_requestType, a_contentInfo, false);
    }

    private void internalMercuryShowEx( int a_requestType, String a_contentInfo, boolean bannerOnGameWindow) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[internalMercuryShowEx]");
        // May be null for an unknown code. The null is carried on, additional info is still
        // stored, and showMercuryContent then rejects the request without firing a callback.
        PromotionType pType = getPromotionType(a_requestType);

        // An empty or null string skips parsing and leaves the promotion service's additional info
        // as it was.
        if(!TextUtils.isEmpty(a_contentInfo))
        {
            JSONObject additionalInfo = null;
        	
            try{
                // A string that is not a JSON object only logs a warning. additionalInfo stays
                // null, so no redirect key is read, but the raw string is still stored below.
                additionalInfo = new JSONObject(a_contentInfo);
            }
            catch(Exception e){
                LoggerImpl.INSTANCE.w(LOG_TAG, "[mercuryShowEx] toJson with additionalInfo exception : " + e.toString());
            }

            try{
                // The mq_redirect value overrides the content key: {"mq_redirect":"abc"} gives
                // "abc", {"mq_redirect":42} gives "42", and any other type, such as a double or
                // nested object, keeps the key from getPromotionType.
                if(pType != null && additionalInfo != null && additionalInfo.has("mq_redirect"))
                {
                    Object contentKey = additionalInfo.get("mq_redirect");
                    if(contentKey != null && contentKey instanceof String)
                    {
                        pType.contentKey = (String)contentKey;
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] set mq_redirect(input String) contentKey : " + pType.contentKey);
                    }
                    else if(contentKey != null && contentKey instanceof Integer)
                    {
                        pType.contentKey = String.valueOf(contentKey);
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] set mq_redirect(input int) contentKey : " + pType.contentKey);
                    }
                    else
                    {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] mq_redirect value : invalid type");
                    }
                }
            }
            catch(Exception e){
                LoggerImpl.INSTANCE.w(LOG_TAG, "[mercuryShowEx] get contentKey from additionalInfo(mq_redirect) exception : " + e.toString());
                // Clearing the key on failure means a NEWS or NOTICE request falls back to
                // showPromotion instead of the direct path.
                pType.contentKey = "";
            }
            
            LoggerImpl.INSTANCE.iL(LOG_TAG, "[mercuryShowEx] set additionalInfo : " + a_contentInfo);
    	    // The whole raw string is handed on, not just the redirect value, and this happens
    	    // before showMercuryContent runs.
    	    PromotionImpl.INSTANCE.setAdditionalInfo(a_contentInfo);
        }

        showMercuryContent(pType, bannerOnGameWindow);
    }

    /**
     * @brief - 0 : 팝업, 1: 게임화면위에 배너
     * @param isOn : 0 or 1
     */
    public int setBannerOnGameWindow( int isOn ) {
        // Any value other than 1, such as 2 or -1, stores 0; the stored value is returned so the
        // caller can see the effective mode.
        if( isOn == 1 )
        {
        	showBannerOnGameWindow = isOn;
        }
        else
        {
        	showBannerOnGameWindow = 0;
        }
        LoggerImpl.INSTANCE.i(LOG_TAG, "[setBannerOnGameWindow] isOn : "+ showBannerOnGameWindow);
        return showBannerOnGameWindow;
    }

    /** Whether the cross-promotion banner shows over the game window: 1 or 0. */
    public void setCrossPromotionBannerShowing( int isShowing ) {
        // Any value other than 1 turns the setting off; the getter maps the stored boolean back to
        // 1 or 0.
        ConfigurationImpl.INSTANCE.setCrossPromotionBannerShowing(isShowing == 1);
    }

    public int getCrossPromotionBannerShowing() {
        return ConfigurationImpl.INSTANCE.getCrossPromotionBannerShowing() ? 1 : 0;
    }

    /**
     * Returns false for a null type or one with neither type set, and true once a request has been
     * handed to PromotionImpl. True does not mean content opened; the outcome arrives later
     * through the listeners.
     */
    private boolean showMercuryContent( PromotionType a_pType, boolean bannerOnGameWindow) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents]");
    	if (a_pType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] pType is null" );
    		return false;
    	}
        if(a_pType.pViewType == null && a_pType.pCustomType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] pViewType and pCustomType are null" );
        	return false;
        }
        
        if (a_pType.pViewType != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] show pViewType" );
            // For NEWS or NOTICE, getPromotionType leaves the key empty, so this direct path is
            // taken only when mq_redirect supplied a key. The content is then shown as a DIRECT
            // custom type with that key.
            if (!TextUtils.isEmpty(a_pType.contentKey) && ( a_pType.pViewType == PromotionViewType.NEWS || a_pType.pViewType == PromotionViewType.NOTICE)) { // NEWS or NOTICE with a content key: show that content directly
                PromotionImpl.INSTANCE.showCustomContents(PromotionCustomType.DIRECT, a_pType.contentKey, bannerOnGameWindow,
                        new PromotionViewListener() {
                    @Override
                    public void onPromotionView(ResultAPI result, PromotionViewResultType eventType) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] showCustomContents(Direct) onPromotionView" );
                        // In this branch pViewType is NEWS or NOTICE, so events are reported with
                        // view-type codes, e.g. NOTICE OPENED becomes MERCURY_NOTICE_ONLY_OPENED.
                        if ( a_pType.pViewType == PromotionViewType.NEWS || a_pType.pViewType == PromotionViewType.NOTICE) {   // 게시판 형태
                            sendCallbackWithViewType(a_pType.pViewType, eventType);
                        } else {    // View 형태 커스텀
                            sendCallbackWithCustomType(a_pType.pCustomType, eventType);
                        }
                    }
                });
            } else {
                // Used for both banner types and for NEWS or NOTICE without a key. Only the forced
                // flag and a null third argument are passed, so the game-window mode has no effect
                // on this path.
                PromotionImpl.INSTANCE.showPromotion(a_pType.pViewType, a_pType.isForced, null,
                        new PromotionViewListener() {
                    @Override
                    public void onPromotionView(ResultAPI result, PromotionViewResultType eventType) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents showPromotion onPromotionView" );
                        sendCallbackWithViewType(a_pType.pViewType, eventType);
                    }
                });
            }
        } else if (a_pType.pCustomType != null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] show pCustomType" );
            // The key here is the show code as a string, for example "100012", unless mq_redirect
            // replaced it. Events are mapped by custom type.
            PromotionImpl.INSTANCE.showCustomContents(a_pType.pCustomType, a_pType.contentKey, bannerOnGameWindow,
                    new PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI result, PromotionViewResultType eventType) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] showCustomContents onPromotionView" );
                    sendCallbackWithCustomType(a_pType.pCustomType, eventType);
                }
            });
        }

        return true;
    }

    /**
     * OPENED, CLOSED and GOBACK are mapped by view type. NEWS and NOTICE have their own go-back
     * codes (19 and 20), while banners report 2 for go-back. Playback and exit events, and any
     * view type not listed, are only logged.
     */
    private void sendCallbackWithViewType(PromotionViewType a_viewType, PromotionViewResultType a_eventType) {
    	// With neither callback set the event is dropped, not stored for later delivery.
    	if (mCB == null && mNativeCB == 0L) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] mCB is null" );
            return;
        }

        if( a_eventType != null ) {
            if( a_eventType == PromotionViewResultType.OPENED ) {
                if( a_viewType == PromotionViewType.BANNERLEGACY || a_viewType == PromotionViewType.BANNER) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-BANNER(or BANNERLAGACY)" );
                    operateMercuryCallBack(MERCURY_FULL_BANNER_OPENED);    
                } else if ( a_viewType == PromotionViewType.NEWS ) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-NEWS" );
                    operateMercuryCallBack(MERCURY_MAIN_PAGE_OPENED);
                } else if ( a_viewType == PromotionViewType.NOTICE ) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-NOTICE" );
                    operateMercuryCallBack(MERCURY_NOTICE_ONLY_OPENED);
                }
            } else if( a_eventType == PromotionViewResultType.CLOSED ) {
            	if(a_viewType == PromotionViewType.BANNERLEGACY || a_viewType == PromotionViewType.BANNER) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-BANNER(or BANNERLAGACY)" );
                    operateMercuryCallBack(MERCURY_FULL_BANNER_CLOSED);
                } else if ( a_viewType == PromotionViewType.NEWS ) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-NEWS" );
                    operateMercuryCallBack(MERCURY_MAIN_PAGE_CLOSED);
                } else if ( a_viewType == PromotionViewType.NOTICE ) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-NOTICE" );
                    operateMercuryCallBack(MERCURY_NOTICE_ONLY_CLOSED);
                }
            } else if( a_eventType == PromotionViewResultType.GOBACK ) {
            	if(a_viewType == PromotionViewType.BANNERLEGACY || a_viewType == PromotionViewType.BANNER) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-BANNER(or BANNERLAGACY)" );
                    operateMercuryCallBack(MERCURY_FULL_BANNER_CLOSED);  
                } else if ( a_viewType == PromotionViewType.NEWS ) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-NEWS" );
                    operateMercuryCallBack(MERCURY_MAIN_PAGE_GOBACK);
                } else if ( a_viewType == PromotionViewType.NOTICE ) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-NOTICE" );
                    operateMercuryCallBack(MERCURY_NOTICE_ONLY_GOBACK);
                }
            } else if( a_eventType == PromotionViewResultType.START_PLAYBACK ) {
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case START_PLAYBACK" );
            } else if( a_eventType == PromotionViewResultType.FINISH_PLAYBACK ) {
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case FINISH_PLAYBACK" );
            } else if( a_eventType == PromotionViewResultType.NEED_TO_EXIT ) {
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case NEED_TO_EXIT" );
            } else {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] invalid eventType" );
            }
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] promotionEventType is null" );
        }
    }
    
    /**
     * Exactly one target receives each code: the Java callback when set, otherwise the native
     * handle when non-zero, otherwise nothing.
     */
    private void operateMercuryCallBack(int a_eventType) {
    	if (mCB != null) mCB.mercuryCallBack(a_eventType);
    	else if (mNativeCB != 0L) nativeMercuryCallBack(a_eventType);
    }
    
    /**
     * Uses a separate pair of fields that each data request overwrites, so only the most recent
     * requester receives results. Requests still in flight report to whoever registered last.
     */
    private void operateMercuryCallBackWithData(int a_eventType, String a_data) {
    	if (mCBWithData != null) mCBWithData.mercuryCallBackWithData(a_eventType, a_data);
    	else if (mNativeCBWithData != 0L) nativeMercuryCallBackWithData(a_eventType, a_data);
    }

    /**
     * BOARD opens and closes as 7 and 8, the same values as MERCURY_CUSTOM_OPENED and _CLOSED, and
     * VIEW as 9 and 10; go-back gives 21 or 22. START_PLAYBACK and FINISH_PLAYBACK reach the
     * invalid-event log here.
     */
    private void sendCallbackWithCustomType(PromotionCustomType a_customType, PromotionViewResultType a_eventType) {
    	// Same drop rule as the view-type mapping: with no Java or native callback the event is
    	// discarded.
    	if (mCB == null && mNativeCB == 0L) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] mCB and mNativeCB are null" );
            return;
        }
        if( a_eventType != null ) {
            if( a_eventType == PromotionViewResultType.OPENED ) {
                if( a_customType == PromotionCustomType.BOARD ) {
                    operateMercuryCallBack(MERCURY_CUSTOM_BOARD_OPENED);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case OPENED-BOARD" );
                } else if ( a_customType == PromotionCustomType.VIEW ) {
                    operateMercuryCallBack(MERCURY_CUSTOM_VIEW_OPENED);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case OPENED-VIEW" );
                }
            } else if( a_eventType == PromotionViewResultType.CLOSED ) {
                if( a_customType == PromotionCustomType.BOARD ) {
                    operateMercuryCallBack(MERCURY_CUSTOM_BOARD_CLOSED);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case CLOSED-BOARD" );
                } else if ( a_customType == PromotionCustomType.VIEW ) {
                    operateMercuryCallBack(MERCURY_CUSTOM_VIEW_CLOSED);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case CLOSED-VIEW" );
                }
            } else if( a_eventType == PromotionViewResultType.GOBACK ) {
                if( a_customType == PromotionCustomType.BOARD ) {
                    operateMercuryCallBack(MERCURY_CUSTOM_BOARD_GOBACK);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case GOBACK-BOARD" );
                } else if ( a_customType == PromotionCustomType.VIEW ) {
                    operateMercuryCallBack(MERCURY_CUSTOM_VIEW_GOBACK);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case GOBACK-VIEW" );
                }
            } else if( a_eventType == PromotionViewResultType.NEED_TO_EXIT ) {
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case NEED_TO_EXIT" );
            } else {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] invalid eventType" );
            }
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] promotionEventType is null" );
        }
    }
    
    

    public int mercuryNativeGetCustomViewInfo( String a_campaignType, int a_requestType, long mNativeCBWithData ) {
        // Stores the native handle and then passes a null Java callback, so
        // operateMercuryCallBackWithData falls through to nativeMercuryCallBackWithData. Unlike
        // the UA and banner native variants, the result is not queued on viewEx.
        this.mNativeCBWithData = mNativeCBWithData;
        return mercuryGetCustomViewInfo(a_campaignType, a_requestType, null);
    }

    /**
     * @brief Alram information requests associated with Mercury contents providers
     *        Callback to be determined with Callback API's parameter <b>JSONObject</b>.
     *         TYPE of callback::TYPE_MERCURY_CALLBACK_WITH_DATA<br/><br/>
     * @param mCBWithData Class implemented with Mercury.MercuryCBWithData.
     * @param a_requestType (Value of <b>MERCURY_SHOW_[POINT]</b>)
     * @see Mercury.setCallBack
     * @return MERCURY_SUCCESS
     */
    public int mercuryGetCustomViewInfo( String a_campaignType, int a_requestType, MercuryCBWithData mCBWithData ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryGetCustomViewInfo]" );
        this.mCBWithData = mCBWithData;
        // Returns success even for an unknown code. getMercuryContentInfo then returns false and
        // no data callback is ever fired.
        getMercuryContentInfo(getPromotionType(a_requestType), a_requestType);
        return MERCURY_SUCCESS;
    }
    
    /**
     * Returns false without any callback for a null or empty type; otherwise the request is sent
     * and the result arrives asynchronously as a status and a JSON string.
     */
    private boolean getMercuryContentInfo(PromotionType a_pType, int a_requestType) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo]");
    	if (a_pType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] pType is null" );
    		return false;
    	}
        if(a_pType.pViewType == null && a_pType.pCustomType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] pViewType and pCustomType are null" );
            return false;
        }
             
        if (a_pType.pViewType != null) {
            // The raw request code, the view type and the forced flag go to the service; the JSON
            // reply is turned into a string for the data callback.
            PromotionImpl.INSTANCE.getViewInfoWithViewTypeForMercury(a_requestType, a_pType.pViewType, a_pType.isForced, new PromotionViewInfoWithJSONListener() {
                @Override
                public void onReceiveInfo(ResultAPI result, JSONObject infoResult) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule" );
                    if(result.getCode() == ResultAPI.Code.Success)
                    {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule, success" );    
                        // The first argument is a status (0 or -1), not the request code; a
                        // success without info sends an empty string.
                        operateMercuryCallBackWithData(MERCURY_SUCCESS, (infoResult != null) ? infoResult.toString() : "");
                    }
                    else
                    {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule fail" );
                        operateMercuryCallBackWithData(MERCURY_FAILED, "");
                    }    
                }
            });
        }
        else if(a_pType.pCustomType != null)
        {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo" );
            // The key is the custom code string, for example "300005", or an mq_redirect value
            // left from an earlier show is not involved, because getPromotionType builds a fresh
            // object here.
            PromotionImpl.INSTANCE.getViewInfoWithCustomTypeForMercury(a_requestType, a_pType.pCustomType, String.valueOf(a_pType.contentKey), new PromotionViewInfoWithJSONListener() {
                @Override
                public void onReceiveInfo(ResultAPI result, JSONObject infoResult) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo" );
                    if(result.getCode() == ResultAPI.Code.Success)
                    {   
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo success" );
                        operateMercuryCallBackWithData(MERCURY_SUCCESS, (infoResult != null) ? infoResult.toString() : "");
                    }
                    else
                    {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo fail" );
                        operateMercuryCallBackWithData(MERCURY_FAILED, "");
                    }
                }
            });
        }
        return true;
    }

        
    /**
     * Overwritten by mercuryGetCustomViewInfo, mercuryRequestUAInfo and getBannerInfo, including
     * when mercuryGetCustomViewInfo is called with null.
     */
    private MercuryCBWithData mCBWithData = null;
    /**
     * Only consulted when mCBWithData is null, which is the case after
     * mercuryNativeGetCustomViewInfo.
     */
    private long mNativeCBWithData = 0;
    
    public interface MercuryCBWithData {
        void mercuryCallBackWithData(int requestType, String contentInfo);
    }

    /**
     * @brief Requests UA information; the result is delivered to the native callback on the view's queue.
     * @n This callback is notified as JSONObject, <br/>
     * If you have an <b>"uainfo"</b> key<br/>
     * include four subkeys as follows `&#123;
     * @n result_code : 
     * @n result_message :
     * @n invite_message : 
     * @n invite_link :
     * @n `&#125;`<br/><br/>
     * @param mercuryNativeCBWithData native callback handle
     * @see Mercury.setCallBack
     * @return MERCURY_SUCCESS
     */
    public int mercuryNativeRequestUAInfo( String a_campaignType, String a_contentInfo, final long mercuryNativeCBWithData ) {
    	// Wraps the native handle in a Java callback. Because that makes mCBWithData non-null,
    	// this handle, not any stored mNativeCBWithData, receives the UA result.
    	mercuryRequestUAInfo( a_campaignType, a_contentInfo, new MercuryCBWithData() { 
	        @Override
	        public void mercuryCallBackWithData(int reqType, String data) { 
	        	Runnable call = new Runnable() { 
	        		@Override
	                public void run() { 
	        			jniRequestUAInfoNotifier(mercuryNativeCBWithData, reqType, data); 
	        		}	
	        	};	
	        	// Hands the JNI call to the wrapper's event queue; viewEx is set only by the
	        	// two-argument constructor.
	        	viewEx.queueEvent(call); 
	        }	
	    }); 
        return MERCURY_SUCCESS;
    }
    
    /**
     * Splits the input: {"uatoken":"t1","ch":"a"} sends {"uatoken":"t1"} as the UA input and
     * stores {"ch":"a"} as additional info. {"uatoken":"t1"} alone stores an empty additional
     * info. If parsing throws, the UA input stays "" and additional info is left unchanged.
     */
    public int mercuryRequestUAInfo( String a_campaignType, String a_contentInfo, Mercury.MercuryCBWithData mCBWithData ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo]" );
        this.mCBWithData = mCBWithData;
        
        String uaInput = "";
        try {
            JSONObject jobjUaInfo = new JSONObject(a_contentInfo);
            
            if (jobjUaInfo.has("uatoken"))
            {
                JSONObject jobjUaToken = new JSONObject();
                jobjUaToken.put("uatoken", jobjUaInfo.optString("uatoken"));
                uaInput = jobjUaToken.toString();
                // Removing the token keeps it out of the additional info string built next.
                jobjUaInfo.remove("uatoken"); 
            }
             
            if(jobjUaInfo.length() > 0)
            {
                String additionalInfo = jobjUaInfo.toString();
                PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
            }
            else {
                PromotionImpl.INSTANCE.setAdditionalInfo("");
            }
        }
        catch (Exception e) {
            LoggerImpl.INSTANCE.e("[mercuryRequestUAInfo] exception : " + e);
        }

        // The request is sent even when parsing failed, in which case the UA input is the empty
        // string.
        PromotionImpl.INSTANCE.getAppInvitationData(uaInput, new AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(ResultAPI result, AppInvitationData appInvitationData) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAinfo] result : " + result.toString());
                if (appInvitationData != null) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo] appInvitationData : " + appInvitationData.toString());
                }

                // A non-success result or null invitation data both report MERCURY_FAILED with an
                // empty string.
                if (result.getCode() == ResultAPI.Code.Success && appInvitationData != null) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo] success");

                    // Produces
                    // {"uainfo":{"result_code":"0","result_message":"success","invite_message":...,"invite_link":...}}.
                    // result_code is the string "0", and a missing message or link becomes "".
                    JSONObject jobjPromotionUaResult = new JSONObject();
                    JSONObject jobjUaInfo = new JSONObject();
                    try {
                        String resscode = "0";
                        jobjUaInfo.put("result_code", resscode);                        // result_code
                        String message = "success";
                        jobjUaInfo.put("result_message", message);                      // result_message
                        String title = (TextUtils.isEmpty(appInvitationData.getInviteMessage())) ? "" : appInvitationData.getInviteMessage();
                        jobjUaInfo.put("invite_message", title);                        // invite_message
                        String urlLink = (!TextUtils.isEmpty(appInvitationData.getInviteCommonLink())) ? appInvitationData.getInviteCommonLink() : "";
                        jobjUaInfo.put("invite_link", urlLink);                         // invite_link
                        jobjPromotionUaResult.put("uainfo", jobjUaInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    operateMercuryCallBackWithData(MERCURY_SUCCESS, jobjPromotionUaResult.toString());
                } else {
                    operateMercuryCallBackWithData(MERCURY_FAILED, "");
                }
            }
        });
        return MERCURY_SUCCESS;
    }

    /**
     * @brief Set UA Link Share
     * @param urlLink Set link for UA Link share. 
     * @see Mercury.setCallBack
     * @return MERCURY_SUCCESS
     */
    public int mercuryRequestUALinkShare( String urlLink, final String shareMessage ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUALinkShare]");
		// Runs on the UI thread of the most recent activity. The share result is ignored and
		// success is returned before the share has run.
		HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

		    public void run() {
		        // The message goes first and the link second, the reverse of this method's own
		        // parameter order.
		        PromotionImpl.INSTANCE.showUAShare(shareMessage, urlLink, true, new PromotionShareListener() {

		            @Override
		            public void onPromotionShare(ResultAPI result) {
		            }

		        });
		    }

		});
        return MERCURY_SUCCESS;
    }
    
    /**
     * @brief Requests banner info; the result is delivered to the native callback on the view's queue.
     * @note Callback to be determined with Callback API's parameter JSONObject.
     *         TYPE of callback::TYPE_MERCURY_CALLBACK_WITH_DATA<br/><br/>
     * @param a_campaignType campaign type
     * @param a_contentInfo banner type
     * @return MERCURY_SUCCESS
     */
    public int mercuryNativeGetBannerInfo( String a_campaignType, String a_contentInfo, final long mercuryNativeCBWithData ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryNativeGetBannerInfo] campaignType : " + a_campaignType + ", bannerType : " + a_contentInfo);
        // Same pattern as the UA request: the wrapper callback queues the JNI banner notifier on
        // viewEx and takes precedence over any stored native data handle.
        getBannerInfo( a_campaignType, a_contentInfo, new MercuryCBWithData() {
	        @Override
	        public void mercuryCallBackWithData( int reqType, String data ) {
	        	Runnable call = new Runnable() {
	        		@Override
	                public void run() {
	        			jniRequestGetBannerInfoNotifier(mercuryNativeCBWithData, reqType, data);
	        		}
	        	};
	        	viewEx.queueEvent(call);
	        }
	    });
        return MERCURY_SUCCESS;
    }
    
    public int getBannerInfo( String a_campaignType, String a_contentInfo, Mercury.MercuryCBWithData mCBWithData ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo]");
        
        // Stored before the parameter check, so an invalid call still replaces the previous data
        // callback.
        this.mCBWithData = mCBWithData;
        
        // Both strings must be non-empty; otherwise the method returns MERCURY_INVALID_PARAM at
        // once.
        if(!TextUtils.isEmpty(a_campaignType) && !TextUtils.isEmpty(a_contentInfo))
        {
        	PromotionImpl.INSTANCE.getBannerInfoString(a_campaignType, a_contentInfo, new PromotionBannerInfoListener() {
	
	            @Override
	            public void onReceiveInfo(ResultAPI result, ArrayList<PromotionBanner> bannerArray) {
	                if(result.getCode() == ResultAPI.Code.Success) {
	                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo] success");
	                    JSONObject json = new JSONObject();
	                    // Two banners give {"bannerinfo":[b1,b2]}, built from each banner's origin
	                    // JSON object. A null or empty list sends "{}" with success, and a JSON
	                    // failure sends "" with success.
	                    if (bannerArray != null && bannerArray.size() > 0) {
	                        try {
	                            JSONArray arrayBannerInfo = new JSONArray();
	                            for(int i=0; i < bannerArray.size(); i++) {
	                                arrayBannerInfo.put(bannerArray.get(i).getOriginBannerJsonObj());
	                            }
	                            json.put("bannerinfo", arrayBannerInfo);
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                            json = null;
	                        }
	                    }
	                    operateMercuryCallBackWithData(MERCURY_SUCCESS, (json != null) ? json.toString() : "");
	                } else {
	                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo] fail");
	                	operateMercuryCallBackWithData(MERCURY_FAILED, "");
	
	                }
	            }
	
	        });
        }
		else
		{
            return MERCURY_INVALID_PARAM;
		}
        return MERCURY_SUCCESS;
    }
   
    /**
     * @brief Shows the review popup.
     * @note Callback to be determined with Callback API parameter TYPE value <br/><br/>
     * @see Mercury.setCallBack
     * @return MERCURY_SUCCESS
     */
    public int showReviewPopup( String a_campaignType, String eventName, String a_contentInfo  ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showReviewPopup]");
        // The three arguments are not passed on. OPENED gives MERCURY_REVIEW_OPENED and CLOSED
        // gives MERCURY_REVIEW_CLOSED; other events send nothing.
        PromotionImpl.INSTANCE.showReview(new PromotionViewListener() {

            @Override
            public void onPromotionView(ResultAPI result, PromotionViewResultType eventType) {
                if(eventType == PromotionViewResultType.CLOSED) {
                    operateMercuryCallBack(MERCURY_REVIEW_CLOSED);
                } else if(eventType == PromotionViewResultType.OPENED) {
                    operateMercuryCallBack(MERCURY_REVIEW_OPENED);  
                }
            }

        });
        return MERCURY_SUCCESS;
    }
    
    public int showNativeReviewPopup( String a_campaignType, String eventName, String a_contentInfo  ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showNativeReviewPopup]");
        // No listener is given, so no review callback code is sent on this path.
        PromotionImpl.INSTANCE.showNativeReview();
        return MERCURY_SUCCESS;
    }
    
    public int showMoregamesPopup( String a_campaignType, String eventName, String a_contentInfo  ) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showMoregamesPopup]");
        // CLOSED gives 14, OPENED 13, and NEED_TO_EXIT gives 15 so the game can terminate; other
        // events send nothing.
        PromotionImpl.INSTANCE.showExit(new PromotionViewListener() {

            @Override
            public void onPromotionView(ResultAPI result, PromotionViewResultType eventType) {
                if(eventType == PromotionViewResultType.CLOSED) {
                    operateMercuryCallBack(MERCURY_MOREGAMES_CLOSED);
                } else if (eventType == PromotionViewResultType.OPENED) {
                    operateMercuryCallBack(MERCURY_MOREGAMES_OPENED);
                } else if (eventType == PromotionViewResultType.NEED_TO_EXIT) {
                    operateMercuryCallBack(MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION);	
                }
            }
        });
        return MERCURY_SUCCESS;
    }
    
    /**
     * @brief Return module version information.
     * @return module version information.
     */
    public String getVersion() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getVersion]");
        // Read from ConfigurationImpl on each call rather than held in this class.
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }
    
    /**
     * @brief Get each Section's badge
     * @param mercuryBadgeForWhat Set this value to display badge.
     *         MERCURY_BADGE_FOR_[Area name]<br/><br/>       
     *         MERCURY_BADGE_FOR_ALL : All badge's information (excluding custom type)<br/>
     *         MERCURY_BADGE_FOR_NOTICE_ONLY : Full-banner Pop-up<br/>
     *         MERCURY_BADGE_FOR_MAIN_PAGE : Content Board<br/>
     *         MERCURY_BADGE_FOR_CUSTOM_VIEW_BASE + ID : Custom view<br/><br/>
     * @note The result is reported through the callback; MERCURY_BADGE_FOR_NONE if there is no new badge.
     */
    public void mercuryGetBadge( int mercuryBadgeForWhat )
    {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryGetBadge]");
        // Fetches the full badge list on every call and filters it here. The answer is one or more
        // codes through mercuryCallBack, never a return value.
        PromotionImpl.INSTANCE.getBadgeInfo(new PromotionBadgeInfoListener() {

            @Override
            public void onReceiveInfo(ResultAPI result,	ArrayList<PromotionBadge> bannerList) {
                String target = "";
                
            	// Maps the request to a target name: 300005 gives "customview" (the range includes
            	// 500000), -21 gives "news", -22 "notice", 0 "all". A board code such as 100012
            	// matches nothing and is answered with MERCURY_BADGE_FOR_NONE.
            	if	   ( (mercuryBadgeForWhat >= MERCURY_SHOW_CUSTOM_VIEW_BASE) && (mercuryBadgeForWhat <= MERCURY_BADGE_FOR_CUSTOM_VIEW_MAX) )	target = "customview";
                else if( mercuryBadgeForWhat == MERCURY_BADGE_FOR_FULL_BANNER )	target = "fullbanner";
                else if( mercuryBadgeForWhat == MERCURY_BADGE_FOR_MAIN_PAGE ) 	target = "news";
                else if( mercuryBadgeForWhat == MERCURY_BADGE_FOR_NOTICE_ONLY )	target = "notice";
                else if( mercuryBadgeForWhat == MERCURY_BADGE_FOR_ALL )	target = "all";
                
            	// An unrecognised target and the full-banner target are both answered with
            	// MERCURY_BADGE_FOR_NONE, even before checking whether the request succeeded.
            	if(TextUtils.isEmpty(target)) {
                	// 잘못된 파라미터
                	operateMercuryCallBack(MERCURY_BADGE_FOR_NONE);
            	} else if(target.equals("fullbanner")) {
                	//배지 미지원.
            		operateMercuryCallBack(MERCURY_BADGE_FOR_NONE);
            	} else {
                    // A failed result, a null list or an empty list skips to the single
                    // MERCURY_BADGE_FOR_NONE at the end.
                    if(result.isSuccess() && bannerList!=null && bannerList.size()>0) {
                        // Each "new" entry fires its own code, so a new news badge and a new
                        // notice badge give -21 then -22. Nothing is sent after the loop, not even
                        // MERCURY_BADGE_FOR_NONE when no entry matched.
                        if(target.equals("all")) { // MERCURY_BADGE_FOR_ALL인 경우 커스텀을 제외한 나머지를 체크한다.
                            for(int i=0; i<bannerList.size(); i++) {
                                if(bannerList.get(i).getBadgeType().equals("new")) {
                                    if(bannerList.get(i).getTarget().getValue().equals("news")) operateMercuryCallBack(MERCURY_BADGE_FOR_MAIN_PAGE);
                                    else if(bannerList.get(i).getTarget().getValue().equals("notice")) operateMercuryCallBack(MERCURY_BADGE_FOR_NOTICE_ONLY);
                                    else if(bannerList.get(i).getTarget().getValue().equals("customview")) {
                                        // A customview entry fires only when its contents key
                                        // equals the requested value as a string. A key that is
                                        // not a number is skipped silently.
                                        if(bannerList.get(i).getContentsKey().equals(String.valueOf(mercuryBadgeForWhat))) {
                                            try {
                                                operateMercuryCallBack(Integer.parseInt(bannerList.get(i).getContentsKey()));
                                            }
                                            catch(Exception e) {}
                                        }
                                    }
                                }
                            }
                            return;
                        }
                        else {
                        	// Fires the requested code once, for the first entry whose target
                        	// matches and whose type is "new", then returns. For customview the
                        	// contents key must also match, e.g. request 300005 needs key
                        	// "300005".
                        	for(int i=0; i<bannerList.size(); i++) {
                                if(bannerList.get(i).getTarget().getValue().equals(target) && bannerList.get(i).getBadgeType().equals("new")) {
                                    if(!target.equals("customview")) { // badge for 'news' or 'notice'
                                        operateMercuryCallBack(mercuryBadgeForWhat);
                                        return;
                                    }
                                    else if(bannerList.get(i).getContentsKey().equals(String.valueOf(mercuryBadgeForWhat))) { // badge for customview
                                        operateMercuryCallBack(mercuryBadgeForWhat);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Reached after a failure, an empty list, or a loop that found no matching new
                    // badge.
                    operateMercuryCallBack(MERCURY_BADGE_FOR_NONE);
            	}
            }
        });
    }
	
    ///////////////////////////////////////////////////////////////////////////////////// 
    private PromotionType getPromotionType(int a_type) {
        // A fresh object per call, so an mq_redirect key set on one request never carries into the
        // next.
        PromotionType pType = new PromotionType();
        switch(a_type) {
            case MERCURY_SHOW_EVENT_LEGACY:
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_EVENT_LEGACY");
                pType.pViewType = PromotionViewType.BANNERLEGACY; // 겜오버배너(레거시)
                pType.isForced = false;
                return pType;
                
            case MERCURY_SHOW_EVENT:
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_EVENT");
                // The choice depends on whether initImageLoader ran on any instance before this
                // request.
                if(getImageLoaderInitState()) {
                    pType.pViewType = PromotionViewType.BANNER;  // 겜오버배너(신규)
                } else {
                    pType.pViewType = PromotionViewType.BANNERLEGACY; // 겜오버배너(레거시)
                }
                pType.isForced = false;
                return pType;

            case MERCURY_SHOW_NOTICE_TOP:
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_TOP");
                pType.pViewType = PromotionViewType.NEWS;
                pType.isForced = false;
                return pType;
            case MERCURY_SHOW_NOTICE_BOTTOM:
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_BOTTOM");
                pType.pViewType = PromotionViewType.NEWS;
                pType.isForced = false;
                return pType;                	
            
            	
            case MERCURY_SHOW_FORCED_NOTICE_TOP:
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_TOP");
                pType.pViewType = PromotionViewType.NEWS;
                pType.isForced = true;
                return pType;
            case MERCURY_SHOW_FORCED_NOTICE_BOTTOM:
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_BOTTOM");
                pType.pViewType = PromotionViewType.NEWS;
                pType.isForced = true;
                return pType;                	

            	
            case MERCURY_SHOW_NOTICE_ONLY:
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_ONLY");
                pType.pViewType = PromotionViewType.NOTICE;
            	pType.isForced = false;
            	return pType;
               
            case MERCURY_SHOW_FORCED_NOTICE_ONLY:
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_ONLY");
                pType.pViewType = PromotionViewType.NOTICE;
            	pType.isForced = true;
            	return pType;
            
            default:
                // Boards take 100000 to 299999 and views 300000 to 499999, and the code itself
                // becomes the content key, e.g. 300005 gives VIEW with key "300005".
                if( a_type >= MERCURY_SHOW_CUSTOM_BOARD_BASE && a_type < MERCURY_SHOW_CUSTOM_VIEW_BASE) {
                	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case CUSTOM_BOARD");
                    pType.pCustomType = PromotionCustomType.BOARD;
                    pType.contentKey = String.valueOf(a_type);
                    return pType;
                } else if( a_type >= MERCURY_SHOW_CUSTOM_VIEW_BASE && a_type < MERCURY_SHOW_CUSTOM_VIEW_MAX) {
                	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case CUSTOM_VIEW");
                    pType.pCustomType = PromotionCustomType.VIEW;
                    pType.contentKey = String.valueOf(a_type);
                    return pType;
                }
                
            	// 에러
            	LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] Invalid Mercury ShowType");
            	// Any other code, such as -10 (MERCURY_GET_BADGE_LIST) or 0, returns null, which
            	// the show and info paths reject without a callback.
            	return null;
        }
    }

    /**
     * @}
     * End Doxygen Group 
     */
    
//------------------------------------------------------------------------------
//----  Native method
//------------------------------------------------------------------------------

    public native void nativeMercuryInitialize();
    /**
     * Receives the event code from operateMercuryCallBack when no Java callback is set and
     * mNativeCB is non-zero.
     */
    public native void nativeMercuryCallBack(long nativeCallback);
	/**
	 * Receives the status and JSON string from operateMercuryCallBackWithData when no Java data
	 * callback is set.
	 */
	public native void nativeMercuryCallBackWithData(int requestType, String contentInfo);
    /**
     * Called on viewEx's queue with the handle given to mercuryNativeRequestUAInfo, the status and
     * the UA JSON string.
     */
    private native void jniRequestUAInfoNotifier(long nativeCallback, int requestType, String contentInfo);
    /**
     * Called on viewEx's queue with the handle given to mercuryNativeGetBannerInfo, the status and
     * the banner JSON string.
     */
    private native void jniRequestGetBannerInfoNotifier(long nativeCallback, int requestType, String contentInfo);
}
