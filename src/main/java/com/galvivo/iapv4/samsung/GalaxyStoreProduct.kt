/*
 * Adapts a Samsung ProductVo to MarketProduct, either wrapping one from a details query or
 * building one from a bare ID, and exposes it as JSON.
 */
package com.galvivo.iapv4.samsung

import com.galvivo.iapv4.MarketProduct
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import org.json.JSONException
import org.json.JSONObject

class GalaxyStoreProduct : MarketProduct {

    var galaxyProduct: ProductVo
        internal set

    constructor(productVo: ProductVo) {
        galaxyProduct = productVo
    }

    /*
     * GalaxyStore 상품 ID만 입력 받았을 경우
     * JSON 객체를 생성하여 사용
     */
    constructor(product_id: String) {
        val jsonObj = JSONObject()

        jsonObj.put("mItemId", product_id)

        galaxyProduct = ProductVo(jsonObj.toString())
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        // Re-parses the stored jsonString on each call and throws JSONException when it is null;
        // toString catches that and prints null instead.
        return galaxyProduct.jsonString?.let { JSONObject(galaxyProduct.jsonString) } ?: throw JSONException("galaxyProduct was null")
    }

    override fun toString(): String {
        return "GalaxyStoreProduct Info : \n" + runCatching { toJSONObject().toString(4) }.getOrNull()
    }
}
