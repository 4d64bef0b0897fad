/*
 * Each call returns nothing and answers only through the listener passed in, so callers must wait
 * on that listener for the outcome. One implementation stands for one store, and IAPV4 calls
 * whichever market is selected.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4

/** A store's billing, as [IAPV4] drives the selected market. */
interface BaseMarketAPI {
    fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    fun getMarketProductInfo(marketPidList: List<String>?, listener: IAPV4.IAPV4ProductInfoListener)
    fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener)
    fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener)
    fun restore(listener: IAPV4.IAPV4RestoreListener)
    fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener)
    fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)
    fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener)
    /**
     * Reports through the same balance listener type as getBalanceInfo.
     */
    fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener)
    fun checkPromotePurchase(listener: IAPV4.IAPV4CheckPromotePurchaseListener)
    fun showInAppMessages(categoryId: Int, listener: (Int) -> Unit)
}
