/*
 * Stand-in for the store's billing service (Google Play's), which is not rebuilt: one market
 * module, registered at start-up as a market module is. It lists the products of
 * stubs/market/products.json; every purchase goes unpaid, and nothing is owned to restore.
 */
package com.galvivo.iapv4.standin

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import org.json.JSONArray
import org.json.JSONObject

class StandInMarket : IapV4Module, BaseMarketAPI {
    override val hiveModuleName = HiveModuleName.iapV4_Market_Google

    private val data = JSONObject(javaClass.getResourceAsStream("/market/products.json")!!.bufferedReader().use { it.readText() })
    private val balance get() = data.optInt("balance")

    override fun getVersionInfo(): Map<String, String> = emptyMap()

    override fun getMarketModuleInstance(): BaseMarketAPI = this

    private fun products(key: String): List<IAPV4.IAPV4Product> {
        val array = data.optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).map { i ->
            val p = array.getJSONObject(i)
            IAPV4.IAPV4Product(p.optString("productType"), p.optString("marketPid"), p.optString("currency"), p.optDouble("price"),
                p.optString("displayPrice"), p.optString("title"), p.optString("description"), p.toString(), p.optString("displayPrice"),
                p.optDouble("price"), p.optString("iconURL"), p.optInt("coinsReward"), p.toString())
        }
    }

    /** The data file's products, read once. */
    private val consumables = products("products")
    private val subscriptions = products("subscriptions")

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) =
        listener.onIAPV4ProductInfo(ResultAPI(), ArrayList(consumables), balance)

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) =
        listener.onIAPV4ProductInfo(ResultAPI(), ArrayList(subscriptions), balance)

    override fun getMarketProductInfo(marketPidList: List<String>?, listener: IAPV4.IAPV4ProductInfoListener) =
        listener.onIAPV4ProductInfo(ResultAPI(), ArrayList((consumables + subscriptions)
            .filter { marketPidList == null || it.marketPid in marketPidList }), balance)

    private fun unpaid(pid: String?, listener: IAPV4.IAPV4PurchaseListener) {
        val known = (consumables + subscriptions).any { it.marketPid == pid }
        listener.onIAPV4Purchase(
            if (known) ResultAPI(-6, ResultAPI.Code.IAPV4CancelPayment, "$pid was not paid for.")
            else ResultAPI(-1, ResultAPI.Code.IAPV4ResponseError, "$pid is not a product of this market."), null)
    }

    override fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener) =
        unpaid(marketPid, listener)

    override fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener) =
        unpaid(param.marketPid, listener)

    override fun restore(listener: IAPV4.IAPV4RestoreListener) =
        listener.onIAPV4Restore(ResultAPI(10, ResultAPI.Code.IAPV4RestoreNotOwned, "Nothing is owned."), ArrayList())

    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) = restore(listener)

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) =
        listener.onIAPV4TransactionFinish(ResultAPI(), marketPid)

    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) = listener.onIAPV4Balance(ResultAPI(), balance)

    /** Charging is paying, which never happens here: the balance stays. */
    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) = listener.onIAPV4Balance(ResultAPI(), balance)

    override fun checkPromotePurchase(listener: IAPV4.IAPV4CheckPromotePurchaseListener) =
        listener.onIAPV4CheckPromotePurchase(ResultAPI(), data.optString("promotedPid").ifEmpty { null })

    /** 0: no message needed any action. */
    override fun showInAppMessages(categoryId: Int, listener: (Int) -> Unit) = listener(0)

    class StandInMarketInitializer : Initializer<Unit> {
        override fun create(context: Context) {
            HiveModuleManager.discover(StandInMarket())
        }

        override fun dependencies(): List<Class<out Initializer<*>>> =
            listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }
}
