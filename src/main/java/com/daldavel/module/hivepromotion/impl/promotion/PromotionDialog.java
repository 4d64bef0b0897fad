/*
 * Shows server-described promotion web views in a non-cancelable dialog whose FrameLayout stacks
 * them, with the last child on top. show builds one view per webview_info entry, adds the first
 * directly and queues the rest. The listener made by initialize removes closed views, pulls the
 * next queued view and tells the caller's PromotionDialogListener to close once the layout is
 * empty. initialize must run before any view is built, because each view receives that listener;
 * show calls it first. The static off-auto helpers keep a date per type and pid in Property, so a
 * view dismissed for today is skipped later that day.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.daldavel.module.analytics.C2SAnalyticsManager;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Resource;
import com.galvivo.v1.ConfigurationV1;
import com.galvivo.v1.base.Property;
import com.galvivo.v1.impl.AnalyticsImpl;
import com.galvivo.v1.impl.ConfigurationImpl;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class PromotionDialog extends Dialog {

    /**
     * Holds the PromotionViews; child order is display order, and the last child is the one the
     * back key removes.
     */
    public FrameLayout mMainLayout;
    private PromotionView.PromotionViewRequirementListener promotionViewRequirementListener;
    private Context parentContext = null;

    /**
     * Set by show to the number of entries in the response, including entries later skipped or
     * rejected.
     */
    public int countWebView       = 0;
    /**
     * Views built while another view is already on screen; polled one at a time as visible views
     * close, in response order.
     */
    public LinkedList<PromotionView> queuePromotionView = new LinkedList<>();

    /**
     * Read timeout from the configuration, passed to show on every view this dialog presents
     * except the preload in shouldViewLoadNext.
     */
    private long timeout=0;

    public PromotionView.PromotionViewRequirementListener getPromotionViewRequirementListener(){
        return promotionViewRequirementListener;
    }

    public PromotionDialog(Context context, int theme) {
        super(context, theme);
        // parentContext must be set before setSystemUiVisibility below, which casts it to Activity
        // to copy its flags.
        parentContext = context;
        // Back presses and outside touches do not cancel the dialog; closing goes through the
        // listener path built in initialize.
        setCancelable(false);
        setContentView(Resource.getLayoutId(context,"promotion_dialog"));
        // The FrameLayout is looked up by id after setContentView has inflated the layout; both
        // resources share the name "promotion_dialog".
        mMainLayout = findViewById(Resource.getViewId(ConfigurationV1.getContext(),"promotion_dialog"));

        setSystemUiVisibility();

        timeout=ConfigurationImpl.getInstance().getHttpReadTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Context getParentContext(){
        return parentContext;
    }

    @Override
    public void onBackPressed() {
        // Pops the top view. When that empties the layout, shouldViewClosed(null) takes the normal
        // close path: the null view removes nothing, the next queued view is shown if there is
        // one, and otherwise the caller is told to close.
        if (mMainLayout != null && mMainLayout.getChildCount() > 0) {
            // Remove the top-most view
            View lastChild = mMainLayout.getChildAt(mMainLayout.getChildCount() - 1);
            if (lastChild != null) {
                // The cast assumes every child is a PromotionView; the WebView's history is only
                // logged, and the view is removed either way.
                WebView webView = ((PromotionView) lastChild).getWebView();
                if (webView != null) {
                    if (webView.canGoBack()) {
                        Logger.d(Promotion.TAG, "webview can go back");
                    } else {
                        Logger.d(Promotion.TAG, "webview can not go back");
                    }
                }
                mMainLayout.removeViewAt(mMainLayout.getChildCount() - 1);
            }

            // No views left, the dialog needs to be closed
            if (mMainLayout.getChildCount() == 0) {
                if (promotionViewRequirementListener != null) {
                    promotionViewRequirementListener.shouldViewClosed(null);
                }
            }
        }
        // Because the constructor made the dialog non-cancelable, this base call leaves it open.
        super.onBackPressed();
    }

    /**
     * Builds the listener that every PromotionView reports to; the context argument is not used.
     * Views capture promotionViewRequirementListener when they are built, so this must run first.
     */
    public void initialize(Context context, final PromotionDialogListener listener){
        promotionViewRequirementListener = new PromotionView.PromotionViewRequirementListener() {
            @Override
            public void shouldViewClosed(PromotionView view) {
                // An empty callbackUrl selects the one-argument needDialogClosed below.
                shouldViewClosed(view, "");
            }

            @Override
            public void shouldViewClosed(PromotionView view, String callbackUrl) {
                // Remove closed view
                if(view instanceof PromotionView){
                    mMainLayout.removeView(view);
                }

                // If queue of PromotionViews is not empty, execute the next view
                if(queuePromotionView != null && !queuePromotionView.isEmpty()){
                    PromotionView pview = queuePromotionView.poll();
                    pview.show(timeout);
                    mMainLayout.addView(pview);
                }

                // If ChildCount is equals 0, need to close Dialog
                if (mMainLayout.getChildCount() == 0) {
                    if(callbackUrl.equalsIgnoreCase("")){
                        listener.needDialogClosed(new ResultAPI());
                    } else{
                        listener.needDialogClosed(new ResultAPI(), callbackUrl);
                    }
                }
            }

            @Override
            public void needToShowNewFullScreen(PromotionView view, String pageUrl){
                // Remove closed view
                if(view instanceof PromotionView){
                    mMainLayout.removeView(view);
                }

                // Add webview on view
                PromotionView fullscreenView = new PromotionViewFullscreen(ConfigurationV1.getContext(), pageUrl,this);
                fullscreenView.show(timeout);
                mMainLayout.addView(fullscreenView);
            }

            @Override
            public void shouldViewLoadNext(PromotionView view) {
                //Load view contents in a queue of PromotionView (queuePromotionView)
                if(queuePromotionView != null && !queuePromotionView.isEmpty()){
                    // Preloads the first queued view whose isRequest is false, passing 0 instead
                    // of timeout. The view stays in the queue and joins the layout only when
                    // shouldViewClosed polls it.
                    Iterator<PromotionView> iter = queuePromotionView.iterator();
                    while(iter.hasNext()){
                        PromotionView pview = iter.next();
                        if(!pview.isRequest){
                            pview.show(0);
                            break;
                        }
                    }
                }
            }

            @Override
            public void shouldAllViewClosed() {
                // Clears every visible view but leaves the queue, so the check below passes and
                // the caller is told to close.
                mMainLayout.removeAllViews();
                if (mMainLayout.getChildCount() == 0) {
                    listener.needDialogClosed(new ResultAPI());
                }
            }

            // Playback events pass straight through to the caller's listener.
            @Override
            public void onPlaybackStart() {
                listener.onPlaybackStart();
            }

            @Override
            public void onPlaybackFinish(ResultAPI result) {
                listener.onPlaybackFinish(result);
            }
        };
    }

    public void resizeLayout(){
        int childCount = mMainLayout.getChildCount();
        if(childCount > 0){
            for(int i=0; i<childCount; i++){
                mMainLayout.getChildAt(i);
            }
        }
    }

    /**
     * Callbacks to the dialog's owner. show and the view listener report through needDialogClosed
     * that the dialog should close, and onDialogShow follows a successful super.show.
     */
    public interface PromotionDialogListener {
        void needDialogClosed(ResultAPI result);
        void needDialogClosed(ResultAPI result, String url);

        void onPlaybackStart();
        void onPlaybackFinish(ResultAPI result);

        void onDialogShow();
    }

    /**
     * Stores today under "offauto"+type+pid. Calendar.MONTH is zero-based and month and day are
     * padded to two digits, so January 5 adds "0005" after the year. "news" always uses pid 0, so one mark
     * covers all news; other types store nothing but still log and write.
     */
    public static void memorizeOffAutoParams(String type_webview, int pid){
        String today = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) +
                String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.MONTH)) +
                String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        // Properties are loaded on first use, before any value is set or written.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(ConfigurationV1.getContext());
        }

        switch (type_webview) {
            case "news":
                pid = 0;
                // fall through
            case "spot":
            case "banner":
                Property.getInstance().setValue("offauto" + type_webview + pid, today);
                break;
        }

        Logger.i(Promotion.TAG, "memorizeOffAutoParams. type_webview : " + type_webview + ", pid : " + pid + ", today : " + today);
        Property.getInstance().writeProperties(ConfigurationV1.getContext());
    }

    /**
     * Returns the mark stored by memorizeOffAutoParams under the same key, or "" for types other
     * than news, spot and banner. news ignores pid here just as it does when storing.
     */
    public static String getOffAutoParams(String type_webview, int pid){
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(ConfigurationV1.getContext());
        }
        switch (type_webview) {
            case "news":
                pid = 0;
                break;
            case "spot":
            case "banner":
                break;
            default:
                return "";
        }
        return Property.getInstance().getValue("offauto" + type_webview + pid);
    }

    public void show(final PromotionNetwork.ResponseInit responseInit, final PromotionDialogListener listener){
        show(responseInit, false, listener);
    }

    public void show(final PromotionNetwork.ResponseInit responseInit, boolean decideToSeeAgain, final PromotionDialogListener listener) {

        // Name of the caller two frames up, used only to tag the failure log below.
        final String method = Logger.getCallMethodName(2);

        // Rebuilds the view listener around this listener before any view is created.
        initialize(parentContext, listener);

        // Built the same way as in memorizeOffAutoParams, so it can be compared with a mark stored
        // today.
        String today = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) +
                String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.MONTH)) +
                String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

        countWebView = responseInit.webview_infos.size();
        for(int i=0; i< countWebView; i++){
            boolean skip = false;
            final PromotionNetwork.ResponseInit.WebviewInfo webviewInfo = responseInit.webview_infos.get(i);
            String appearanceType = null;
            if(webviewInfo.appearance != null){
                appearanceType = webviewInfo.appearance.type;
            }

            // An entry with no URL, or with neither a style nor an appearance type, aborts the
            // whole show. The caller gets a PromotionShowDialogFail result and the dialog is not
            // shown, even if earlier entries were already added.
            if(webviewInfo.url.equals("") || (webviewInfo.style.equals("") && TextUtils.isEmpty(appearanceType))){
                Logger.w(Promotion.TAG, "[Mercury::show] responseInit error : " + webviewInfo.toString());
                ResultAPI result = new ResultAPI(-8, ResultAPI.Code.PromotionShowDialogFail, webviewInfo.toString());
                Logger.apiCallbackLog(Promotion.TAG, method, result.toString());
                listener.needDialogClosed(result);
                return;
            }

            // A stored mark equal to today means the view was dismissed for today; it is skipped
            // unless decideToSeeAgain is set.
            if( today.equals(getOffAutoParams(webviewInfo.type_webview, webviewInfo.pid)) ){
                Logger.i(Promotion.TAG, "getOffAutoParams says you have already seen this webview.");
                if (!decideToSeeAgain)
                    skip = true;
            }

            if(skip)
                continue;

            PromotionView view = null;
            // When appearance exists, its type chooses the view (classic, fullscreen or frame);
            // otherwise style does (fullscreen or banner). Unknown values skip the entry. For
            // every view kind, decideToSeeAgain gives state "on" and its absence gives "off".
            if(webviewInfo.appearance!=null) {
                if ("classic".equals(appearanceType)) {
                    String state = "on";
                    if(!decideToSeeAgain) {
                        state = "off";
                    }
                    view = new PromotionViewFullscreen(ConfigurationV1.getContext(), webviewInfo, state, promotionViewRequirementListener);
                } else if ("fullscreen".equals(appearanceType)) {
                    String state = "on";
                    if(!decideToSeeAgain) {
                        state = "off";
                    }
                    view = new PromotionCustomViewFullscreen(ConfigurationV1.getContext(), webviewInfo, state, promotionViewRequirementListener);
                } else if ("frame".equals(appearanceType)) {
                    String state = "on";
                    if(!decideToSeeAgain) {
                        state = "off";
                    }
                    view = new PromotionCustomViewBanner(ConfigurationV1.getContext(), webviewInfo, state, promotionViewRequirementListener);
                }
                else{
                    continue;
                }
            }
            else{
                if("fullscreen".equals(webviewInfo.style)){
                    String state = "on";
                    if (!decideToSeeAgain)
                        state = "off";
                    view = new PromotionViewFullscreen(ConfigurationV1.getContext(), webviewInfo, state, promotionViewRequirementListener);
                }
                else if("banner".equals(webviewInfo.style)){
                    // A banner uses the web-based PromotionViewBanner when web_banner.use is 1 or
                    // banner_detail is missing. Only a non-HTML banner that has banner_detail
                    // becomes an image banner. Both banner kinds take parentContext, not the
                    // configuration context.
                    boolean isHtmlType = (webviewInfo.web_banner != null && webviewInfo.web_banner.use == 1);
                    if (isHtmlType || webviewInfo.banner_detail == null) {
                        String state = "on";
                        if (!decideToSeeAgain)
                            state = "off";
                        view = new PromotionViewBanner(parentContext, webviewInfo, state, promotionViewRequirementListener);
                    } else {
                        String state = "on";
                        if (!decideToSeeAgain)
                            state = "off";
                        view = new PromotionViewImageBanner(parentContext, webviewInfo, state, promotionViewRequirementListener);
                    }
                }
                else{
                    continue;
                }
            }

            // The first built view goes on screen; later ones wait in the queue for
            // shouldViewClosed.
            if(mMainLayout.getChildCount() > 0){
                queuePromotionView.add(view);
            } else{
                // An image banner with banner_detail is not shown here; it is shown below, only
                // after it attaches itself and the layout is hidden.
                if(webviewInfo.banner_detail==null || !(view instanceof PromotionViewImageBanner))
                    view.show(timeout);

                mMainLayout.addView(view);

                if(webviewInfo.banner_detail!=null && view instanceof PromotionViewImageBanner) {
                    ((PromotionViewImageBanner) view).addViewSelf(mMainLayout);
                    mMainLayout.setVisibility(View.GONE);
                    // Send User Entry Funnel API
                    C2SAnalyticsManager.getInstance().sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER);

                    view.show(timeout);
                }
            }
        }

        // Nothing was added, for example because every entry was already seen today. The caller
        // gets a default result and the dialog stays hidden.
        if (mMainLayout.getChildCount() == 0) {
            listener.needDialogClosed(new ResultAPI());
            return;
        }

        super.show();
        listener.onDialogShow();
    }

    /**
     * Both dismiss methods close the dialog through Dialog.dismiss without touching the child
     * views or the queue.
     */
    public void dismissMercury() {
        super.dismiss();
    }

    public void dismissOfferwall() {
        super.dismiss();
    }

    public void setSystemUiVisibility(){
        // The parent context must be an Activity. Its decor view flags are copied onto this
        // dialog's window so the dialog matches the parent's system UI state.
        final int uiFlags = ((Activity)getParentContext()).getWindow().getDecorView().getSystemUiVisibility();

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the fullscreen flag drops, the parent's saved flags are applied again.
                // uiFlags is captured once, so later changes to the parent are not followed.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // System bars became visible; restore the parent activity's flags
                    Log.i("PromotionImpl", "Pd visibility : "+ visibility);
                    decorView.setSystemUiVisibility(uiFlags);

                } else {
                    Log.i("PromotionImpl", "Pd visibility : " + visibility);
                }
            }
        });
    }

    /**
     * Reads the parent activity's flags, not this dialog window's.
     */
    public int getSystemUiVisibility(){
        return ((Activity)getParentContext()).getWindow().getDecorView().getSystemUiVisibility();
    }
}
