package com.daldavel.module.hivepromotion.impl.promotion;

import com.galvivo.Promotion;
import com.galvivo.v1.ConfigurationV1;
import com.galvivo.v1.base.Property;

/** When the player last opened each badge target, in epoch seconds; a badge older than that is not shown. */
public class PromotionBadgeManager {
    private static String key(Promotion.PromotionBadgeTarget target) {
        return "promotion.badge_requested." + target.getValue();
    }

    private static Property property() {
        if (!Property.getInstance().isLoaded()) Property.getInstance().loadProperties(ConfigurationV1.getContext());
        return Property.getInstance();
    }

    public static void memorizeContentsRequest(Promotion.PromotionBadgeTarget target) {
        property().setValue(key(target), String.valueOf(System.currentTimeMillis() / 1000));
        property().writeProperties(ConfigurationV1.getContext());
    }

    /** 0 when the target was never opened. */
    public static long getTimeContentsRequested(Promotion.PromotionBadgeTarget target) {
        return Long.parseLong(property().getValue(key(target), "0"));
    }
}
