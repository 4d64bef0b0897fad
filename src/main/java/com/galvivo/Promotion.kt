package com.galvivo

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The promotion types that the game, the C2S, JNI and Unity bridges and the promotion controller
 * share: views, results, badges, banners and app invitations.
 */
object Promotion {
    const val TAG = "Promotion"

    /** The promotion server's banners of that campaign and banner type, as its JSON text. */
    @JvmStatic
    fun getBannerInfo(campaignType: String?, bannerType: String?, uid: String?, listener: GetBannerInfoListener) {
        com.galvivo.promotion.PromotionImpl.getBannerInfo(campaignType, bannerType, listener)
    }

    /** Opens the news screen; [giftPidList] marks the banners whose gifts the player has. */
    @JvmStatic
    fun showNews(menu: String?, giftPidList: ArrayList<Int>?, listener: PromotionViewListener?) =
        com.galvivo.promotion.PromotionImpl.showPromotion(PromotionViewType.NEWS, true, menu, listener)

    /** The web views the promotion server describes, by their server names. */
    enum class PromotionWebviewType(val value: String) {
        OFFERWALL("offerwall"), BANNER_DETAIL("banner_detail"), COMPANION("companion"), NEWS("news"),
        NOTICE("notice"), BANNER("banner"), CUSTOM_BOARD("custom_board"), CUSTOM_VIEW("custom_view"),
        SPOT("spot"), DIRECT("direct"), ALL("all")
    }

    enum class PromotionViewType { NEWS, NOTICE, BANNER, BANNERLEGACY }

    enum class PromotionCustomType { VIEW, BOARD, SPOT, DIRECT }

    enum class PromotionViewResultType { OPENED, CLOSED, GOBACK, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT }

    enum class PromotionBadgeTarget(val value: String) { NEWS("news"), NOTICE("notice"), CUSTOMVIEW("customview"), CUSTOMBOARD("customboard") }

    enum class OfferwallState { ENABLED, DISABLED, UNKNOWN }

    /** A view the game may open itself: its address and what to post to it. */
    class PromotionViewInfo(val url: String, val postData: JSONObject?) {
        fun toJSON(): JSONObject = JSONObject().put("url", url).put("postData", postData?.toString() ?: "")
    }

    /** A "new" mark on a target, for one contents key. */
    class PromotionBadge(val target: PromotionBadgeTarget, val contentsKey: String, val badgeType: String) {
        fun toJSON(): JSONObject = JSONObject().put("target", target.value).put("contentsKey", contentsKey).put("badgeType", badgeType)
    }

    /** A banner as the server gave it. */
    class PromotionBanner(val originBannerJsonObj: JSONObject)

    class AppInvitationSenderInfo(val senderVid: String)

    /** One invitation campaign: rewarded for each friend (each) or at counts (stage). */
    open class AppInvitationCampaign(json: JSONObject) {
        val title: String = json.optString("title")
        val description: String = json.optString("description")
        val imageUrl: String = json.optString("image_url")
        val order: Int = json.optInt("order")
        val campaignId: String = json.optString("campaign_id")
        val item: JSONObject? = json.optJSONObject("item")
        val count: Int = json.optInt("count")
        val limit: Int = json.optInt("limit")
    }

    class AppInvitationCampaignStage(json: JSONObject) : AppInvitationCampaign(json)

    /** The player's invitation: its message, links, QR code and campaigns. */
    class AppInvitationData(jsonString: String) {
        private val json = JSONObject(jsonString)
        val inviteMessage: String = json.optString("invite_message")
        val inviteCommonLink: String = json.optString("invite_common_link")
        val inviteHivemsgLink: String = json.optString("invite_hivemsg_link")
        val qrcode: ByteArray = Base64.decode(json.optString("qrcode"), Base64.DEFAULT)
        val eachCampaignList: List<AppInvitationCampaign> = list("each_campaign_list") { AppInvitationCampaign(it) }
        val stageCampaignList: List<AppInvitationCampaignStage> = list("stage_campaign_list") { AppInvitationCampaignStage(it) }

        private fun <T> list(key: String, make: (JSONObject) -> T): List<T> {
            val array = json.optJSONArray(key) ?: JSONArray()
            return (0 until array.length()).map { make(array.getJSONObject(it)) }
        }
    }

    interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, viewResultType: PromotionViewResultType)
    }

    interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
    }

    interface PromotionViewInfoWithJSONListener {
        fun onReceiveInfo(result: ResultAPI, viewInfo: JSONObject?)
    }

    interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfo: ArrayList<PromotionBadge>?)
    }

    interface PromotionBannerInfoListener {
        fun onReceiveInfo(result: ResultAPI, bannerInfo: ArrayList<PromotionBanner>?)
    }

    interface GetBannerInfoListener {
        fun onGetBannerInfoData(result: ResultAPI, bannerInfo: String?)
    }

    interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?)
    }

    interface AppInvitationSenderInfoListener {
        fun onAppInvitationSenderInfo(result: ResultAPI, senderInfo: AppInvitationSenderInfo?)
    }

    interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }
}
