/*
 * Builds a Galaxy Store receipt from a product and the SDK's PurchaseVo, taking the receipt
 * string, unique ID and purchase log from its JSON and purchase ID. The passThroughParam sent with
 * the payment is stored as additional info when the object is created.
 */
package com.galvivo.iapv4.samsung

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject

class GalaxyStoreReceipt(product: IAPV4Product, val purchaseVo: PurchaseVo):
        IAPV4Receipt(IAPV4Type.SAMSUNG_GALAXYSTORE, product, 6) {
    val purchaseData: String = purchaseVo.jsonString
    val purchaseId: String = purchaseVo.purchaseId

    /**
     * Holds purchaseData and purchaseId as a JSON string; any failure while building it leaves an
     * empty string.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchaseData, purchaseVo.jsonString)
            put(HiveKeys.KEY_purchaseId, purchaseVo.purchaseId)
        }.toString()
    }.getOrElse { "" }
    override val uniqueId: String = purchaseVo.purchaseId
    /**
     * Same two keys as hiveiapReceipt but kept as a JSONObject, falling back to an empty object.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchaseData, purchaseVo.jsonString)
            put(HiveKeys.KEY_purchaseId, purchaseVo.purchaseId)
        }
    }.getOrElse { JSONObject() }

    override val bypassInfo: String = setBypassInfo()

    init {
        setAdditionalInfo(purchaseVo.passThroughParam)
    }

    override fun toString(): String {
        return StringBuilder(super.toString())
            .append("\n    PurchaseVo: ${purchaseVo.dump()}")
            .append("\n")
            .toString()
    }

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put("purchaseData", purchaseData)
        }
    }
}
