/*
 * Shows a promotion banner as an image instead of web content, hiding the layout's webview and
 * spinner. onCreateView inflates the banner layout, wires its views, and keeps the banner hidden
 * until show() loads the image with Universal Image Loader. Either load outcome reveals the banner
 * and any container set through addViewSelf; a failed load also asks the listener to close it. An
 * image tap is throttled and logged, and only a successful log reply opens the banner link, with
 * the reply's id and tail appended. The force and close buttons animate by touch state and close
 * the view through the listener after release inside the button.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.daldavel.module.hivepromotion.base.HttpClient;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Resource;
import com.prilerex.hivecore.HiveContext;
import com.galvivo.v1.ConfigurationV1;
import com.galvivo.v1.base.HIVETime;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONObject;

public class PromotionViewImageBanner extends PromotionView {
    // onCreateView runs inside the super constructor and sets the fields below; an initialiser
    // here would run after it and wipe them.
    private DisplayImageOptions options;
    private AppCompatImageView imageView;
    private FrameLayout targetMainLayout;

    private TextView remainTimeTitleTextView;
    private TextView remainTimeTextView;
    /**
     * Milliseconds between accepted taps on the image; for example, taps at timestamps 5000 and
     * 5600 differ by 600, so the second is ignored.
     */
    private static final long MIN_CLICK_INTERVAL = 1000;

    /**
     * Updated only when a tap passes the throttle, so rejected taps do not push the window
     * forward.
     */
    private long lastClickTime = 0;

    private AppCompatImageView forceBtn;
    private TextView forceTextView;
    private AppCompatImageView closeBtn;

    /**
     * Points at this view; the image-loader callbacks in show() use it to reveal the banner.
     */
    private PromotionViewImageBanner imageBannerInstance;

    /**
     * isOnForce and isOnClose record whether each button is drawn pressed, so animations start
     * only when that state changes.
     */
    private boolean isOnForce;
    private boolean isOnClose;

    public PromotionViewImageBanner(Context context, PromotionNetwork.ResponseInit.WebviewInfo info, String state, PromotionViewRequirementListener listener) {
        super(context, info, state, listener);
    }

    @Override
    protected void onCreateView(final String url, JSONObject queryObject) {
        // Shared by show(): images are cached in memory and on disk, and EXIF orientation is
        // applied.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // With this view passed as root, the layout is attached to it and View.inflate returns
        // that root, so mRoot is this view.
        mRoot = (PromotionView) inflate(mContext, Resource.getLayoutId(mContext, "promotion_view_banner"), this);

        imageView = mRoot.findViewById(Resource.getViewId(mContext, "promotion_view_custom_imageview"));

        remainTimeTitleTextView = mRoot.findViewById(Resource.getViewId(mContext, "remain_time_title_textView"));
        remainTimeTextView = mRoot.findViewById(Resource.getViewId(mContext, "remain_time_textView"));

        // setAutoTextSize only registers a pre-draw listener; the forceBtn it reads is assigned by
        // drawOutline before the first frame draws.
        this.setupImageView();
        this.drawRemainTimeLayout();
        this.drawOutline(mWebviewInfo);
        this.setAutoTextSize();

        imageBannerInstance = this;

        // Stays hidden until an image-loader callback in show() makes it visible.
        imageBannerInstance.setVisibility(GONE);
    }

    @Override
    protected void showWebView(final FillType fillType, String url, String htmlData) {
        super.showWebView(fillType, url, htmlData);
    }

    @Override
    protected WebView onCreateWebView(WebView webView) {
        // The webview passed in is ignored; the layout's own webview is returned and kept hidden
        // because the banner content is the image.
        WebView layoutWebView = mRoot.findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_custom_webview"));
        layoutWebView.setVisibility(GONE);

        return layoutWebView;
    }

    private void setupImageView() {

        WebView webView = mRoot.findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_custom_webview"));
        webView.setVisibility(GONE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        promotion_view_spinner = mRoot.findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_spinner"));
        promotion_view_spinner.setVisibility(GONE);

        imageView.setOnTouchListener(new AppCompatImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View v , MotionEvent event) {
                // Only the finger-up event counts as a tap; other events fall through to return
                // true so the image keeps receiving the gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long clickTime = HIVETime.HIVEGetHIVETimeTimestamp().getTime();
                    if (clickTime - lastClickTime < MIN_CLICK_INTERVAL) {
                        // A throttled tap returns false and sends no log request.
                        return false;
                    }
                    lastClickTime = clickTime;

                    // The link opens only from this callback, so a failed request or a non-200
                    // result_code makes the tap do nothing but log a warning.
                    PromotionNetwork.getInstance().newsLogAPI(mWebviewInfo, "log_click", new HttpClient.HttpRequestListener() {
                        @Override
                        public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {
                            if (!resultAPI.isSuccess()) {
                                Logger.w(Promotion.TAG, "[newsLogClick] request failed : " + resultAPI.toString());
                                return;
                            }
                            PromotionNetwork.ResponseNewsLogClick responseNewsLogClick = new PromotionNetwork.ResponseNewsLogClick(response.content);
                            if (responseNewsLogClick.result_code != 200) {
                                Logger.w(Promotion.TAG, "[newsLogClick] response failed : " + responseNewsLogClick.toString());
                                return;
                            }

                            Logger.i(Promotion.TAG, "[newsLogClick] success : " + responseNewsLogClick.toString());

                            String scheme = mWebviewInfo.banner_detail.banner_link;
                            int cid = responseNewsLogClick.id;
                            String tid = responseNewsLogClick.tail;

                            String finalLink = scheme + "&cid=" + cid + "&tid=" + tid;

                            processPromotionScheme(finalLink);

                            // Runs after the scheme is handled, from inside the HTTP callback
                            // rather than the touch event.
                            v.performClick();
                        }
                    });
                }
                return true;
            }
        });

        imageView.setVisibility(VISIBLE);
    }

    @Override
    @MainThread
    public void show(final long duration) {
        ImageLoader.getInstance().displayImage(mWebviewInfo.banner_detail.image_Url, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Both the failure and the success callbacks reveal the container and the banner;
                // only failure then asks the listener to close the view.
                if (targetMainLayout != null) {
                    targetMainLayout.setVisibility(VISIBLE);
                }
                imageBannerInstance.setVisibility(VISIBLE);

                if (mRequirementListener != null) {
                    mRequirementListener.shouldViewClosed(mRoot);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (targetMainLayout != null) {
                    targetMainLayout.setVisibility(VISIBLE);
                }
                imageBannerInstance.setVisibility(VISIBLE);

                // The open event is logged only after the image loads, and its reply is ignored.
                PromotionNetwork.getInstance().newsLogAPI(mWebviewInfo, "log_open", new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI resultAPI, HttpClient.HttpClientResponse response) {}
                });
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {}
        });
    }

    private void drawRemainTimeLayout() {
        // TextUtils.equals is false for null, so the remaining-time strip is shown only when
        // visible is exactly "y"; otherwise it is left as the layout declares.
        if (TextUtils.equals("y", mWebviewInfo.banner_detail.eventperiod.visible) == false) {
            return;
        }

        ConstraintLayout remainTimeLayout = mRoot.findViewById(Resource.getViewId(mContext, "promotion_banner_remain_time_layout"));
        remainTimeLayout.setVisibility(VISIBLE);

        remainTimeTitleTextView.setText(mWebviewInfo.banner_detail.eventperiod.message);
        remainTimeTextView.setText(mWebviewInfo.banner_detail.eventperiod.time);
    }

    private void setAutoTextSize() {
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // view가 아직 레이아웃 완료되지 않았으면
                    if (forceBtn.getMeasuredHeight() == 0) {
                        return true;
                    }

                    // Removed once a measured height exists, so the text size is computed a single
                    // time.
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    // The tablet flag is looked up by name in the host app's package.
                    int resId = mContext.getResources().getIdentifier("com_galvivo_sdk_is_tablet", "bool", mContext.getPackageName());

                    boolean isTablet = getResources().getBoolean(resId);
                    float ratio = isTablet ? 0.45f : 0.46f;
                    float scale = getResources().getDisplayMetrics().scaledDensity;
                    // The height is in pixels and setTextSize(float) takes sp, so the product is
                    // divided by scaledDensity; for example, a 100 px button on a phone gives 100
                    // × 0.46 / 2.0 = 23 sp at scaledDensity 2.0.
                    float size = (forceBtn.getMeasuredHeight() * ratio) / scale;

                    forceTextView.setTextSize(size);
                    // Returning false cancels this draw pass, so the next pass draws with the new
                    // text size.
                    return false;
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void drawOutline(PromotionNetwork.ResponseInit.WebviewInfo info) {
        ConstraintLayout forceLayout = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_banner_force_layout"));

        forceBtn = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_banner_force_btn"));
        forceTextView = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_banner_force_textview"));

        if (forceTextView != null) {
            forceTextView.setText(Resource.getString(HiveContext.INSTANCE.getResourceContext(), "hive_promotion_style_banner"));
        }

        forceLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down presses the button, move toggles it as the finger leaves or re-enters its
                // bounds, and up releases it; each animation starts only on a change of isOnForce.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // A repeated down while already pressed is consumed without restarting the
                        // animation.
                        if (true == isOnForce) {
                            return true;
                        }

                        isOnForce = true;
                        startForceOnAnimation();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (isViewInside(v, event)) {
                            if (isOnForce) {
                                break;
                            }

                            isOnForce = true;
                            startForceOnAnimation();
                        } else {
                            if (!isOnForce) {
                                break;
                            }

                            isOnForce = false;
                            startForceOffAnimation();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // An up event after the finger has moved out of the bounds only ends the
                        // gesture, since the button is already drawn released.
                        if (!isOnForce) {
                            break;
                        }

                        isOnForce = false;
                        startForceOffAnimation();

                        if (isViewInside(v, event)) {
                            // The close runs 300 ms after release, and only when the finger lifts
                            // inside the button.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mRequirementListener) {
                                        // The force button records the view's type and pid with
                                        // PromotionDialog before closing; the close button does
                                        // not.
                                        PromotionDialog.memorizeOffAutoParams(info.type_webview, info.pid);

                                        mRequirementListener.shouldViewClosed(mRoot);
                                        // Clearing the listener makes any later close request,
                                        // whether from another delayed run or a failed image load,
                                        // skip its null check.
                                        mRequirementListener = null;
                                    }
                                }
                            }, 300L);
                        }
                        break;
                    }

                    default:
                        // Other actions, such as a cancel, are not consumed and leave isOnForce
                        // unchanged.
                        return false;
                }
                return true;
            }
        });

        closeBtn = findViewById(Resource.getViewId(ConfigurationV1.getContext(), "promotion_view_banner_close_btn"));
        closeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same press, move and release handling as the force button, using isOnClose;
                // releasing inside only closes the view, with nothing recorded.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (true == isOnClose) {
                            return true;
                        }

                        isOnClose = true;
                        startCloseOnAnimation();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (isViewInside(v, event)) {
                            if (isOnClose) {
                                break;
                            }

                            isOnClose = true;
                            startCloseOnAnimation();
                        } else {
                            if (!isOnClose) {
                                break;
                            }

                            isOnClose = false;
                            startCloseOffAnimation();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        if (!isOnClose) {
                            break;
                        }

                        isOnClose = false;
                        startCloseOffAnimation();

                        if (isViewInside(v, event)) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mRequirementListener) {

                                        mRequirementListener.shouldViewClosed(mRoot);
                                        mRequirementListener = null;
                                    }
                                }
                            }, 300L);
                        }
                        break;
                    }

                    default:
                        return false;
                }
                return true;
            }
        });
    }


    /**
     * Only stores the container; show()'s image callbacks make it visible, so it must be set
     * before the image finishes loading.
     */
    public void addViewSelf(FrameLayout targetMainLayout) {
        this.targetMainLayout = targetMainLayout;
    }

    private boolean isViewInside(View v, MotionEvent event) {
        // Coordinates are local to the touched view and the edges count as inside; for a 200 px
        // wide view x = 200 is inside and x = 200.5 is outside.
        if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getMeasuredWidth() || event.getY() > v.getMeasuredHeight()) {
            return false;
        }
        return true;
    }


    private void startForceOnAnimation() {
        // The drawable is looked up by name each time, and a fresh animated drawable replaces the
        // button image so the transition restarts from its first frame.
        int drawableRes = Resource.getDrawableId(ConfigurationV1.getContext(), "promotion_banner_force_from_off_to_on");
        AnimatedVectorDrawableCompat compat = AnimatedVectorDrawableCompat.create(ConfigurationV1.getContext(), drawableRes);

        if (compat != null) {
            forceBtn.setImageDrawable(compat);
            compat.start();
        }

        // The text colour changes even when the animated drawable cannot be created.
        forceTextView.setTextColor(Resource.getColor(ConfigurationV1.getContext(), "com_galvivo_sdk_promotion_banner_force_text_on_color"));
    }

    private void startForceOffAnimation() {
        int drawableRes = Resource.getDrawableId(ConfigurationV1.getContext(), "promotion_banner_force_from_on_to_off");
        AnimatedVectorDrawableCompat compat = AnimatedVectorDrawableCompat.create(ConfigurationV1.getContext(), drawableRes);

        if (compat != null) {
            forceBtn.setImageDrawable(compat);
            compat.start();
        }

        forceTextView.setTextColor(Resource.getColor(ConfigurationV1.getContext(), "com_galvivo_sdk_promotion_banner_force_text_off_color"));
    }

    /**
     * The close animations change only the button image; the close button has no text colour to
     * switch.
     */
    private void startCloseOnAnimation() {
        int drawableRes = Resource.getDrawableId(ConfigurationV1.getContext(), "promotion_banner_close_from_down_to_up");
        AnimatedVectorDrawableCompat compat = AnimatedVectorDrawableCompat.create(ConfigurationV1.getContext(), drawableRes);

        if (compat != null) {
            closeBtn.setImageDrawable(compat);
            compat.start();
        }
    }

    private void startCloseOffAnimation() {
        int drawableRes = Resource.getDrawableId(ConfigurationV1.getContext(), "promotion_banner_close_from_up_to_down");
        AnimatedVectorDrawableCompat compat = AnimatedVectorDrawableCompat.create(ConfigurationV1.getContext(), drawableRes);

        if (compat != null) {
            closeBtn.setImageDrawable(compat);
            compat.start();
        }
    }
}
