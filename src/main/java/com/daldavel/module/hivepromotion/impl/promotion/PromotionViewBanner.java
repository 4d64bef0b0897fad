/*
 * Shows a banner promotion: the view inflates its own layout, loads the banner web content with a
 * request object, and wires two touch-driven buttons. The force button, labeled with the banner
 * style string, records today's off-auto mark through PromotionDialog.memorizeOffAutoParams and
 * then asks the requirement listener to close this view. The close button only asks to close. Both
 * buttons animate between on and off while pressed and act 300 ms after a release inside their
 * bounds. The force label's text size is set once from the button's measured height.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.daldavel.module.hivepromotion.base.Resource;
import com.prilerex.hivecore.HiveContext;
import com.galvivo.v1.ConfigurationV1;

import org.json.JSONObject;

public class PromotionViewBanner extends PromotionView {

    /**
     * forceTextView's size follows forceBtn's measured height in setAutoTextSize.
     */
    private AppCompatImageView forceBtn;
    private TextView forceTextView;
    /**
     * True while a press on the force area is held inside it, so on and off animations don't
     * restart on every move event.
     */
    private boolean isOnForce = false;
    private AppCompatImageView closeBtn;
    private boolean isOnClose = false;

    public PromotionViewBanner(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String requirementState, PromotionViewRequirementListener requirementListener) {
        super(context, webviewInfo, requirementState, requirementListener);
    }

    @Override
    protected void onCreateView(String source , JSONObject requestObject) {

        // Multi-window state is read from the configuration context. If that context is not an
        // Activity, isMultiWindow_beforeShow keeps its earlier value.
        Context context = ConfigurationV1.getContext();
        Activity activity = null;
        if(context instanceof Activity)
            activity = (Activity)context;
        // isInMultiWindowMode exists only from API 24, and only an Activity context has it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null) {
            this.isMultiWindow_beforeShow = activity.isInMultiWindowMode();
        }
        // Inflates into this view and keeps the root. onCreateWebView and drawOutline look up
        // child views by id, so they need this layout in place.
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_banner"), this);

        // The request object passes through generateRequestObject before it is serialized, and the
        // string goes to showWebView with the BANNER fill type.
        requestObject = PromotionNetwork.getInstance().generateRequestObject(requestObject);
        String requestObjectString = requestObject.toString();
        showWebView(FillType.BANNER, source, requestObjectString);

        // Set up the force-close and close buttons
        drawOutline(mWebviewInfo);
        setAutoTextSize();
    }

    @Override
    protected WebView onCreateWebView(WebView webView){
        // The WebView argument is not used; the banner's own WebView from the inflated layout is
        // configured and returned.
        WebView view = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_custom_webview"));
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Consuming ACTION_MOVE keeps drags from reaching the WebView, so the banner
                // content can't be scrolled. Down and up events still pass through.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The spinner is looked up here as well, from the same inflated layout.
        promotion_view_spinner = findViewById(Resource.getViewId(ConfigurationV1.getContext(),"promotion_view_spinner"));
        return view;
    }

    private void setAutoTextSize() {
        if(getViewTreeObserver().isAlive()) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Until the button is measured, returning true lets the frame draw and keeps
                    // the listener registered for the next pass.
                    if(forceBtn.getMeasuredHeight() == 0) {
                        return true;
                    }
                    if(getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    // A 100 px button with ratio 0.46 and scaledDensity 2.0 gives 46 / 2 = 23.
                    // setTextSize(float) takes sp, so the text renders at about 46 px, 46% of the
                    // button height. Tablets use 0.45.
                    float ratio = 0.46f;
                    if(getResources().getBoolean(mContext.getResources().getIdentifier("com_galvivo_sdk_is_tablet", "bool", mContext.getPackageName()))) {
                        ratio = 0.45f;
                    }

                    float textSize = (forceBtn.getMeasuredHeight() * ratio) / getResources().getDisplayMetrics().scaledDensity;
                    forceTextView.setTextSize(textSize);
                    // Returning false cancels this one draw pass, so the next pass draws the new
                    // text size.
                    return false;
                }
            });
        }
    }

    private void drawOutline(final PromotionNetwork.ResponseInit.WebviewInfo webviewInfo){

        ConstraintLayout layout = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_banner_force_layout"));
        forceBtn = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_banner_force_btn"));
        forceTextView = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_banner_force_textview"));
        if (forceTextView != null) {
            forceTextView.setText(Resource.getString(HiveContext.INSTANCE.getResourceContext(), "hive_promotion_style_banner"));
        }
        // Press state machine for the whole force area. Down turns it on, and moving out and back
        // in toggles it. Up while on turns it off and, if the finger is still inside, closes the
        // view after the delay.
        layout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int actionId = event.getAction();

                switch (actionId) {
                    case MotionEvent.ACTION_DOWN:
                        if(!isOnForce) {
                            isOnForce = true;
                            startForceOnAnimation();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if(isOnForce) {
                            isOnForce = false;
                            startForceOffAnimation();
                            if(isViewInside(v, event)){
                                // The 300 ms delay lets the off animation play before the view
                                // goes away.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing mRequirementListener after the first close
                                        // makes later delayed runs from either button do nothing,
                                        // so the view is marked and closed at most once.
                                        if(mRequirementListener != null) {
                                            PromotionDialog.memorizeOffAutoParams(webviewInfo.type_webview, webviewInfo.pid);
                                            mRequirementListener.shouldViewClosed(mRoot);
                                            mRequirementListener = null;
                                        }
                                    }
                                }, 300);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(isViewInside(v, event)) {
                            if(!isOnForce) {
                                isOnForce = true;
                                startForceOnAnimation();
                            }
                        }
                        else {
                            if(isOnForce) {
                                isOnForce = false;
                                startForceOffAnimation();
                            }
                        }
                        break;
                    default:
                        // Other actions, such as cancel, return false without changing isOnForce.
                        return false;
                }
                return true;
            }
        });

        closeBtn = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_banner_close_btn"));
        // Same state machine as the force area, but this close records no off-auto mark, so it
        // alone does not make show skip the banner later that day.
        closeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int actionId = event.getAction();

                switch (actionId) {
                    case MotionEvent.ACTION_DOWN:
                        if(!isOnClose) {
                            isOnClose = true;
                            startCloseOnAnimation();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if(isOnClose) {
                            isOnClose = false;
                            startCloseOffAnimation();
                            if(isViewInside(v, event)){
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mRequirementListener != null){
                                            mRequirementListener.shouldViewClosed(mRoot);
                                            mRequirementListener = null;
                                        }
                                    }
                                }, 300);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(isViewInside(v, event)) {
                            if(!isOnClose) {
                                isOnClose = true;
                                startCloseOnAnimation();
                            }
                        }
                        else {
                            if(isOnClose) {
                                isOnClose = false;
                                startCloseOffAnimation();
                            }
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Coordinates are local to the touched view, and edges count as inside, so an x equal to the
     * measured width still passes.
     */
    private boolean isViewInside(View view, MotionEvent event) {
        if(event.getX() < 0) {
            return false;
        }
        if(event.getY() < 0) {
            return false;
        }
        if(event.getX() > view.getMeasuredWidth()) {
            return false;
        }
        if(event.getY() > view.getMeasuredHeight()) {
            return false;
        }
        return true;
    }

    private void startForceOnAnimation() {
        // Each press builds a new animated drawable from its resource. If create returns null, the
        // image stays as it is but the label colour still changes.
        int resourceId = Resource.getDrawableId(ConfigurationV1.getContext(),"promotion_banner_force_from_off_to_on");
        AnimatedVectorDrawableCompat forceOffToOnAnim = AnimatedVectorDrawableCompat.create(ConfigurationV1.getContext(), resourceId);
        if (forceOffToOnAnim != null) {
            forceBtn.setImageDrawable(forceOffToOnAnim);
            forceOffToOnAnim.start();
        }
        forceTextView.setTextColor(Resource.getColor(ConfigurationV1.getContext(), "com_galvivo_sdk_promotion_banner_force_text_on_color"));
    }

    private void startForceOffAnimation() {
        int resourceId = Resource.getDrawableId(ConfigurationV1.getContext(),"promotion_banner_force_from_on_to_off");
        AnimatedVectorDrawableCompat forceOnToOffAnim = AnimatedVectorDrawableCompat.create(ConfigurationV1.getContext(), resourceId);
        if (forceOnToOffAnim != null) {
            forceBtn.setImageDrawable(forceOnToOffAnim);
            forceOnToOffAnim.start();
        }
        forceTextView.setTextColor(Resource.getColor(ConfigurationV1.getContext(), "com_galvivo_sdk_promotion_banner_force_text_off_color"));
    }

    /**
     * The close animations swap only the button image; the close button has no label to recolour.
     */
    private void startCloseOnAnimation() {
        int resourceId = Resource.getDrawableId(ConfigurationV1.getContext(),"promotion_banner_close_from_down_to_up");
        AnimatedVectorDrawableCompat closeDowntoUpAnim = AnimatedVectorDrawableCompat.create(ConfigurationV1.getContext(), resourceId);
        if (closeDowntoUpAnim != null) {
            closeBtn.setImageDrawable(closeDowntoUpAnim);
            closeDowntoUpAnim.start();
        }
    }

    private void startCloseOffAnimation() {
        int resourceId = Resource.getDrawableId(ConfigurationV1.getContext(),"promotion_banner_close_from_up_to_down");
        AnimatedVectorDrawableCompat closeUptoDownAnim = AnimatedVectorDrawableCompat.create(ConfigurationV1.getContext(), resourceId);
        if (closeUptoDownAnim != null) {
            closeBtn.setImageDrawable(closeUptoDownAnim);
            closeUptoDownAnim.start();
        }
    }
}
