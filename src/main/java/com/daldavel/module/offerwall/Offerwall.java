package com.daldavel.module.offerwall;

import android.app.Activity;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;

/**
 * The offerwall for C2S and Unity: shown through the promotion controller, its state the
 * controller's offerwall state. Results reach the OfferwallCB as the OFFERWALL_* codes.
 */
public class Offerwall {
    public static final int OFFERWALL_OPEN = -11;
    public static final int OFFERWALL_CLOSE = -12;
    public static final int OFFERWALL_NETWORK_DISCONNECT = -13;
    public static final int OFFERWALL_ACTIVATION = -14;
    public static final int OFFERWALL_DEACTIVATION = -15;

    public interface OfferwallCB {
        void offerwallCallBack(int responseCode);
    }

    public interface OfferwallRewardCB {
        void offerwallRewardCallBack(int responseCode, String param1, int param2, String param3, String param4, int param5);
    }

    private OfferwallCB callback;

    public Offerwall(Activity activity) {
    }

    /** The id is the player's or the app's, as the caller uses it; the state is fetched again. */
    public void initialize(String id, boolean useUserId, OfferwallCB callback) {
        LoggerImpl.INSTANCE.i("Offerwall initialize");
        this.callback = callback;
        PromotionImpl.INSTANCE.updatePromotionData();
    }

    /** The promotion server's offerwall reports no rewards, so rewardCallback is never called. */
    public void initializeEx(String id, boolean useUserId, OfferwallCB callback, OfferwallRewardCB rewardCallback) {
        initialize(id, useUserId, callback);
    }

    public int getOfferwallState() {
        return PromotionImpl.INSTANCE.getOfferwallState() == Promotion.OfferwallState.ENABLED ? OFFERWALL_ACTIVATION : OFFERWALL_DEACTIVATION;
    }

    /** Opens the offerwall with the game's additional info, when it gives some. */
    public void showEx(String additionalInfo) {
        if (additionalInfo != null) PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
        PromotionImpl.INSTANCE.showOfferwall(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
                if (callback == null) return;
                if (!result.isSuccess()) callback.offerwallCallBack(OFFERWALL_NETWORK_DISCONNECT);
                else if (type == Promotion.PromotionViewResultType.OPENED) callback.offerwallCallBack(OFFERWALL_OPEN);
                else if (type == Promotion.PromotionViewResultType.CLOSED || type == Promotion.PromotionViewResultType.GOBACK) {
                    callback.offerwallCallBack(OFFERWALL_CLOSE);
                    callback.offerwallCallBack(getOfferwallState());
                }
            }
        });
    }
}
