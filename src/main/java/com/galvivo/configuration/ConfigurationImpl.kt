package com.galvivo.configuration

import com.galvivo.base.Android
import org.json.JSONObject

/** The game's SDK settings, read from its asset hive.json. */
object ConfigurationImpl {
    private val hiveConfig: JSONObject by lazy {
        runCatching { JSONObject(Android.context.assets.open("hive.json").bufferedReader().use { it.readText() }) }
            .getOrDefault(JSONObject())
    }

    /** The "providers" entry for one sign-in provider, empty when the game gives none. */
    fun getProviderFromHiveConfig(name: String): JSONObject =
        hiveConfig.optJSONObject("providers")?.optJSONObject(name) ?: JSONObject()
}
