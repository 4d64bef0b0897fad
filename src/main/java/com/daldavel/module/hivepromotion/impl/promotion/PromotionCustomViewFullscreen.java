package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.widget.ProgressBar;

/** A custom contents page over the whole screen, with a close button. */
public class PromotionCustomViewFullscreen extends PromotionViewFullscreen {

    public PromotionCustomViewFullscreen(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String state, PromotionViewRequirementListener listener) {
        super(context, webviewInfo, state, listener);
    }

    @Override
    String layoutName() {
        return "promotion_customview_full";
    }

    @Override
    void setLoadingBar(ProgressBar bar) {
        promotion_customview_loading_progress = bar;
    }
}
