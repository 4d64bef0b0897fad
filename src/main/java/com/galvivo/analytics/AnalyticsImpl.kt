package com.galvivo.analytics

import com.daldavel.module.hivepromotion.base.HttpClient
import com.galvivo.core.Configuration
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

/** The game's analytics logs, sent to the platform's analytics server. */
object AnalyticsImpl {
    fun sendAnalyticsLog(log: JSONObject) = send("/analytics/log", log)

    /** One step of the user-entry funnel: its name and the data the game gives with it. */
    fun sendFunnelsLogs(name: String, data: String?) = send("/analytics/funnels", JSONObject().put("name", name).put("data", data))

    private fun send(path: String, log: JSONObject) =
        HttpClient.post("${Configuration.platformServerUrl}$path", log.putCI().toString(), 10) { result, _ ->
            if (!result.isSuccess) LoggerImpl.w("analytics log not sent: $result")
        }
}
