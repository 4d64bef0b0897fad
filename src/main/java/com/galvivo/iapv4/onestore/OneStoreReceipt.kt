/*
 * Wraps a store PurchaseData as an IAPV4Receipt. The constructor copies the purchase's fields once
 * into read-only properties, then builds the superclass's overridden values from them.
 * hiveiapReceipt packs the raw JSON and signature into one JSON string, purchaseLog carries the
 * store code, and uniqueId reuses the order id. toString and toJSON add the same copied fields to
 * the superclass output, so both show the purchase as it was at construction.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.PurchaseData
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

class OneStoreReceipt(product: IAPV4Product, val purchase: PurchaseData, val storeCode : String?) :
    IAPV4Receipt(IAPV4Type.ONESTORE, product, 6) {

    /**
     * Property initializers run top to bottom, so these copies must stay above the overrides that
     * read them, or those would see unset values.
     */
    val purchaseData: String = purchase.originalJson
    val signature: String = purchase.signature
    val orderId: String = purchase.orderId
    val packageName: String = purchase.packageName
    val productId: String = purchase.productId
    val purchaseTime = purchase.purchaseTime
    /**
     * The acknowledged flag is stored as 1 or 0, so toJSON writes a number rather than a boolean.
     */
    val acknowledgeState = if (purchase.isAcknowledged) 1 else 0
    val purchaseToken: String = purchase.purchaseToken
    val billingKey: String = purchase.billingKey
    val purchaseState = purchase.purchaseState
    val recurringState = purchase.recurringState
    val developerPayload: String? = purchase.developerPayload

    /**
     * If building the JSON throws, the receipt falls back to an empty string instead of failing
     * construction.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_data, purchaseData)
            put(HiveKeys.KEY_signature, signature)
        }.toString()
    }.getOrDefault("")

    override val uniqueId: String = orderId

    override val purchaseLog: JSONObject = runCatching{
        JSONObject().apply {
            put(HiveKeys.KEY_store_code, storeCode)
        }
    }.getOrElse { JSONObject() }

    /**
     * setAdditionalInfo runs only after setBypassInfo has produced the value stored here.
     * developerPayload may be null.
     */
    override val bypassInfo: String = setBypassInfo().also {
        setAdditionalInfo(developerPayload)
    }

    override fun toString(): String {
        return StringBuilder(super.toString()).apply {
            append("\n    purchaseData: ").append(purchaseData)
            append("\n    signature: ").append(signature)
            // A blank line separates the raw receipt from the parsed fields.
            append("\n")
            append("\n    orderId: ").append(orderId)
            append("\n    packageName: ").append(packageName)
            append("\n    productId: ").append(productId)
            append("\n    purchaseTime: ").append(purchaseTime)
            append("\n    acknowledgeState: ").append(acknowledgeState)
            append("\n    purchaseToken: ").append(purchaseToken)
            append("\n    billingKey: ").append(billingKey)
            append("\n    purchaseState: ").append(purchaseState)
            append("\n    recurringState: ").append(recurringState)
            append("\n    storeCode: ").append(storeCode)
            append("\n")
        }.toString()
    }

    /**
     * developerPayload is left out here and in toString.
     */
    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_purchaseData, purchaseData)
            put(HiveKeys.KEY_signature, signature)
            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_packageName, packageName)
            put(HiveKeys.KEY_productId, productId)
            put(HiveKeys.KEY_purchaseTime, purchaseTime)
            put(HiveKeys.KEY_acknowledgeState, acknowledgeState)
            put(HiveKeys.KEY_purchaseToken, purchaseToken)
            put(HiveKeys.KEY_billingKey, billingKey)
            put(HiveKeys.KEY_purchaseState, purchaseState)
            put(HiveKeys.KEY_recurringState, recurringState)
            put(HiveKeys.KEY_storeCode, storeCode)
        }
    }
}
