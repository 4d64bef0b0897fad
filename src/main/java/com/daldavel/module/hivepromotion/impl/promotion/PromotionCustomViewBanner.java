package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;

/** A custom contents page in a frame over the game, with a close button. */
public class PromotionCustomViewBanner extends PromotionCustomViewFullscreen {

    public PromotionCustomViewBanner(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String state, PromotionViewRequirementListener listener) {
        super(context, webviewInfo, state, listener);
    }

    @Override
    String layoutName() {
        return "promotion_customview_banner";
    }

    @Override
    FillType fillType() {
        return FillType.BANNER;
    }
}
