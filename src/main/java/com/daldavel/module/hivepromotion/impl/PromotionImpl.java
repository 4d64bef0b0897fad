/*
 * Fetches promotion data and shows it, all through one shared instance. Each public entry point
 * sends a request through PromotionNetwork with an HttpClient listener. The listener checks the
 * transport result, then the parsed result_code, and only then shows a dialog, opens
 * NewsV2Activity, stores a property or passes data to the caller's listener. initialize warms
 * caches by fetching the offerwall state, pre-downloading banner images and loading the
 * navigation, whose menus then trigger banner list requests. The showing flags and dialog fields
 * are shared between request callbacks and dialog listeners, which clear them when a dialog
 * closes.
 */
package com.daldavel.module.hivepromotion.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.daldavel.module.hivepromotion.base.HttpClient;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.UrlManager;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionBadgeManager;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionExitDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionReviewDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionView;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.view.util.PromotionUAShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvivo.ui.Resource;
import com.galvivo.ui.Util;
import com.galvivo.promotion.ui.news.BannerList;
import com.galvivo.promotion.ui.news.Navigation;
import com.galvivo.promotion.ui.news.NewsV2Activity;
import com.galvivo.v1.ConfigurationV1;
import com.galvivo.v1.base.Property;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton entry point for the promotion module. Request callbacks and dialog listeners created
 * in its methods read and write its fields, so its state spans several asynchronous steps.
 */
public class PromotionImpl {
    /**
     * Created eagerly when the class loads; the private constructor below keeps this the only
     * instance, so every caller shares the same dialogs and showing flags.
     */
    private static final PromotionImpl promotionImpl = new PromotionImpl();

    /**
     * Set to the dialog listener when showPromotion or showCustomContents shows a dialog, and
     * cleared by that listener's doClose; it is null whenever no such dialog is open.
     */
    public PromotionDialog.PromotionDialogListener mPromotionDialogListener = null;
    /**
     * Counterpart of mPromotionDialogListener for the offerwall dialog: assigned just before the
     * offerwall is shown and nulled in the offerwall listener's doClose.
     */
    public PromotionDialog.PromotionDialogListener mPromotionDialogOfferwallListener = null;

    /**
     * Dialog shared by showPromotion and showCustomContents, so only one of them can be on screen
     * at a time. It is null when closed. resizePromotionView, onResume, onWindowFocusChanged and
     * onActivityResult all read it.
     */
    private PromotionDialog mPromotionDialog = null;
    /**
     * Kept apart from mPromotionDialog so that an offerwall can be open while a regular promotion
     * dialog is also showing.
     */
    private PromotionDialog mPromotionDialogOfferwall = null;

    /**
     * Guard for mPromotionDialog. It is set true just before the dialog is built and reset by
     * doClose; while true, further show requests end with a "duplicated" toast instead of a second
     * dialog.
     */
    private boolean mShowing = false;
    /**
     * Guard for the offerwall dialog, set when it is shown and reset by the offerwall listener's
     * doClose.
     */
    private boolean mShowingOfferwall = false;
    /**
     * Guard for the review dialog; each of the review dialog's answer callbacks resets it.
     */
    private boolean mShowingReview = false;
    /**
     * Guard for the exit dialog; each of the exit dialog's button callbacks resets it.
     */
    private boolean mShowingExit = false;

    private PromotionImpl() {
    }

    /**
     * Returns the single eager instance; no lazy creation or locking is needed.
     */
    public static PromotionImpl getInstance() {
        return promotionImpl;
    }

    /**
     * Starts three requests at once: offerwall state, banner detail images and navigation. Their
     * responses come back in any order and none of them waits for another.
     */
    public void initialize() {
        HttpClient.HttpRequestListener listener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[apiInit] request failed : " + resultApi.toString());
                    return;
                }
                // check result for apiInit
                PromotionNetwork.ResponseInit init = new PromotionNetwork.ResponseInit(response.content);
                if (init.result_code != 200) {
                    Logger.w(Promotion.TAG, "[apiInit] response failed : " + init.toString());
                    return;
                }
                Logger.i(Promotion.TAG, "[apiInit] success : " + init.toString());
                // Only the first webview entry is read, and only when its type matches the
                // OFFERWALL value. The state is stored as text that getOfferwallState later maps:
                // "0" to DISABLED, "1" to ENABLED, anything else to UNKNOWN.
                if (!init.webview_infos.isEmpty() && init.webview_infos.get(0).type_webview.equals(Promotion.PromotionWebviewType.OFFERWALL.getValue())) {
                    // Properties are loaded on demand before any read or write, the same check
                    // used throughout this class.
                    if (Property.getInstance().isLoaded() == false) {
                        Property.getInstance().loadProperties(ConfigurationV1.getContext());
                    }
                    Property.getInstance().setValue("promotion.offerwall_state", Integer.toString(init.webview_infos.get(0).state));
                    Property.getInstance().writeProperties(ConfigurationV1.getContext());
                }
            }
        };
        // Null content key, OFFERWALL type and showAlways true; the response is used only to
        // refresh the stored offerwall state.
        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.OFFERWALL, true, listener);

        HttpClient.HttpRequestListener promotionBanner = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[apiInit] promotion banner detail request failed : " + resultApi.toString());
                    return;
                }
                // check result for apiInit
                PromotionNetwork.ResponseInit init = new PromotionNetwork.ResponseInit(response.content);
                if (init.result_code != 200) {
                    Logger.w(Promotion.TAG, "[apiInit] promotion banner detail response failed : " + init.toString());
                    return;
                }
                Logger.w(Promotion.TAG, "[apiInit] promotion banner detail success : " + init.toString());

                // DisplayImageOptions
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .build();

                // check and pre-load banner detail image
                int infoSize = init.webview_infos.size();
                // Records the detail image URLs already requested so the banner list loop below
                // skips them. For example, with detail URL "a.png" and list URLs "a.png" and
                // "b.png", the second loop requests only "b.png".
                ArrayList<String> loadedImageList = new ArrayList<String>();
                for (int i = 0; i < infoSize; i++) {
                    PromotionNetwork.ResponseInit.WebviewInfo webviewInfo = init.webview_infos.get(i);
                    // Entries with no banner_detail, or with an empty image URL, are skipped.
                    if ((webviewInfo.banner_detail != null) && !TextUtils.isEmpty(webviewInfo.banner_detail.image_Url)) {
                        preDownloadBannerImage(webviewInfo.banner_detail.image_Url, options);
                        loadedImageList.add(webviewInfo.banner_detail.image_Url);
                    }
                }

                // check and pre-load banner list image
                for (PromotionNetwork.ResponseInit.BannerImageInfo imageInfo : init.image_list) {
                    // A BannerImageInfo whose image_urls is null contributes nothing; empty URLs
                    // inside it are skipped as well.
                    if (imageInfo.image_urls != null) {
                        for (PromotionNetwork.ResponseInit.BannerImageInfo.BannerImage bannerImage : imageInfo.image_urls) {
                            if (!TextUtils.isEmpty(bannerImage.url) && !loadedImageList.contains(bannerImage.url)) {
                                preDownloadBannerImage(bannerImage.url, options);
                            }
                        }
                    }
                }
            }
        };
        // The same init call with BANNER_DETAIL type; its listener only warms the image cache and
        // stores nothing.
        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.BANNER_DETAIL, true, promotionBanner);

        // Sent right away rather than after the two init responses; the navigation flow is
        // independent of them.
        requestNavigation();
    }

    /**
     * Starts an asynchronous Universal Image Loader fetch with no target view, which only fills
     * the caches chosen by the options. Every listener callback only logs, and an empty URL is
     * ignored.
     */
    private void preDownloadBannerImage(String url, DisplayImageOptions option) {
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().loadImage(url,
                    option,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String url, View v) {
                            Logger.i(Promotion.TAG, "[apiInit] promotion banner detail image download started");
                        }

                        @Override
                        public void onLoadingFailed(String url, View v, FailReason fr) {
                            Logger.i(Promotion.TAG, "[apiInit] promotion banner detail image download failed");
                        }

                        @Override
                        public void onLoadingComplete(String url, View v, Bitmap loadedImage) {
                            Logger.i(Promotion.TAG, "[apiInit] promotion banner detail image download complete");
                        }

                        @Override
                        public void onLoadingCancelled(String url, View v) {
                            Logger.i(Promotion.TAG, "[apiInit] promotion banner detail image download cancelled");
                        }
                    });
        }
    }

    /**
     * Loads the news navigation. On success it stores the navigation where NewsV2Activity reads
     * it, pre-loads its icons, and then requests banner lists for the menus that host native
     * banners.
     */
    public void requestNavigation() {
        PromotionNetwork.getInstance().navigation(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                Logger.d(Promotion.TAG, "[requestNavigation response]\n" + response.toString());
                if (resultApi.isFailure()) {
                    Logger.w(Promotion.TAG, "[navigation] request failed : " + resultApi.toString());
                    return;
                }
                PromotionNetwork.NavigationResponse navigationResponse = new PromotionNetwork.NavigationResponse(response.content);
                // NavigationResponse applies its own failure test on top of the transport check; a
                // failed response leaves any navigation stored earlier in place.
                if (navigationResponse.isFailure()) {
                    Logger.w(Promotion.TAG, "[navigation] response failed \n" + navigationResponse.getErrorsMessage());
                    return;
                }
                // A response with no result object ends silently, without a log line.
                if (navigationResponse.resultObject == null) {
                    return;
                }
                try {
                    // Stored before the menu parse below. showPromotion refuses NEWS and NOTICE,
                    // with code -5, while this navigation is still null.
                    Navigation navigation = new Navigation(navigationResponse.resultObject);
                    NewsV2Activity.Companion.setNavigation(navigation);
                    preLoadImageNavigation(navigation);

                    // Menus are parsed a second time from the raw menu_list as
                    // PromotionNetwork.Menu, which carries the fields the banner list request
                    // needs; array items that are not objects are skipped.
                    ArrayList<PromotionNetwork.Menu> menuList = new ArrayList<>();
                    JSONArray menuListJSON = navigationResponse.resultObject.optJSONArray("menu_list");
                    if (menuListJSON != null) {
                        for (int i = 0; i < menuListJSON.length(); i++) {
                            JSONObject menuJSONObject = menuListJSON.optJSONObject(i);
                            if (menuJSONObject != null) {
                                menuList.add(new PromotionNetwork.Menu(menuJSONObject));
                            }
                        }
                    }

                    // Banner lists are fetched only after navigation succeeds, so the news
                    // screen's banner data depends on this callback.
                    requestBannerList(menuList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pre-loads the gift box icon and three icon variants of each menu into the disk cache. Menus
     * without an icon are skipped, and a null navigation does nothing.
     */
    private void preLoadImageNavigation(Navigation navigation) {
        if (navigation == null) return;

        DisplayImageOptions option = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        Resource.INSTANCE.loadImage(navigation.getGiftBoxIconUrl(), option);

        for (Navigation.Menu menu : navigation.getMenuList()) {
            if (menu.getIcon() == null) continue;
            Resource.INSTANCE.loadImage(menu.getIcon().getOffDark(), option);
            Resource.INSTANCE.loadImage(menu.getIcon().getOffLight(), option);
            Resource.INSTANCE.loadImage(menu.getIcon().getOnLightDark(), option);
        }
    }

    /**
     * Sends one banner list request for each menu whose contents area is "native" and whose accept
     * value is "banner". Each successful response is stored in NewsV2Activity's banner map under
     * that menu's id.
     */
    private void requestBannerList(ArrayList<PromotionNetwork.Menu> menuList) {

        if (menuList == null) {
            Logger.d(Promotion.TAG, "[requestBannerList] menuList is null");
            return;
        } else if (menuList.isEmpty()) {
            Logger.d(Promotion.TAG, "[requestBannerList] menuList is empty");
            return;
        }

        for (PromotionNetwork.Menu menu : menuList) {
            // Menus with no contents cannot match the native banner test and are passed over.
            if (menu.contents == null) continue;
            if (TextUtils.equals(menu.contents.area, "native")
                    && TextUtils.equals(menu.contents.accept, "banner")) {
                Logger.d(Promotion.TAG, "[requestBannerList] Request bannerList menu data : "
                        + menu.toString());
                PromotionNetwork.getInstance().bannerList(menu.promotionType, menu.bannerType,
                        new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI resultApi,
                                                      HttpClient.HttpClientResponse response) {
                                if (resultApi.isFailure()) {
                                    Logger.w(Promotion.TAG, "[requestBannerList] request failed : "
                                            + resultApi.toString());
                                    return;
                                }
                                PromotionNetwork.BannerListResponse bannerListResponse
                                        = new PromotionNetwork.BannerListResponse(response.content);
                                if (bannerListResponse.isFailure()) {
                                    Logger.w(Promotion.TAG, "[requestBannerList] response failed : "
                                            + resultApi.toString());
                                    return;
                                }
                                BannerList bannerList = new BannerList(bannerListResponse.jsonObject);
                                // Keyed by menu id, so a later response for the same menu replaces
                                // the earlier list.
                                NewsV2Activity.Companion.getBannerLists().put(menu.id, bannerList);
                                // Image pre-loading starts only after the list is stored, so the
                                // activity can show the list even while downloads are still
                                // running.
                                preLoadImageBannerList(bannerList);
                            }
                        });
            }
        }
    }

    /**
     * Clears the shared download map, then loads each banner image. A pid is added only when its
     * image completes, so failed or cancelled loads leave no entry, and entries arrive
     * asynchronously after this method returns.
     */
    private void preLoadImageBannerList(@NonNull BannerList bannerList) {
        DisplayImageOptions option = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        NewsV2Activity.Companion.getDownloadBannerList().clear();

        for (BannerList.Banner banner : bannerList.getBannerList()) {
            ImageLoader.getInstance().loadImage(banner.getImage(), option, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Logger.d("Resource.loadImage() onLoadingStarted");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Logger.d("Resource.loadImage() onLoadingFailed");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Logger.d("Resource.loadImage() onLoadingComplete imageUri: " + imageUri);
                    // Maps the banner pid to the URI that finished loading; NewsV2Activity reads
                    // this map.
                    NewsV2Activity.Companion.getDownloadBannerList().put(banner.getPid(), imageUri);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Logger.d("Resource.loadImage() onLoadingCancelled");
                }
            });
        }
    }

    /**
     * Sends the COMPANION init request at most until the first success, which is recorded in
     * Properties so later calls return without any network traffic.
     */
    public void sendCompanion() {
        if (Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(ConfigurationV1.getContext());
        }

        // 로그가 존재하면 바로 리턴
        String log = Property.getInstance().getValue("promotion.is_companion_sended");
        // The marker value is the key string itself, so only that exact stored text counts as
        // already sent; any other value triggers a new request.
        if (log != null && log.equals("promotion.is_companion_sended") == true) {
            Logger.i(Promotion.TAG, "sendCompanion log exist : skip sending..");
            return;
        }

        HttpClient.HttpRequestListener listener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[apiInit] request failed : " + resultApi.toString());
                    return;
                }
                // check result for apiInit
                PromotionNetwork.ResponseInit init = new PromotionNetwork.ResponseInit(response.content);
                if (init.result_code != 200) {
                    Logger.w(Promotion.TAG, "[apiInit] response failed : " + init.toString());
                    return;
                }
                Logger.i(Promotion.TAG, "[apiInit] response success : " + init.toString());
                // 로그 기록
                if (Property.getInstance().isLoaded() == false) {
                    Property.getInstance().loadProperties(ConfigurationV1.getContext());
                }
                // The marker is written only after result_code 200, so a failed request is retried
                // on the next call.
                Property.getInstance().setValue("promotion.is_companion_sended", "promotion.is_companion_sended");
                Property.getInstance().writeProperties(ConfigurationV1.getContext());
            }
        };
        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.COMPANION, true, listener);
    }

    /**
     * Re-lays out whichever of the two promotion dialogs is currently showing; a field that is
     * null, or a dialog that is not showing, is skipped.
     */
    public void resizePromotionView() {
        if (mPromotionDialog != null) {
            if (mPromotionDialog.isShowing()) {
                mPromotionDialog.resizeLayout();
            }
        }
        if (mPromotionDialogOfferwall != null) {
            if (mPromotionDialogOfferwall.isShowing()) {
                mPromotionDialogOfferwall.resizeLayout();
            }
        }
    }

    /**
     * Follows one of two paths. NEWS and NOTICE open NewsV2Activity from cached navigation without
     * a network round trip. The other view types request init data and show it in
     * mPromotionDialog. The listener gets OPENED and CLOSED results, or a failure code.
     */
    public void showPromotion(Promotion.PromotionViewType view, Boolean bShowAlways, final Promotion.PromotionViewListener listener) {
        // Captured before any asynchronous work. It is the label in every callback log and in the
        // duplicate toast of this call.
        final String fApiName = Logger.getCallMethodName(2);

        Promotion.PromotionWebviewType type = null;

        // Starts from bShowAlways. Both banner types force it to false, but the init request below
        // still receives the original bShowAlways. For example, BANNER with true sends true to the
        // server while the dialog is shown with false.
        boolean bForceShow = bShowAlways;

        // View types with no case leave type null, which is passed to apiInit unchanged.
        switch  (view) {
            case NEWS:
                type = Promotion.PromotionWebviewType.NEWS;
                // Records a content request for the NEWS badge target. getBadgeInfo compares the
                // recorded value with each badge's startdate when deciding whether to report a
                // badge.
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NEWS);
                break;
            case NOTICE:
                type = Promotion.PromotionWebviewType.NOTICE;
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.NOTICE);
                break;
            case BANNERLEGACY:
                type = Promotion.PromotionWebviewType.BANNER;
                bForceShow = false;
                break;
            case BANNER:
                type = Promotion.PromotionWebviewType.BANNER_DETAIL;
                bForceShow = false;
                break;
            default:
                break;
        }

        // Local path: everything NewsV2Activity needs is placed in its companion fields before the
        // intent is started.
        if (view == Promotion.PromotionViewType.NEWS || view == Promotion.PromotionViewType.NOTICE) {
            // No navigation yet, because requestNavigation has not succeeded: the call is reported
            // as CLOSED with code -5 and nothing opens.
            if (NewsV2Activity.Companion.getNavigation() == null) {
                if (listener != null) {
                    listener.onPromotionView(new ResultAPI(-5, ResultAPI.Code.PromotionShowDialogFail),
                            Promotion.PromotionViewResultType.CLOSED);
                }
                return;
            } else if (NewsV2Activity.Companion.getNavigation().getMenuList().isEmpty()) {
                if (listener != null) {
                    listener.onPromotionView(new ResultAPI(-6, ResultAPI.Code.PromotionShowDialogFail),
                            Promotion.PromotionViewResultType.CLOSED);
                }
                return;
            }

            // Calendar.MONTH is zero-based and month and day are padded to two digits, so the key
            // is the year digits, then the month index, then the day. For example, month index 2
            // and day 5 append "0205", and month index 11 and day 5 append "1105". saveForceTime
            // builds the same string, and the two must match for the skip to work.
            final String todayDate =
                    String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                            + String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.MONTH))
                            + String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.DATE));

            // When the view is not forced and the stored skip date equals today, the view closes
            // immediately with a success result. For example, the user pressed the force button
            // earlier today and bShowAlways is false.
            if (!bForceShow && getForceTime(view).equals(todayDate)) {
                Logger.i(Promotion.TAG, "News ui is closed. because force button is checked");
                if (listener != null) {
                    listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
                }
                return;
            }

            // The activity's POST body starts as an empty object that generateRequestObject fills
            // with the common request fields.
            JSONObject baseObj = PromotionNetwork.getInstance().generateRequestObject(new JSONObject());
            NewsV2Activity.Companion.setBasePostData(baseObj);
            // The activity's force button stores today's date through saveForceTime, keyed by the
            // pids text it passes. getSavedForceTime ignores its argument and reads by this view's
            // type.
            NewsV2Activity.Companion.setOnForceListener(new NewsV2Activity.ForceListener() {
                @Override
                public void onClickedForceButton(@NotNull final String pids) {
                    saveForceTime(pids);
                }

                @NotNull
                @Override
                public String getSavedForceTime(@NotNull String pids) {
                    return getForceTime(view);
                }
            });
            NewsV2Activity.Companion.setOnButtonClickedListener(new NewsV2Activity.ButtonClickedListener() {
                // The caller's listener is held in a field and nulled after the first onClose, so
                // CLOSED is reported at most once for each showPromotion call.
                Promotion.PromotionViewListener showPromotionListener = listener;

                @Override
                public void onClose() {
                    if (showPromotionListener != null) {
                        showPromotionListener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.CLOSED);
                        showPromotionListener = null;
                    }
                }

                @Override
                public void onBanner(@NotNull BannerList.Banner banner) {
                    // A banner click is only logged to the server; the result is logged locally
                    // and nothing is reported to the caller.
                    PromotionNetwork.getInstance().newsLogClickAPI(
                            banner.getPid(),
                            new HttpClient.HttpRequestListener() {
                                @Override
                                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                                    if (resultApi.isFailure()) {
                                        Logger.d(Promotion.TAG, "[newsLogClickAPI] Failed request");
                                        return;
                                    }
                                    PromotionNetwork.ResponseNewsLogClick clickResponse
                                            = new PromotionNetwork.ResponseNewsLogClick(response.content);
                                    if (clickResponse.result_code != 200) {
                                        Logger.d(Promotion.TAG, "[newsLogClickAPI] Failed response : "
                                                + clickResponse.toString());
                                    } else {
                                        Logger.d(Promotion.TAG, "[newsLogClickAPI] Success response : "
                                                + clickResponse.toString());
                                    }
                                }
                            }
                    );
                }

            });
            NewsV2Activity.Companion.setOnMenuListener(new NewsV2Activity.MenuListener() {
                @Override
                public JSONObject getClickedTime() {
                    // Uses the base Property store, not the v1 Property used elsewhere in this
                    // class. A missing, empty or unparseable value yields a new empty JSONObject.
                    if (!TextUtils.isEmpty(com.galvivo.base.Property.Companion.getINSTANCE().getValue("promotion.menu_clicked_time"))) {
                        try {
                            return new JSONObject(com.galvivo.base.Property.Companion.getINSTANCE().getValue("promotion.menu_clicked_time"));

                        } catch (Exception e) {
                            Logger.d(Promotion.TAG, "[setOnMenuListener] exception : " + e.toString());
                        }
                    }
                    return new JSONObject();
                }

                @Override
                public void setClickedTime(JSONObject clickedTime) {
                    // Stored as JSON text with the SaveEmptyString option and written to storage
                    // right away, so click times survive a restart.
                    com.galvivo.base.Property.Companion.getINSTANCE().setValue("promotion.menu_clicked_time",
                            clickedTime.toString(),
                            com.galvivo.base.Property.PropertySaveOption.SaveEmptyString);
                    com.galvivo.base.Property.Companion.getINSTANCE().writeProperties();
                }
            });

            // Gift box pids come from the "complete" array of the additional info JSON. If that
            // text is not JSON, or has no such array, the exception is printed and the list stays
            // empty or partial. Non-numeric entries become 0 through optInt.
            ArrayList<Integer> giftBoxPidList = new ArrayList<>();
            try {
                JSONObject data = new JSONObject(PromotionNetwork.getAdditionalInfo());
                JSONArray array = data.optJSONArray("complete");

                for (int i = 0; i < array.length(); i++) {
                    Integer pid = array.optInt(i);
                    giftBoxPidList.add(pid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            NewsV2Activity.Companion.setGiftPidList(giftBoxPidList);
            Util.INSTANCE.setStandAloneSchemeEvent();

            Intent intent = new Intent(ConfigurationV1.getActivity(), NewsV2Activity.class);
            // Orientation is sampled once, at launch, and passed inside the Data extra.
            boolean isPortrait = Util.INSTANCE.isPortrait(ConfigurationV1.getActivity());

            // Any view other than NOTICE reaches here only as NEWS, so the data type is either
            // "notice" or "news".
            String dataType = "";
            if (view == Promotion.PromotionViewType.NOTICE) {
                dataType = "notice";
            } else {
                dataType = "news";
            }
            NewsV2Activity.Data data = new NewsV2Activity.Data(bForceShow, dataType, null, isPortrait);

            intent.putExtra("data", data);
            // The activity opens without a transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ConfigurationV1.getContext().startActivity(intent);

            // OPENED is reported as soon as the start request is made, not when the activity
            // becomes visible; CLOSED comes later through onClose.
            if (listener != null) {
                listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.OPENED);
            }

            // Returns so the NEWS and NOTICE views never reach the dialog path below.
            return;
        }

        // Shared dialog callbacks. doClose returns early when the dialog is already null, so a
        // repeated close does not dismiss twice, and it resets the fields so the next show can go
        // ahead.
        PromotionDialog.PromotionDialogListener dialogListener = new PromotionDialog.PromotionDialogListener() {
            private void doClose() {
                if (mPromotionDialog == null) {
                    return;
                }
                mPromotionDialog.dismissMercury();
                mPromotionDialog = null;
                mPromotionDialogListener = null;
                mShowing = false;
            }

            @Override
            public void needDialogClosed(ResultAPI resultApi, String message) {
                doClose();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.GOBACK);
            }

            @Override
            public void needDialogClosed(ResultAPI resultApi) {
                doClose();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }

            // Reports OPENED with a default ResultAPI once the dialog says it is visible.
            @Override
            public void onDialogShow() {
                ResultAPI resultApi = new ResultAPI();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.OPENED);
            }

            @Override
            public void onPlaybackStart() {
                listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.START_PLAYBACK);
            }

            @Override
            public void onPlaybackFinish(ResultAPI resultApi) {
                listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.FINISH_PLAYBACK);
            }
        };

        // A final copy of the adjusted flag for use inside the anonymous listener.
        final boolean bDialogShowAlways = bForceShow;
        HttpClient.HttpRequestListener promotionListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // check result for apiInit
                PromotionNetwork.ResponseInit init = new PromotionNetwork.ResponseInit(response.content);
                // A body whose result_code is not 200 becomes PromotionResponseFailShowPromotion,
                // with the raw response text as its message.
                if (init.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
                    resultApi = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowPromotion, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + init.toString());

                // The guard is checked after the response arrives. Two overlapping calls therefore
                // both reach the server, and the later response ends with only a toast.
                if (mShowing) {
                    Toast.makeText(ConfigurationV1.getContext(), "Duplicated Call of " + fApiName, Toast.LENGTH_LONG).show();
                    return;
                }

                // Set before the dialog is built, so a response arriving during creation is
                // treated as a duplicate.
                mShowing = true;
                // isInMultiWindowMode exists only from API 24 (N). In multi-window mode the dialog
                // uses the non-fullscreen translucent theme. Otherwise, including below API 24 or
                // with no activity, it uses the fullscreen theme.
                if ((ConfigurationV1.getActivity() != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                    if (ConfigurationV1.getActivity().isInMultiWindowMode()) {
                        mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                                android.R.style.Theme_Translucent_NoTitleBar);
                    } else {
                        mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    }
                } else {
                    mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                }
                // Published in the public field before show so the listener is reachable as soon
                // as the dialog is live.
                mPromotionDialogListener = dialogListener;
                mPromotionDialog.show(init, bDialogShowAlways, dialogListener);
            }
        };
        // The unadjusted bShowAlways goes to the server; only the dialog receives the banner
        // override.
        PromotionNetwork.getInstance().apiInit(null, type, bShowAlways, promotionListener);
    }

    /**
     * Shows server content identified by a content key. An empty key only logs and returns,
     * without calling the listener. DIRECT is built locally with no request; BOARD, VIEW and SPOT
     * fetch init data. The result is shown in the same guarded mPromotionDialog as showPromotion.
     */
    public void showCustomContents(Promotion.PromotionCustomType view, String content, final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (TextUtils.isEmpty(content)) {
            Logger.w(Promotion.TAG, "[Mercury::init] request failed : content_key is empty");
            return;
        }
        Promotion.PromotionWebviewType type = null;

        switch  (view) {
            case BOARD:
                type = Promotion.PromotionWebviewType.CUSTOM_BOARD;
                break;
            case VIEW:
                type = Promotion.PromotionWebviewType.CUSTOM_VIEW;
                break;
            case SPOT:
                type = Promotion.PromotionWebviewType.SPOT;
                break;
            case DIRECT:
                type = Promotion.PromotionWebviewType.DIRECT;
                break;
            default:
                break;
        }

        // Only BOARD and VIEW have a badge target; SPOT and DIRECT leave it null.
        Promotion.PromotionBadgeTarget target = null;

        switch (view) {
            case BOARD:
                target = Promotion.PromotionBadgeTarget.CUSTOMBOARD;
                break;
            case VIEW:
                target = Promotion.PromotionBadgeTarget.CUSTOMVIEW;
                break;
            default:
                break;
        }


        // The content request is recorded only for BOARD and VIEW, so the other types never call
        // memorizeContentsRequest with the null target.
        switch (view) {
            case BOARD:
                PromotionBadgeManager.memorizeContentsRequest(target);
                break;
            case VIEW:
                PromotionBadgeManager.memorizeContentsRequest(target);
                break;
            default:
                break;
        }

        // Same close and show bookkeeping as showPromotion's listener, since both share
        // mPromotionDialog and mShowing.
        PromotionDialog.PromotionDialogListener dialogListener = new PromotionDialog.PromotionDialogListener() {
            private void doClose() {
                if (mPromotionDialog == null) {
                    return;
                }
                mPromotionDialog.dismissMercury();
                mPromotionDialog = null;
                mPromotionDialogListener = null;
                mShowing = false;
            }

            @Override
            public void needDialogClosed(ResultAPI resultApi, String message) {
                doClose();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.GOBACK);

            }

            @Override
            public void needDialogClosed(ResultAPI resultApi) {
                doClose();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }

            @Override
            public void onDialogShow() {
                ResultAPI resultApi = new ResultAPI();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.OPENED);
            }

            @Override
            public void onPlaybackStart() {
                listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.START_PLAYBACK);
            }

            @Override
            public void onPlaybackFinish(ResultAPI resultApi) {
                listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.FINISH_PLAYBACK);
            }
        };


        // Same checks as showPromotion's handler, but failures use
        // PromotionResponseFailShowCustomContents and the dialog is always shown with showAlways
        // false.
        HttpClient.HttpRequestListener mercuryListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // check result for apiInit
                PromotionNetwork.ResponseInit init = new PromotionNetwork.ResponseInit(response.content);
                if (init.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
                    resultApi = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowCustomContents, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + init.toString());

                // A second custom content response while any promotion dialog is open shows a
                // toast and returns without notifying the listener.
                if (mShowing) {
                    Toast.makeText(ConfigurationV1.getContext(), "API Call Duplicated : " + fApiName, Toast.LENGTH_LONG).show();
                    return;
                }

                mShowing = true;
                if ((ConfigurationV1.getActivity() != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                    if (ConfigurationV1.getActivity().isInMultiWindowMode()) {
                        mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                                android.R.style.Theme_Translucent_NoTitleBar);
                    } else {
                        mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    }
                } else {
                    mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                }
                mPromotionDialogListener = dialogListener;

                mPromotionDialog.show(init, false, dialogListener);
            }
        };

        // DIRECT needs no server lookup. A one-entry init response is assembled locally: the
        // NEW_PROMOTION base URL plus "/news/direct", webview type "direct", the caller's content
        // key and the fullscreen style.
        if (view == Promotion.PromotionCustomType.DIRECT) {
            PromotionNetwork.ResponseInit directInit = new PromotionNetwork.ResponseInit("{result_code:200, result_message:\"Success\", count:1,"
                    +"webview:[{url:\"" + UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) +"/news/direct\", type_webview:\"direct\", content_key:\"" + content
                    +"\", style:\"fullscreen\"}]}");

            // Toasts need the UI thread, so the duplicate notice is posted through the activity.
            // With no activity the call is only logged.
            if (mShowing) {
                if (ConfigurationV1.getActivity() == null) {
                    Logger.w(Promotion.TAG, "[Mercury::init] direct request failed : activity is null.");
                } else {
                    ConfigurationV1.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ConfigurationV1.getContext(), "API Call Duplicated : " + fApiName, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // Without an activity the request ends with a log line and the listener is never
                // called.
                if (ConfigurationV1.getActivity() == null) {
                    Logger.w(Promotion.TAG, "[Mercury::init] direct request failed : activity is null.");
                } else {
                    ConfigurationV1.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Here the guard is set inside the UI runnable, so a call from another
                            // thread is only marked as showing once the runnable runs.
                            mShowing = true;
                            // Same theme choice as the network path. The activity is known to be
                            // non-null here because it was checked before posting.
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                                if (ConfigurationV1.getActivity().isInMultiWindowMode()) {
                                    mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                                            android.R.style.Theme_Translucent_NoTitleBar);
                                } else {
                                    mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                                }
                            } else {
                                mPromotionDialog = new PromotionDialog(ConfigurationV1.getContext(),
                                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                            }
                            mPromotionDialogListener = dialogListener;

                            // The locally built response is shown directly. OPENED and later
                            // results come only from the dialog callbacks.
                            mPromotionDialog.show(directInit, false, dialogListener);
                        }
                    });
                }
            }
        } else {
            // Non-DIRECT types pass the content key as the first apiInit argument, so the server
            // returns that specific content, with showAlways true.
            PromotionNetwork.getInstance().apiInit(content, type, true, mercuryListener);
        }
    }

    /**
     * Fetches the offerwall, stores its state for getOfferwallState, and shows it in a dialog
     * separate from mPromotionDialog, guarded by its own flag.
     */
    public void showOfferwall(final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        PromotionDialog.PromotionDialogListener dialogListener = new PromotionDialog.PromotionDialogListener() {
            // Dismisses the offerwall but keeps the dialog object. resizePromotionView guards on
            // isShowing, so a dismissed offerwall is not resized.
            private void doClose() {
                mPromotionDialogOfferwall.dismissOfferwall();
                mPromotionDialogOfferwallListener = null;
                mShowingOfferwall = false;
            }

            @Override
            public void needDialogClosed(ResultAPI resultApi, String message) {
                doClose();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.GOBACK);
            }

            @Override
            public void needDialogClosed(ResultAPI resultApi) {
                doClose();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
            }

            @Override
            public void onDialogShow() {
                ResultAPI resultApi = new ResultAPI();
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.OPENED);
            }

            @Override
            public void onPlaybackStart() {
                listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.START_PLAYBACK);
            }

            @Override
            public void onPlaybackFinish(ResultAPI resultApi) {
                listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.FINISH_PLAYBACK);
            }
        };

        HttpClient.HttpRequestListener offerwallListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[Offerwall::apiInit] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // check result for apiInit
                final PromotionNetwork.ResponseInit init = new PromotionNetwork.ResponseInit(response.content);
                // The log label differs, but the failure follows the same pattern:
                // PromotionResponseFailShowOfferwall with the raw response text.
                if (init.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
                    resultApi = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowOfferwall, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + init.toString());

                if (mShowingOfferwall) {
                    Toast.makeText(ConfigurationV1.getContext(), "Duplicated Call of " + fApiName, Toast.LENGTH_LONG).show();
                    return;
                }

                mShowingOfferwall = true;

                if (Property.getInstance().isLoaded() == false) {
                    Property.getInstance().loadProperties(ConfigurationV1.getContext());
                }
                // The state is refreshed from the first entry only when there is one;
                // writeProperties runs either way.
                if (!init.webview_infos.isEmpty()) Property.getInstance().setValue("promotion.offerwall_state", Integer.toString(init.webview_infos.get(0).state));
                Property.getInstance().writeProperties(ConfigurationV1.getContext());

                // Same theme choice as the promotion dialog, applied to the offerwall field.
                if ((ConfigurationV1.getActivity() != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                    if (ConfigurationV1.getActivity().isInMultiWindowMode()) {
                        mPromotionDialogOfferwall = new PromotionDialog(ConfigurationV1.getContext(),
                                android.R.style.Theme_Translucent_NoTitleBar);
                    } else {
                        mPromotionDialogOfferwall = new PromotionDialog(ConfigurationV1.getContext(),
                                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    }
                } else {
                    mPromotionDialogOfferwall = new PromotionDialog(ConfigurationV1.getContext(),
                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                }
                mPromotionDialogOfferwallListener = dialogListener;
                mPromotionDialogOfferwall.show(init, false, dialogListener);
            }
        };
        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.OFFERWALL, true, offerwallListener);
    }

    /**
     * Shows the review prompt only when the server allows it. Transport failure, a result_code
     * other than 200, or empty text fields report an error code. State other than 1 reports
     * Success with CLOSED, meaning there is nothing to show.
     */
    public void showReview(final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        HttpClient.HttpRequestListener reviewListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[apiReview] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // check result for apiReview
                final PromotionNetwork.ResponseReview responseReview = new PromotionNetwork.ResponseReview(response.content);
                Logger.i(Promotion.TAG, "[apiReview] request success : " + responseReview.toString());
                if (responseReview.result_code != 200) {
                    Logger.w(Promotion.TAG, "[apiReview] response error : " + responseReview.toString());
                    resultApi = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowReview, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                // A state other than 1 is not an error: the caller gets Code.Success and CLOSED,
                // so it cannot tell this apart from a user choice except by the message text.
                if (responseReview.state != 1) {
                    Logger.w(Promotion.TAG, "[apiReview] response state is not 1(true) : " + responseReview.toString());
                    resultApi = new ResultAPI(ResultAPI.Code.Success, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                // Uses "".equals, so only an empty string fails here. A null field passes this
                // check and reaches the dialog.
                if ("".equals(responseReview.url) || "".equals(responseReview.label_title) || "".equals(responseReview.label_msg)) {
                    Logger.w(Promotion.TAG, "[apiReview] response data error : " + responseReview.toString());
                    resultApi = new ResultAPI(ResultAPI.Code.PromotionResponseFailShowReview, response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }

                if (mShowingReview) {
                    Toast.makeText(ConfigurationV1.getContext(), "Duplicated Call of " + fApiName, Toast.LENGTH_LONG).show();
                    return;
                }

                // Each answer callback below resets this guard, sends the click to the server
                // through logReview and reports CLOSED with a distinct message: OK, NEXT or NO.
                mShowingReview = true;

                // fire review dialog
                PromotionReviewDialog reviewDialog = new PromotionReviewDialog(ConfigurationV1.getContext(), responseReview, new PromotionReviewDialog.PromotionReviewDialogListener() {
                    @Override
                    public void onReview() {
                        mShowingReview = false;
                        ResultAPI result = new ResultAPI(ResultAPI.Code.Success, "OK");
                        logReview("ok");
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
                        listener.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
                    }

                    @Override
                    public void onNext() {
                        mShowingReview = false;
                        ResultAPI result = new ResultAPI(ResultAPI.Code.Success, "NEXT");
                        logReview("next");
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
                        listener.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
                    }

                    @Override
                    public void onCancel() {
                        mShowingReview = false;
                        ResultAPI result = new ResultAPI(ResultAPI.Code.Success, "NO");
                        logReview("no");
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
                        listener.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
                    }

                    @Override
                    public void onDialogShow() {
                        ResultAPI result = new ResultAPI();
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
                        listener.onPromotionView(result, Promotion.PromotionViewResultType.OPENED);
                    }
                });
                reviewDialog.show();
            }
        };
        PromotionNetwork.getInstance().apiReview(reviewListener);
    }

    /**
     * Prefers the Play in-app review flow. It falls back to showReview when the OS is below
     * Lollipop or Play services is not available. Outcomes are only logged, because this method
     * takes no listener.
     */
    public void showNativeReview() {
        final ReviewManager manager;
        boolean isPlayServicesAvail = false;
        try {
            // Any exception from the availability check leaves the flag false, which selects the
            // fallback.
            isPlayServicesAvail = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ConfigurationV1.getContext()) == ConnectionResult.SUCCESS);
        } catch (Exception e) {}

        // if OS is lower than L or google play services is not available, call showReview
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (!isPlayServicesAvail)) {
            showReview(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultApi, Promotion.PromotionViewResultType viewResultType) {
                    Logger.w(Promotion.TAG, "[apiNativeReview] result : " + resultApi.getErrorMessage() + ", type : " + viewResultType.toString());
                }
            });
            return;
        }

        // fetch in-app-review
        manager = ReviewManagerFactory.create(ConfigurationV1.getContext());
        // Two asynchronous steps: request a ReviewInfo, then launch the flow on the current
        // activity with it. The Play review API does not report whether the user actually rated,
        // so both outcomes are only logged.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                // reviewInfo is null after a failed request, but it is used only in the success
                // branch.
                final ReviewInfo reviewInfo = task.isSuccessful() ? task.getResult() : null;
                if (task.isSuccessful()) {
                    Task<Void> flow = manager.launchReviewFlow(ConfigurationV1.getActivity(), reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Logger.i(Promotion.TAG, "[showNativeReview] launchReviewFlow success : " + task.toString());
                            } else {
                                Logger.i(Promotion.TAG, "[showNativeReview] launchReviewFlow failed : " + task.toString());
                            }
                        }
                    });
                } else {
                    Logger.i(Promotion.TAG, "[showNativeReview] reviewInfo failed : " + task.getException());
                }
            }
        });

    }

    /**
     * Reports which review button was pressed. The response is parsed only for the log, and
     * failures are logged without a retry.
     */
    private void logReview(final String state) {
        PromotionNetwork.getInstance().apiReviewClick(state, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[Mercury::loggingReview] request failed : " + resultApi.toString());
                    return;
                }
                PromotionNetwork.ResponseReviewClick responseApiReviewClick = new PromotionNetwork.ResponseReviewClick(response.content);
                Logger.i(Promotion.TAG, "[Mercury::ResponseLoggingReview] " + responseApiReviewClick.toString());
            }
        });
    }

    /**
     * Shows the exit dialog with the more-games data. There is no result_code check, so whenever
     * the transport succeeds the parsed body is handed to the dialog as it is.
     */
    public void showExit(final Promotion.PromotionViewListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        HttpClient.HttpRequestListener moregamesListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[Mercury::apiMoregames] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    return;
                }
                // check result for apiMoregames
                final PromotionNetwork.ResponseMoregames responseApiMoregames = new PromotionNetwork.ResponseMoregames(response.content);
                Logger.i(Promotion.TAG, "[Mercury::ResponseApiMoregames] " + responseApiMoregames.toString());
                // A second response while the exit dialog is open only shows a toast.
                if (mShowingExit) {
                    Toast.makeText(ConfigurationV1.getContext(), "Duplicated Call of " + fApiName, Toast.LENGTH_LONG).show();
                    return;
                }
                mShowingExit = true;

                // fire moregames dialog
                PromotionExitDialog moregamesDialog = new PromotionExitDialog(ConfigurationV1.getContext(), responseApiMoregames, new PromotionExitDialog.PromotionExitDialogListener() {
                    @Override
                    public void onMoreGames() {
                        mShowingExit = false;
                        ResultAPI resultApi = new ResultAPI(ResultAPI.Code.Success, "MORE");
                        logExit("more");
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                        listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    }

                    @Override
                    public void onExit() {
                        mShowingExit = false;
                        ResultAPI resultApi = new ResultAPI(ResultAPI.Code.Success, "CLOSE");
                        logExit("close");
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                        listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);

                        resultApi = new ResultAPI(ResultAPI.Code.Success, "EXIT");
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                        listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.NEED_TO_EXIT);
                    }

                    @Override
                    public void onCancel() {
                        mShowingExit = false;
                        ResultAPI resultApi = new ResultAPI(ResultAPI.Code.Success, "CANCEL");
                        logExit("cancel");
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                        listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.CLOSED);
                    }

                    @Override
                    public void onDialogShow() {
                        ResultAPI resultApi = new ResultAPI();
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                        listener.onPromotionView(resultApi, Promotion.PromotionViewResultType.OPENED);
                    }
                });
                moregamesDialog.show();
            }
        };

        PromotionNetwork.getInstance().apiMoregames(moregamesListener);
    }

    /**
     * Sends which exit dialog button was pressed; like logReview, the result is only logged.
     */
    private void logExit(final String state) {
        PromotionNetwork.getInstance().apiMoregamesClick(state, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[Mercury::loggingMoregames] request failed : " + resultApi.toString());
                    return;
                }
                PromotionNetwork.ResponseMoregamesClick responseApiMoregamesClick = new PromotionNetwork.ResponseMoregamesClick(response.content);
                Logger.i(Promotion.TAG, "[Mercury::ResponseLoggingMoregames] " + responseApiMoregamesClick.toString());
            }
        });
    }

    /**
     * Maps the custom type to its webview type as showCustomContents does and always asks with
     * showAlways true. An unmapped type passes a null type through.
     */
    public void getViewInfo(Promotion.PromotionCustomType view, String content, final Promotion.PromotionViewInfoListener listener) {
        Promotion.PromotionWebviewType type = null;

        switch  (view) {
            case BOARD:
                type = Promotion.PromotionWebviewType.CUSTOM_BOARD;
                break;
            case VIEW:
                type = Promotion.PromotionWebviewType.CUSTOM_VIEW;
                break;
            case SPOT:
                type = Promotion.PromotionWebviewType.SPOT;
                break;
            case DIRECT:
                type = Promotion.PromotionWebviewType.DIRECT;
                break;
            default:
                break;
        }
        getViewInfo(type, content, true, listener);
    }

    /** The views of that web view type, as getViewInfo gives them; showAlways as the server takes it. */
    public void getViewInfo(Promotion.PromotionWebviewType type, String content, boolean showAlways, final Promotion.PromotionViewInfoListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // Transport and result_code failures call the listener directly with a null list; only
        // success is posted to the main thread.
        HttpClient.HttpRequestListener mercuryListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[Mercury::init] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    listener.onReceiveInfo(resultApi, null);
                    return;
                }
                // check result for apiInit
                PromotionNetwork.ResponseInit init = new PromotionNetwork.ResponseInit(response.content);
                if (init.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::init] response failed : " + response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.Code.PromotionResponseFailGetViewInfo, response.toString()).toString());
                    listener.onReceiveInfo(new ResultAPI(ResultAPI.Code.PromotionResponseFailGetViewInfo, response.toString()), null);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::init] success : " + init.toString());

                // Each entry becomes a PromotionViewInfo pairing its url with a request body. That
                // body holds content_key, pid, type_webview and forced "on", wrapped by
                // generateRequestObject with the common request fields.
                final ArrayList<Promotion.PromotionViewInfo> retVal = new ArrayList<Promotion.PromotionViewInfo>();
                // An exception inside the loop stops it, and the entries built so far are still
                // delivered.
                try {
                    for (int i = 0; i < init.webview_infos.size(); i++) {
                        PromotionNetwork.ResponseInit.WebviewInfo webInfo = init.webview_infos.get(i);
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("content_key", webInfo.content_key);
                            obj.put("pid", webInfo.pid);
                            obj.put("type_webview", webInfo.type_webview);
                            obj.put("forced", "on");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject data = PromotionNetwork.getInstance().generateRequestObject(obj);
                        retVal.add(new Promotion.PromotionViewInfo(webInfo.url, data));
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());

                // The original network result, which was a success, is handed over on the main
                // looper together with the list.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceiveInfo(resultApi, retVal);
                    }
                });
            }
        };
        PromotionNetwork.getInstance().apiInit(content, type, showAlways, mercuryListener);
    }

    /**
     * Asks for all webview types in one init request and reports a badge for each news, notice,
     * custom board or custom view entry. A badge counts only when it is within its active window
     * and its content has not been requested since the badge started.
     */
    public void getBadgeInfo(final Promotion.PromotionBadgeInfoListener listener) {

        final String fApiName = Logger.getCallMethodName(2);

        HttpClient.HttpRequestListener mercuryListener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {

                // Created before the checks so the success path can fill it; failure paths pass
                // null instead.
                final ArrayList<Promotion.PromotionBadge> list = new ArrayList<Promotion.PromotionBadge>();

                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[Mercury::initAll] request failed : " + resultApi.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());

                    listener.onReceiveInfo(resultApi, null);
                    return;
                }

                // check result for apiInit
                PromotionNetwork.ResponseInit init = new PromotionNetwork.ResponseInit(response.content);
                if (init.result_code != 200) {
                    Logger.w(Promotion.TAG, "[Mercury::initAll] response failed : " + response.toString());
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, new ResultAPI(ResultAPI.Code.PromotionResponseFailGetBadgeInfo, response.toString()).toString());

                    listener.onReceiveInfo(new ResultAPI(ResultAPI.Code.PromotionResponseFailGetBadgeInfo, response.toString()), null);
                    return;
                }

                Logger.i(Promotion.TAG, "[Mercury::initAll] success : " + init.toString());

                try {
                    for (int i = 0; i < init.webview_infos.size(); i++) {
                        PromotionNetwork.ResponseInit.WebviewInfo webInfo = init.webview_infos.get(i);

                        // Entries without badge data are skipped before any type mapping.
                        if (webInfo.badge == null) {

                            continue;
                        }

                        Promotion.PromotionBadgeTarget target = null;

                        // Unlisted webview types hit the default case, whose continue moves on to
                        // the next entry of the loop.
                        switch (webInfo.type_webview) {
                            case "news":
                                target = Promotion.PromotionBadgeTarget.NEWS;
                                break;
                            case "notice":
                                target = Promotion.PromotionBadgeTarget.NOTICE;
                                break;
                            case "custom_board":
                                target = Promotion.PromotionBadgeTarget.CUSTOMBOARD;
                                break;
                            case "custom_view":
                                target = Promotion.PromotionBadgeTarget.CUSTOMVIEW;
                                break;
                            default:

                                continue;
                        }
                        String strContent = webInfo.content_key;

                        // Times are compared in seconds, and expire is in hours. For example,
                        // startdate 1,000,000 with expire 24 gives 1,000,000 + 86,400 = 1,086,400,
                        // so the badge is active for now in that half-open range.
                        long now = System.currentTimeMillis() / 1000;

                        long startDate = webInfo.badge.startdate;
                        long expireDate = startDate + webInfo.badge.expire * 3600;

                        Logger.i(Promotion.TAG, "[Mercury::initBadge] onHttpRequest() : ");
                        Logger.i(Promotion.TAG, " :: now....is = " + now);
                        Logger.i(Promotion.TAG, " :: startdate = " + startDate);
                        Logger.i(Promotion.TAG, " :: expire at = " + expireDate);
                        Logger.i(Promotion.TAG, " :: showed at = " + PromotionBadgeManager.getTimeContentsRequested(target));

                        if (startDate <= now && now < expireDate) {

                            long showed = PromotionBadgeManager.getTimeContentsRequested(target);

                            // A recorded request time earlier than startdate means the content has
                            // not been opened since this badge began, so the badge is still
                            // reported.
                            if (showed < startDate) {

                                list.add(new Promotion.PromotionBadge(target, strContent,
                                        webInfo.badge.type_badge));
                            }
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }

                Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());

                // Posted to the main looper, like getViewInfo; an exception during the loop still
                // delivers the badges found so far.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceiveInfo(resultApi, list);
                    }
                });

            }
        };
        PromotionNetwork.getInstance().apiInit(null, Promotion.PromotionWebviewType.ALL, true, mercuryListener);
    }

    /**
     * Reads the state cached by initialize and showOfferwall. "0" means DISABLED and "1" ENABLED;
     * a missing value, which is treated as an empty string, or any other text gives UNKNOWN.
     */
    public Promotion.OfferwallState getOfferwallState() {
        if (Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(ConfigurationV1.getContext());
        }
        String state = Property.getInstance().getValue("promotion.offerwall_state");
        if (state == null) state = "";
        switch (state) {
            case "0":
                return Promotion.OfferwallState.DISABLED;
            case "1":
                return Promotion.OfferwallState.ENABLED;
            default:
                return Promotion.OfferwallState.UNKNOWN;
        }
    }

    /**
     * Fetches invitation data for a code. A null listener returns before any request. On transport
     * success the listener is called directly; on transport failure the call is posted to the main
     * looper.
     */
    public void getAppInvitationData(String code, final Promotion.AppInvitationDataListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        if (listener == null) {
            Logger.w(Promotion.TAG, "getAppInvitationData listener is null");
            return;
        }

        PromotionNetwork.getInstance().appInvitationData(code, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == true && response != null) {
                    Logger.i(Promotion.TAG, "[getAppInvitationData] acquisition network : "
                            + resultApi + ", HttpClientResponse : " + response);
                    try {
                        // A null body is turned into a JSONException so the single catch below
                        // reports it like any other parse error.
                        if (response.content == null) {
                            throw new JSONException("response acquisition data is null");
                        }

                        JSONObject jsonData = new JSONObject(response.content);
                        // getInt and getString throw when the fields are missing, which turns into
                        // PromotionResponseFailGetAppInvitationData with the exception text.
                        int resultCode = jsonData.getInt("result_code");
                        String resultMessage = jsonData.getString("result_message");
                        ResultAPI result;
                        Promotion.AppInvitationData data = null;
                        if (resultCode == 200) {
                            result = new ResultAPI(ResultAPI.Code.Success, resultMessage);
                            // Data is parsed from the full response only on 200; any other code
                            // reports the server's message with null data.
                            data = new Promotion.AppInvitationData(response.content);
                        } else {
                            result = new ResultAPI(ResultAPI.Code.PromotionResponseFailGetAppInvitationData, resultMessage);
                        }

                        Logger.d(Promotion.TAG, "[getAppInvitationData] result : "
                                + result + ", AppInvitationData : " + data);
                        Logger.apiCallbackLog(Promotion.TAG, fApiName, result.toString());
                        listener.onAppInvitationData(result, data);
                    } catch (Exception e) {
                        String errorMsg = "[getAppInvitationData] error : " + e.toString();
                        Logger.w(Promotion.TAG, errorMsg);
                        Logger.apiCallbackLog(Promotion.TAG, fApiName,
                                new ResultAPI(ResultAPI.Code.PromotionResponseFailGetAppInvitationData,
                                        errorMsg).toString());
                        listener.onAppInvitationData(new ResultAPI(
                                ResultAPI.Code.PromotionResponseFailGetAppInvitationData, errorMsg),
                                null);
                    }
                } else {
                    Logger.w(Promotion.TAG, "[getAppInvitationData] acquisition network fail : "
                            + resultApi);
                    Logger.apiCallbackLog(Promotion.TAG, fApiName, resultApi.toString());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAppInvitationData(resultApi, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * The dialog is constructed on the calling thread but shown on the main looper, so this can be
     * called from any thread.
     */
    public void showUAShare(String ua, String os, PromotionUAShareDialog.PromotionShareListener listener) {
        final PromotionUAShareDialog dialog = new PromotionUAShareDialog(ua, os, listener);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Stored statically in PromotionNetwork; showPromotion later reads the "complete" array from
     * this text to build the gift box pid list.
     */
    public void setAdditionalInfo(String additionalInfo) {
        PromotionNetwork.setAdditionalInfo(additionalInfo);
    }

    /**
     * Returns the same text that setAdditionalInfo stored, read from PromotionNetwork.
     */
    public String getAdditionalInfo() {
        return PromotionNetwork.getAdditionalInfo();
    }

    /**
     * Requests banner info by campaign and banner type and returns the raw "banner" text. If
     * building the request JSON fails, the method returns without calling the listener.
     */
    public void getBannerInfo(String typeCamp, String typeBanner, final Promotion.GetBannerInfoListener listener) {
        JSONObject bannerInfoRequest = new JSONObject();

        try {
            bannerInfoRequest.put("type_camp", typeCamp);
            bannerInfoRequest.put("type_banner", typeBanner);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        PromotionNetwork.getInstance().getBannerInfo(bannerInfoRequest, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[getBannerInfo] request failed : " + resultApi.toString());
                    listener.onGetBannerInfoData(resultApi, null);
                    return;
                }

                try {
                    JSONObject jsonData = new JSONObject(response.content);
                    int resultCode = jsonData.getInt("result_code");
                    String resultMessage = jsonData.getString("result_message");
                    // "banner" is read before result_code is checked, so a response without it
                    // throws, and the catch reports it as a failed response.
                    String bannerList = jsonData.getString("banner");

                    // check result for getBannerInfo
                    if (resultCode != 200) {
                        Logger.w(Promotion.TAG, "[getBannerInfo] request failed : " + resultApi.toString());
                        // Both a non-200 code and a parse failure produce a ResultAPI of -8 with
                        // Code.Success and a null banner. The null banner string is what separates
                        // them from the success path.
                        resultApi = new ResultAPI(-8, ResultAPI.Code.Success, response.toString());

                        listener.onGetBannerInfoData(resultApi, null);
                        return;
                    }
                    // Success passes the original network ResultAPI with the banner text
                    // unchanged.
                    listener.onGetBannerInfoData(resultApi, bannerList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onGetBannerInfoData(new ResultAPI(-8, ResultAPI.Code.Success, response.toString()), null);
                }
            }

        });
    }

    /**
     * Sends the CPI report once per app version. It skips when the recorded version equals the
     * current one in ModuleData. A failed request records nothing, so the next call tries again.
     */
    public void sendPromotionCpiInfo() {
        if(!TextUtils.isEmpty(ConfigurationV1.getPromotionDownloadInfoVersion()) &&
                ConfigurationV1.getPromotionDownloadInfoVersion().equals(ModuleData.getInstance(ConfigurationV1.getContext()).getAppVersion())) {
            Logger.w(Promotion.TAG, "[apiCpi] need not call ");
            return;
        }

        Logger.w(Promotion.TAG, "[apiCpi] need call ");
        HttpClient.HttpRequestListener listener = new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI api, HttpClient.HttpClientResponse response) {

                // check network result
                if (api.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[apiCpi] request failed : " + api.toString());
                    return;
                }
                // Logging install version
                Logger.w(Promotion.TAG, "[apiCpi] request success : " + api.toString());
                // The version is recorded only after a successful request, which is what turns
                // later calls into the early return above.
                ConfigurationV1.setPromotionDownloadInfoVersion();
            }
        };
        PromotionNetwork.getInstance().apiCpi(listener);
    }

    // === For Facade Event

    public void onResume(final Activity activity) {
        // re-apply transparent status bar and navigation bar
        if (mPromotionDialog != null) {
            // Only the regular promotion dialog has its system UI flags re-applied; the offerwall
            // dialog is not touched.
            if (mPromotionDialog.isShowing()) {
                mPromotionDialog.setSystemUiVisibility();
            }
        }
    }

    /**
     * When focus returns and a promotion dialog object exists, re-applies immersive flags to the
     * activity's focused view. Losing focus does nothing.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mPromotionDialog == null) {
            return;
        }
        if (hasFocus) {
            if ((ConfigurationV1.getActivity() != null)) {
                // IMMERSIVE_STICKY requires KitKat. Older versions skip the flags entirely.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Hides the status and navigation bars while laying content out beneath them;
                    // with sticky immersive mode the bars reappear only briefly after a swipe.
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    View focus = ConfigurationV1.getActivity().getCurrentFocus();
                    if (focus != null) focus.setSystemUiVisibility(uiOptions);
                }
            }
        }
    }

    /**
     * Handles the result of a video played for a promotion. It works out the playback seconds,
     * logs the end or close to the server, and passes a ResultAPI to the dialog's requirement
     * listener when one exists.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.d(Promotion.TAG, "HivePromotion onActivityResult :: requestCode :  " + requestCode + ", resultCode : " + resultCode);
        PromotionView.PromotionViewRequirementListener listener = null;
        if (mPromotionDialog != null) {
            listener = mPromotionDialog.getPromotionViewRequirementListener();
        }
        if (Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(ConfigurationV1.getContext());
        }

        // A missing start time defaults to now, giving about zero seconds. For example, start
        // 1,000,000 ms and now 1,045,500 ms give 45,500 ms, which is 45 seconds after integer
        // division.
        String start_at = Property.getInstance().getValue("promotion.video_promotion_start_at", String.valueOf(System.currentTimeMillis()));
        long playback_time = System.currentTimeMillis() - Long.valueOf(start_at);

        int play_second = (int) (playback_time / 1000);

        // Clamped so a clock change that puts the start time in the future cannot report negative
        // seconds.
        if (play_second < 0) {
            play_second = 0;
        }

        if (resultCode == Activity.RESULT_OK) {
            // Only the request code defined below is handled; results for any other request code
            // are ignored.
            if (requestCode == PromotionImpl.YOUTUBE_VIDEO_PLAY_REQUEST) {
                int result = data.getIntExtra("result", -1);
                String error_msg = data.getStringExtra("errorMessage");
                String pid_str = data.getStringExtra("pid");
                // The pid extra must be a decimal integer string; Integer.valueOf throws
                // NumberFormatException otherwise.
                int pid_int = Integer.valueOf(pid_str);
                ResultAPI resultApi = null;
                // Result 0 logs a finished video. Result 1 logs a close by "button". Result 2 logs
                // a "forced" close with the player's error message. Any other value logs a
                // "forced" close with "undefined".
                switch (result) {
                    case 0: {
                        resultApi = new ResultAPI(ResultAPI.Code.PromotionFinishPlayback, "");
                        logVideoEnd(pid_int);
                    }
                    break;
                    case 1: {
                        resultApi = new ResultAPI(ResultAPI.Code.PromotionCancelPlayback, "");
                        logVideoClose(pid_int, "button", "", play_second);
                    }
                    break;
                    case 2: {
                        resultApi = new ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unable to play");
                        logVideoClose(pid_int, "forced", error_msg, play_second);
                    }
                    break;
                    default: {
                        resultApi = new ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unknown error");
                        logVideoClose(pid_int, "forced", "undefined", play_second);
                    }
                }
                // Without a promotion dialog there is no listener, and the outcome is only logged
                // to the server.
                if (listener != null) {
                    listener.onPlaybackFinish(resultApi);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled play always reports an unknown player error. The close is logged only
            // when the intent carries a pid and a stored video_promotion_pid exists.
            if (requestCode == PromotionImpl.YOUTUBE_VIDEO_PLAY_REQUEST) {
                ResultAPI resultApi = new ResultAPI(ResultAPI.Code.PromotionYTPlayerError, "unknown error");
                if (data != null) {
                    String pid_str = data.getStringExtra("pid");
                    if (!TextUtils.isEmpty(pid_str)) {
                        int pid_int = Integer.valueOf(pid_str);
                        if (!TextUtils.isEmpty(Property.getInstance().getValue("promotion.video_promotion_pid"))) {
                            logVideoClose(pid_int, "forced", "unknown", play_second);
                        }
                    }
                }
                if (listener != null) {
                    listener.onPlaybackFinish(resultApi);
                }
            }
        }
    }

    /**
     * Request code that onActivityResult matches to recognize video playback results.
     */
    public final static int YOUTUBE_VIDEO_PLAY_REQUEST = 1000000;

    /**
     * Reports a completed video for the pid; the response is parsed only to log it.
     */
    private void logVideoEnd(int pid) {
        Logger.i(Promotion.TAG, "[HivePromotion::logVideoEnd]");
        PromotionNetwork.getInstance().apiVideoEnd(pid, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[HivePromotion::loggingVideoEnd] request failed : " + resultApi.toString());
                    return;
                }
                PromotionNetwork.ResponseVideoEnd responseEnd = new PromotionNetwork.ResponseVideoEnd(response.content);
                Logger.w(Promotion.TAG, "[HivePromotion::ResponseloggingVideoEnd] " + responseEnd.toString());
            }
        });
    }

    /**
     * Reports a video close with its reason code, message and whole seconds played; like
     * logVideoEnd, failures are only logged.
     */
    private void logVideoClose(int pid, String reason_code, String message, int play_second) {
        Logger.i(Promotion.TAG, "[HivePromotion::logVideoClose]");
        PromotionNetwork.getInstance().apiVideoClose(pid, reason_code, message, play_second, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                // check network result
                if (resultApi.isSuccess() == false) {
                    Logger.w(Promotion.TAG, "[HivePromotion::loggingVideoClose] request failed : " + resultApi.toString());
                    return;
                }
                PromotionNetwork.ResponseVideoClose responseEnd = new PromotionNetwork.ResponseVideoClose(response.content);
                Logger.w(Promotion.TAG, "[HivePromotion::ResponseloggingVideoClose] " + responseEnd.toString());
            }
        });
    }

    /**
     * Called from NewsV2Activity's force button, and writes the skip date to storage right away.
     */
    private void saveForceTime(String pids) {
        if (pids == null) {
            pids = "";
        }

        final String todayDate =
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                + String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.MONTH))
                + String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.DATE));

        // The key is "offauto" followed by the pids text passed by the activity, and a null pids
        // is stored as the bare "offauto" key. The value is the same padded year, month index
        // and day string used by showPromotion.
        Property.getInstance().setValue("offauto" + pids, todayDate);
        Logger.i(Promotion.TAG, "saveForceTime key: offauto" + pids + ", value: " + todayDate);
        Property.getInstance().writeProperties();
    }

    /**
     * Builds the read key from the view type: "offautonews" or "offautonotice", and the bare
     * "offauto" for other types. A missing value returns "", which never equals a date, so nothing
     * is skipped.
     */
    private String getForceTime(Promotion.PromotionViewType promotionViewType) {
        String pids = "";
        switch (promotionViewType) {
            case NEWS:
                pids = "news";
                break;
            case NOTICE:
                pids = "notice";
                break;
        }

        String time = Property.getInstance().getValue("offauto" + pids, "");
        Logger.i(Promotion.TAG, "getForceTime value: " + time);
        return time;
    }
}
