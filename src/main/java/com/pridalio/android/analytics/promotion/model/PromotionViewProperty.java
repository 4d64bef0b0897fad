/*
 * Wraps a promotion's position JSON object and gives it back as JSON text from toString; the same
 * object is kept, so later changes to it show there.
 */
package com.pridalio.android.analytics.promotion.model;

import org.json.JSONObject;

/** Where a promotion is shown: its record's impressionPosition, as given. */
public class PromotionViewProperty {
    private final JSONObject position;

    private PromotionViewProperty(JSONObject position) {
        this.position = position;
    }

    public static PromotionViewProperty createWithMap(JSONObject position) {
        return new PromotionViewProperty(position);
    }

    @Override
    public String toString() {
        return position.toString();
    }
}
