/*
 * Builds one refunded purchase from a server JSON object, read field by field in fromJson.
 */
package com.galvivo.iapv4.repayment.ui.model

import org.json.JSONObject

/** One refunded purchase of the account, as the platform's server lists it. */
class RepaymentItem(
    val marketId: Int,
    val state: RepaymentState,
    val pid: String,
    val title: String,
    val refundTime: String,
    val displayPrice: String,
    val isAppIdMatch: Boolean,
    val store: String?,
    val os: String?,
    val refundStore: String,
) {
    companion object {
        /**
         * Missing keys fall back to the org.json defaults (0, false, empty string), and an empty
         * store or os becomes null. A state string that names no RepaymentState, including a
         * missing key, makes valueOf throw IllegalArgumentException.
         */
        fun fromJson(json: JSONObject) = RepaymentItem(
            json.optInt("market_id"),
            RepaymentState.valueOf(json.optString("state")),
            json.optString("pid"),
            json.optString("title"),
            json.optString("refund_time"),
            json.optString("display_price"),
            json.optBoolean("is_app_id_match"),
            json.optString("store").ifEmpty { null },
            json.optString("os").ifEmpty { null },
            json.optString("refund_store"),
        )
    }
}
