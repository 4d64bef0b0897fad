package com.galvivo.promotion

import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ui.Resource
import com.galvivo.v1.ConfigurationV1
import com.daldavel.module.hivepromotion.impl.PromotionImpl as Controller

/**
 * The promotion controller as the SDK's v4 API presents it. Each call goes to the Java controller
 * (its screens, network and badge logic), with the v1 configuration pointed at the app and the
 * game's current Activity and the image loader set up.
 */
object PromotionImpl {
    private fun controller(): Controller {
        val activity = HiveActivity.getRecentActivity()
        ConfigurationV1.setContext(activity.applicationContext)
        ConfigurationV1.setMainActivity(activity)
        Resource.initImageLoader()
        return Controller.getInstance()
    }

    /** Fetches the promotion data again: offerwall state, banner details and the news navigation. */
    fun updatePromotionData() = controller().initialize()

    fun getOfferwallState(): Promotion.OfferwallState = controller().offerwallState

    fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener) = controller().getBadgeInfo(listener)

    fun getViewInfo(type: Promotion.PromotionCustomType, contentsKey: String, listener: Promotion.PromotionViewInfoListener) =
        controller().getViewInfo(type, contentsKey, listener)

    /** [menu]: the news menu to open on; the Java controller opens on the first. */
    fun showPromotion(type: Promotion.PromotionViewType, isForced: Boolean, menu: String?, listener: Promotion.PromotionViewListener?) =
        controller().showPromotion(type, isForced, listener)

    /** [isFullscreen] is the custom view's own setting; the Java controller takes it from the server. */
    fun showCustomContents(type: Promotion.PromotionCustomType, contentsKey: String, isFullscreen: Boolean, listener: Promotion.PromotionViewListener?) =
        controller().showCustomContents(type, contentsKey, listener)

    fun showReview(listener: Promotion.PromotionViewListener?) = controller().showReview(listener)

    fun showNativeReview() = controller().showNativeReview()

    fun showExit(listener: Promotion.PromotionViewListener?) = controller().showExit(listener)

    fun showOfferwall(listener: Promotion.PromotionViewListener?) = controller().showOfferwall(listener)

    fun setAdditionalInfo(additionalInfo: String) = controller().setAdditionalInfo(additionalInfo)

    fun getAdditionalInfo(): String = controller().additionalInfo

    fun getBannerInfo(campaignType: String?, bannerType: String?, listener: Promotion.GetBannerInfoListener) =
        controller().getBannerInfo(campaignType, bannerType, listener)
}
