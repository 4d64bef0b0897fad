package com.galvivo.promotion

import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.daldavel.module.hivepromotion.base.HttpClient
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork
import com.daldavel.module.view.util.PromotionUAShareDialog
import org.json.JSONArray
import org.json.JSONObject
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

    /** The banners of [getBannerInfo], each as the server gave it. */
    fun getBannerInfoString(campaignType: String?, bannerType: String?, listener: Promotion.PromotionBannerInfoListener) =
        getBannerInfo(campaignType, bannerType, object : Promotion.GetBannerInfoListener {
            override fun onGetBannerInfoData(result: ResultAPI, bannerInfo: String?) {
                val banners = runCatching { JSONArray(bannerInfo) }.getOrNull()
                listener.onReceiveInfo(result, banners?.let { b -> ArrayList((0 until b.length()).map { Promotion.PromotionBanner(b.getJSONObject(it)) }) })
            }
        })

    /** A promotion view's addresses as Mercury reports them: {"request_type":…, "viewinfo":[{url, postData}…]}. */
    fun getViewInfoWithViewTypeForMercury(requestType: Int, type: Promotion.PromotionViewType, isForced: Boolean, listener: Promotion.PromotionViewInfoWithJSONListener) {
        val webviewType = when (type) {
            Promotion.PromotionViewType.NEWS -> Promotion.PromotionWebviewType.NEWS
            Promotion.PromotionViewType.NOTICE -> Promotion.PromotionWebviewType.NOTICE
            else -> Promotion.PromotionWebviewType.BANNER
        }
        controller().getViewInfo(webviewType, null, isForced, mercuryViewInfo(requestType, listener))
    }

    fun getViewInfoWithCustomTypeForMercury(requestType: Int, type: Promotion.PromotionCustomType, contentsKey: String, listener: Promotion.PromotionViewInfoWithJSONListener) =
        controller().getViewInfo(type, contentsKey, mercuryViewInfo(requestType, listener))

    private fun mercuryViewInfo(requestType: Int, listener: Promotion.PromotionViewInfoWithJSONListener) = object : Promotion.PromotionViewInfoListener {
        override fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<Promotion.PromotionViewInfo>?) {
            listener.onReceiveInfo(result, viewInfo?.let { infos ->
                JSONObject().put("request_type", requestType).put("viewinfo", JSONArray(infos.map { it.toJSON() }))
            })
        }
    }

    fun getAppInvitationData(code: String, listener: Promotion.AppInvitationDataListener) = controller().getAppInvitationData(code, listener)

    /** The player who invited this one, from the promotion server. */
    fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener) {
        controller()
        PromotionNetwork.getInstance().appInvitationSenderInfo { resultApi, response ->
            val json = runCatching { JSONObject(response.content) }.getOrNull()
            when {
                !resultApi.isSuccess -> listener.onAppInvitationSenderInfo(resultApi, null)
                json == null || json.optInt("result_code") != 200 ->
                    listener.onAppInvitationSenderInfo(ResultAPI(ResultAPI.Code.PromotionResponseFailGetAppInvitationData, response.toString()), null)
                else -> listener.onAppInvitationSenderInfo(resultApi, Promotion.AppInvitationSenderInfo(json.optString("sender_vid")))
            }
        }
    }

    /** Shares [message] and [link] through the share sheet; [isShowDialog] is the caller's, the sheet is always shown. */
    fun showUAShare(message: String, link: String, isShowDialog: Boolean, listener: Promotion.PromotionShareListener?) =
        controller().showUAShare(message, link, listener?.let { l -> PromotionUAShareDialog.PromotionShareListener { l.onPromotionShare(it) } })
}
