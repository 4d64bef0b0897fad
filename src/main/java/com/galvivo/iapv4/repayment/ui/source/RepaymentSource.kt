package com.galvivo.iapv4.repayment.ui.source

import com.galvivo.IAPV4
import com.galvivo.core.Configuration
import com.galvivo.core.putCI
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The account's refunded items, from the platform's server. Items of the selected market come
 * first, those to repay before those repaid.
 */
internal class RepaymentSource(items: List<RepaymentItem>) {
    /** The markets whose items can be repaid here: the one IAPV4 has selected. */
    val selectedMarketIds: List<Int> = listOfNotNull(IAPV4.getSelectedMarket()?.value)

    private val sortedItems: List<RepaymentItem> = items.sortedWith(
        compareBy({ it.marketId !in selectedMarketIds }, { it.state.ordinal }, { it.refundTime })
    )

    /** A row per item of the selected market, and one summary row per other market, store, os and refund store. */
    val sortedList: List<RepaymentItem> = sortedItems.distinctBy {
        if (it.marketId in selectedMarketIds) it else listOf(it.marketId, it.store, it.os, it.refundStore)
    }

    /** Items of that market, store, os and refund store still to repay. */
    fun getRemainCount(marketId: Int, store: String?, os: String?, refundStore: String): Int = sortedItems.count {
        it.marketId == marketId && it.store == store && it.os == os && it.refundStore == refundStore && it.state == RepaymentState.Require
    }

    /** Whether the game may start: nothing of the selected market is left to repay. */
    fun isDone(): Boolean = sortedList.none { it.marketId in selectedMarketIds && it.state == RepaymentState.Require }

    companion object {
        /** Blocks: run it off the main thread. */
        fun load(vid: String?, appId: String): RepaymentSource {
            val request = JSONObject().put("vid", vid).put("app_id", appId).putCI()
            val connection = URL("${Configuration.platformServerUrl}/repayment/list").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val items = response.getJSONArray("items")
            return RepaymentSource((0 until items.length()).map { RepaymentItem.fromJson(items.getJSONObject(it)) })
        }
    }
}
