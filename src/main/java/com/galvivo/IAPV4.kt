/*
 * Hands each in-app purchase call to one selected market and answers the caller itself when no
 * market can take it. marketConnect keeps the IAPV4Type values for which IapV4Module has a market,
 * and selects one at once only when there is exactly one. Otherwise showMarketSelection or
 * setMarketSelection chooses the market. Every product, purchase, restore, balance and promotion
 * call resolves the market through market(); when that gives null, the call answers its listener
 * with the -7 need-connect result and null or 0 data. The connected list, the selection, uid and
 * the WeChat values all live in this singleton, so a selection must exist before those calls reach
 * a market.
 */
package com.galvivo

import android.app.AlertDialog
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Module
import java.util.UUID
import org.json.JSONObject

/**
 * In-app purchase: connects to the markets whose modules the app registered (see [IapV4Module]),
 * keeps the selected one, and hands each purchase call to that market's [BaseMarketAPI].
 */
object IAPV4 {

    /**
     * value is the numeric code of each market and displayName is the label that
     * showMarketSelection shows the player.
     */
    enum class IAPV4Type(val value: Int, val displayName: String) {
        NOT_SELECTED(0, "NotSelected"),
        APPLE_APPSTORE(1, "AppleAppStore"),
        GOOGLE_PLAYSTORE(2, "GooglePlayStore"),
        HIVE_LEBI(3, "HiveLebi"),
        ONESTORE(4, "OneStore"),
        AMAZON_APPSTORE(5, "AmazonAppStore"),
        SAMSUNG_GALAXYSTORE(6, "SamsungGalaxyStore"),
        HUAWEI_APPGALLERY(7, "HuaweiAppGallery"),
        FUNTAP(8, "Funtap"),
        OPPO_APPMARKET(9, "OppoAppMarket"),
        VIVO_APPSTORE(10, "VivoAppStore"),
        TENCENT_MYAPP(11, "TencentMyApp"),
        XIAOMI_APPSTORE(12, "XiaomiAppStore"),
        HUAWEI_APPGALLERY_CHINA(13, "HuaweiAppGalleryChina"),
        FACEBOOK_CLOUD_GAME(14, "FacebookCloudGame"),
        HIVESTORE(15, "HiveStore"),
        STEAM(16, "Steam"),
        NOWGG(17, "NowGG"),
        ANIMATE_GO(18, "AnimateGo");

        companion object {
            /**
             * Scans the entries in declaration order for a matching value: findValue(2) is
             * GOOGLE_PLAYSTORE, and an unknown code such as 99 gives null.
             */
            @JvmStatic
            fun findValue(value: Int): IAPV4Type? = values().firstOrNull { it.value == value }
        }
    }

    /** A product as its market lists it; originalJson is the market's own record. */
    class IAPV4Product(
        val productType: String?,
        val marketPid: String?,
        val currency: String?,
        val price: Double,
        val displayPrice: String?,
        val title: String?,
        val description: String?,
        val originalJson: String?,
        val displayOriginalPrice: String?,
        val originalPrice: Double,
        val iconURL: String?,
        val coinsReward: Int,
        val originalMarketJson: String?,
    ) {
        /**
         * Prints only the pid, title and display price, not the market's JSON.
         */
        override fun toString() = "IAPV4Product($marketPid, $title, $displayPrice)"
    }

    /** A paid purchase, as a market proves it. */
    abstract class IAPV4Receipt {
        abstract val type: IAPV4Type
        abstract val product: IAPV4Product?
        abstract val iapPayload: String?
        abstract val quantity: Int
        abstract val bypassInfo: String
        abstract val hiveiapReceipt: String
        abstract fun toJSON(): JSONObject
    }

    /**
     * oldMarketPid is the subscription being replaced, as purchaseSubscriptionUpdate fills it;
     * every field may be null.
     */
    class IAPV4PurchaseParam(val marketPid: String?, val oldMarketPid: String?, val iapPayload: String?, val offerToken: String?) {
        class Builder {
            private var marketPid: String? = null
            private var oldMarketPid: String? = null
            private var iapPayload: String? = null
            private var offerToken: String? = null

            fun setMarketPid(marketPid: String?) = apply { this.marketPid = marketPid }
            fun setOldMarketPid(oldMarketPid: String?) = apply { this.oldMarketPid = oldMarketPid }
            fun setIapPayload(iapPayload: String?) = apply { this.iapPayload = iapPayload }
            fun setOfferToken(offerToken: String?) = apply { this.offerToken = offerToken }

            /** Reads marketPid, oldMarketPid, iapPayload and offerToken from a JSON object; bad JSON sets nothing. */
            fun setFromJson(json: String?) = apply {
                // A null json becomes "", which fails to parse, so the builder keeps its current
                // values.
                val o = runCatching { JSONObject(json ?: "") }.getOrNull() ?: return@apply
                // After a successful parse all four fields are overwritten, and a missing or empty
                // key becomes null: {"marketPid":"a"} sets marketPid "a" and clears any offerToken
                // set earlier.
                marketPid = o.optString("marketPid").ifEmpty { null }
                oldMarketPid = o.optString("oldMarketPid").ifEmpty { null }
                iapPayload = o.optString("iapPayload").ifEmpty { null }
                offerToken = o.optString("offerToken").ifEmpty { null }
            }

            fun build() = IAPV4PurchaseParam(marketPid, oldMarketPid, iapPayload, offerToken)
        }
    }

    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, marketList: ArrayList<IAPV4Type>?)
    }

    interface IAPV4ProductInfoListener {
        /**
         * On the no-market path productInfoList is null and balance is 0.
         */
        fun onIAPV4ProductInfo(result: ResultAPI, productInfoList: ArrayList<IAPV4Product>?, balance: Int)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, receiptList: ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        /**
         * When no market is selected, the marketPid passed in comes back unchanged with the
         * failure.
         */
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String?)
    }

    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?)
    }

    /**
     * Replaced only by a marketConnect that finds at least one market; it stays empty until then.
     */
    private var connectedMarkets: List<IAPV4Type> = emptyList()
    /**
     * Null means nothing is chosen, so market() gives null and every call fails with needMarket().
     */
    private var selectedMarket: IAPV4Type? = null
    /**
     * Read only by getAccountUuid; null there gives a null UUID.
     */
    private var uid: String? = null
    internal var wechatAppId: String? = null
    internal var wechatPaymentKey: String? = null

    /** Finds the markets the app has; one market is selected at once, several wait for a selection. */
    fun marketConnect(listener: IAPV4MarketInfoListener) {
        // The filter keeps enum order, so markets are listed by ascending value.
        val available = IAPV4Type.values().filter { IapV4Module.getMarket(it) != null }
        // With no module present, the connected list and the selection from any earlier connect
        // are left as they were.
        if (available.isEmpty()) {
            listener.onIAPV4MarketInfo(ResultAPI(-2, ResultAPI.Code.IAPV4MarketNotSupported, "No market module is in this app."), null)
            return
        }
        connectedMarkets = available
        // An earlier selection that is still available is kept. Otherwise one market is selected,
        // or null when there are several: [GOOGLE_PLAYSTORE] selects Google, while
        // [GOOGLE_PLAYSTORE, ONESTORE] leaves null.
        if (selectedMarket !in available) selectedMarket = available.singleOrNull()
        // The listener gets a new ArrayList, so changing it does not touch connectedMarkets.
        listener.onIAPV4MarketInfo(ResultAPI(), ArrayList(available))
    }

    /** Lets the player pick one of the connected markets; the listener gets the one picked. */
    fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        // With zero or one connected market no dialog opens: the selection becomes that market or
        // null, and the result is success even when the list is empty.
        if (connectedMarkets.size <= 1) {
            selectedMarket = connectedMarkets.singleOrNull()
            listener.onIAPV4MarketInfo(ResultAPI(), ArrayList(connectedMarkets))
            return
        }
        // The dialog items are in connectedMarkets order, so which indexes straight into that
        // list.
        AlertDialog.Builder(HiveActivity.getRecentActivity())
            .setItems(connectedMarkets.map { it.displayName }.toTypedArray()) { _, which ->
                selectedMarket = connectedMarkets[which]
                // The listener gets a one-element list holding the picked market.
                listener.onIAPV4MarketInfo(ResultAPI(), arrayListOf(connectedMarkets[which]))
            }
            .setOnCancelListener { listener.onIAPV4MarketInfo(ResultAPI(-6, ResultAPI.Code.IAPV4CancelMarketSelect, "No market was selected."), null) }
            .show()
    }

    /**
     * Not checked against connectedMarkets: market() looks the type up in IapV4Module directly,
     * and null turns every market call off.
     */
    fun setMarketSelection(type: IAPV4Type?) {
        selectedMarket = type
    }

    fun getSelectedMarket(): IAPV4Type? = selectedMarket

    /**
     * Null when nothing is selected or when IapV4Module has no market for the selection.
     */
    private fun market(): BaseMarketAPI? = selectedMarket?.let { IapV4Module.getMarket(it)?.getMarketModuleInstance() }

    /**
     * Every fallback uses errorCode -7 with Code.IAPV4NeedMarketConnect.
     */
    private fun needMarket() = ResultAPI(-7, ResultAPI.Code.IAPV4NeedMarketConnect, "Connect to a market and select one first.")

    /**
     * When market() is null the listener is called at once, on the caller's thread, with the
     * needMarket() failure.
     */
    fun getProductInfo(listener: IAPV4ProductInfoListener) =
        market()?.getProductInfo(listener) ?: listener.onIAPV4ProductInfo(needMarket(), null, 0)

    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) =
        market()?.getSubscriptionProductInfo(listener) ?: listener.onIAPV4ProductInfo(needMarket(), null, 0)

    fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4ProductInfoListener) =
        market()?.getMarketProductInfo(marketPidList, listener) ?: listener.onIAPV4ProductInfo(needMarket(), null, 0)

    /**
     * Uses a quantity of 1.
     */
    fun purchase(pid: String, iapPayload: String?, listener: IAPV4PurchaseListener) = purchase(pid, iapPayload, 1, listener)

    fun purchase(pid: String, iapPayload: String?, quantity: Int, listener: IAPV4PurchaseListener) =
        market()?.purchase(pid, iapPayload, quantity, listener) ?: listener.onIAPV4Purchase(needMarket(), null)

    fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) =
        market()?.purchaseSubscription(param, listener) ?: listener.onIAPV4Purchase(needMarket(), null)

    /** The older form of [purchaseSubscription]: sku is the subscription being replaced. */
    fun purchaseSubscriptionUpdate(pid: String, sku: String?, iapPayload: String?, listener: IAPV4PurchaseListener) =
        purchaseSubscription(IAPV4PurchaseParam.Builder().setMarketPid(pid).setOldMarketPid(sku).setIapPayload(iapPayload).build(), listener)

    /**
     * On the no-market path the receipt list is null.
     */
    fun restore(listener: IAPV4RestoreListener) = market()?.restore(listener) ?: listener.onIAPV4Restore(needMarket(), null)

    fun restoreSubscription(listener: IAPV4RestoreListener) =
        market()?.restoreSubscription(listener) ?: listener.onIAPV4Restore(needMarket(), null)

    /**
     * The marketPid is passed back to the listener even on failure.
     */
    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) =
        market()?.transactionFinish(marketPid, listener) ?: listener.onIAPV4TransactionFinish(needMarket(), marketPid)

    /**
     * The balance reported on failure is 0.
     */
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) = market()?.getBalanceInfo(listener) ?: listener.onIAPV4Balance(needMarket(), 0)

    /**
     * With no market, the listener gets the needMarket() failure with balance 0.
     */
    fun showCharge(listener: IAPV4BalanceInfoListener) = market()?.showCharge(listener) ?: listener.onIAPV4Balance(needMarket(), 0)

    /**
     * On the no-market path marketPid is null.
     */
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) =
        market()?.checkPromotePurchase(listener) ?: listener.onIAPV4CheckPromotePurchase(needMarket(), null)

    /** The listener gets the market's response code; -1 when no market is selected. */
    fun showInAppMessages(categoryId: Int, listener: (Int) -> Unit) = market()?.showInAppMessages(categoryId, listener) ?: listener(-1)

    /**
     * getAccountUuid derives its UUID from this value, and null clears it.
     */
    fun setUid(uid: String?) {
        this.uid = uid
    }

    /** The id a market keeps for the player's purchases: a UUID derived from the player's uid. */
    fun getAccountUuid(): String? = uid?.let { UUID.nameUUIDFromBytes(it.toByteArray()).toString() }

    /**
     * Kept in the internal wechatAppId field for code in this module to read.
     */
    fun setWechatAppId(appId: String) {
        wechatAppId = appId
    }

    /**
     * Kept in the internal wechatPaymentKey field.
     */
    fun setWechatPaymentKey(key: String) {
        wechatPaymentKey = key
    }
}
