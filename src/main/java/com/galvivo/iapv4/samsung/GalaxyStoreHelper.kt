/*
 * Wraps the Samsung IapHelper so product lookups, payments, owned-list queries and consumption are
 * offered as Kotlin lambdas. The operation mode is fixed once at construction, and every request
 * then goes through the single iapHelper until disposeIapHelper releases it. Each listener
 * forwards a non-null ErrorVo with the SDK data, but replaces a null one with a fresh ErrorVo and
 * no data. consumeItem chains two SDK calls: it reads the full owned list, then consumes the first
 * matching purchase.
 */
package com.galvivo.iapv4.samsung

import android.content.Context
import com.prilerex.hivecore.Configuration
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

class GalaxyStoreHelper(context: Context) {

    /**
     * 인앱 결제에 필요한 요청을 하고, 응답을 처리하기 위한 Helper 객체.
     */
    private val iapHelper: IapHelper = IapHelper.getInstance(context)

    init {
        // Turns on the SDK's own error dialogs for every later request made through this helper.
        iapHelper.setShowErrorDialog(true)

        // Only the TEST zone selects the SDK test mode; every other zone value falls through to
        // production.
        if (Configuration.zone == Configuration.ZoneType.TEST) {
            // IapHelper 인스턴스 초기화하고 모드 정하기. 테스트, 실상품
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST)
        } else {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION)
        }
    }

    /**
     * 상품에 대한 정보를 얻기 위한 단계.
     *
     * @param productIds 상품 ID 1개 또는 여러개.
     * @param callback   onGetProducts 콜백을 받기 위한 callback
     */
    fun getProductsDetails(
        productIds: String,
        callback: (errorVo: ErrorVo?, introductoinProducts: ArrayList<ProductVo>?) -> Unit
    ) {
        iapHelper.getProductsDetails(productIds, object : OnGetProductsDetailsListener {
            override fun onGetProducts(errorVo: ErrorVo?, productList: ArrayList<ProductVo>?) {
                // When the SDK reports no ErrorVo, the product list is dropped and a new ErrorVo
                // is sent with null, so the callback never sees a null error object.
                if (errorVo != null) {
                    callback(errorVo, productList)
                } else {
                    callback.invoke(ErrorVo(), null)
                }
            }
        })
    }

    /**
     * 인앱 결제 시작.
     *
     * @param itemId          결제하고자 하는 상품 ID.
     * @param passThroughParam 서버쪽으로 전달할 임의의 정보
     * @param callback         구매결과 수신용 콜백
     */
    fun purchaseItem(
        itemId: String,
        passThroughParam: String = "",
        callback: (errorVo: ErrorVo?, purchaseVo: PurchaseVo?) -> Unit
    ) {
        // passThroughParam defaults to an empty string and comes back as
        // PurchaseVo.passThroughParam, which GalaxyStoreReceipt stores as additional info.
        iapHelper.startPayment(itemId, passThroughParam, object : OnPaymentListener {
            override fun onPayment(errorVo: ErrorVo?, purchaseVo: PurchaseVo?) {
                if (errorVo != null) {
                    callback(errorVo, purchaseVo)
                } else {
                    callback.invoke(ErrorVo(), null)
                }
            }
        })
    }

    /**
     * 구매한 list 목록 수신(구매 시 또는 소비/미소비 아이템 확인같은 용도로 사용)
     *
     * @param callback 소비성 상품의 보유 목록 수신용 콜백
     */
    fun getConsumableOwnedList(callback: (errorVo: ErrorVo?, ownedProductVoList: ArrayList<OwnedProductVo>?) -> Unit) {
        // The "item" type string selects consumable products in the owned-list query.
        getOwnedList("item", callback)
    }

    fun getSubscriptionOwnedList(callback: (errorVo: ErrorVo?, ownedProductVoList: ArrayList<OwnedProductVo>?) -> Unit) {
        getOwnedList("subscription", callback)
    }

    /**
     * The callback takes a non-null ErrorVo because the listener below always substitutes one when
     * the SDK gives null.
     */
    fun getOwnedList(
        productType: String,
        callback: (errorVo: ErrorVo, ownedProductVoList: ArrayList<OwnedProductVo>?) -> Unit
    ) {
        iapHelper.getOwnedList(productType, object : OnGetOwnedListListener {
            override fun onGetOwnedProducts(
                errorVo: ErrorVo?,
                ownedProductList: ArrayList<OwnedProductVo>?
            ) {
                if (errorVo != null) {
                    callback(errorVo, ownedProductList)
                } else {
                    callback.invoke(ErrorVo(), null)
                }
            }
        })
    }

    fun consumeItem(marketPid: String, callback: (errorVo: ErrorVo?, ownedProductVo: OwnedProductVo?) -> Unit) {
        // The lookup asks for "all" owned products and ignores the returned ErrorVo, so a failed
        // query ends the same way as finding no matching item.
        getOwnedList("all") { _: ErrorVo, ownedProductVoList: ArrayList<OwnedProductVo>? ->
            val filteredItems = ownedProductVoList?.filter { ownedVo ->
                return@filter ownedVo.itemId == marketPid
            }

            // A null list, or no entry whose itemId equals marketPid, ends with a fresh ErrorVo
            // and a null product.
            if (filteredItems.isNullOrEmpty()) {
                val errVo = ErrorVo()
                callback.invoke(errVo, null)
                return@getOwnedList
            }

            // 구독 상품은 소비하지 않고 성공으로 처리
            if (filteredItems[0].type == "subscription") {
                // Only the first match is checked: a subscription is not consumed, and it is
                // reported as success with code 0, an empty message and the owned item.
                val errVo = ErrorVo()
                errVo.setError(0,"")
                callback.invoke(errVo, filteredItems[0])
                return@getOwnedList
            }

            // Only the first matching entry's purchaseId is consumed, even when several owned
            // entries share the itemId.
            iapHelper.consumePurchasedItems(filteredItems[0].purchaseId, object : OnConsumePurchasedItemsListener {
                override fun onConsumePurchasedItems(
                    errorVo: ErrorVo?,
                    consumeList: java.util.ArrayList<ConsumeVo>?
                ) {
                    if (errorVo != null) {
                        // Success needs errorCode 0 and statusCode 0 on the first ConsumeVo;
                        // otherwise the SDK ErrorVo comes back with a null item.
                        if (errorVo.errorCode == 0 &&
                            consumeList?.get(0)?.statusCode == 0) {
                            callback.invoke(errorVo, filteredItems[0])
                        } else {
                            callback.invoke(errorVo, null)
                        }
                    } else {
                        callback.invoke(ErrorVo(), null)
                    }
                }
            })
        }
    }

    // ###############################################################################
    // # Dispose Method                                                            ###
    // ###############################################################################
    /**
     * IapHelper 해제
     */
    fun disposeIapHelper() {
        // The wrapper keeps no disposed flag, so later requests still go to this same helper
        // instance.
        iapHelper.dispose()
    }
}
