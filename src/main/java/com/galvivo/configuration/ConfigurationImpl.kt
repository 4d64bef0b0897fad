package com.galvivo.configuration

import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveTheme
import org.json.JSONObject

/** The game's SDK settings, read from its asset hive.json. */
object ConfigurationImpl {
    private val hiveConfig: JSONObject by lazy {
        runCatching { JSONObject(Android.context.assets.open("hive.json").bufferedReader().use { it.readText() }) }
            .getOrDefault(JSONObject())
    }

    fun getHiveTheme(): HiveTheme = Configuration.hiveTheme

    /** Whether the game shows the cross-promotion banner over its window. */
    var crossPromotionBannerShowing = false

    /** The version of the SDK's modules. */
    fun getModuleVersion(): String = Configuration.sdkVersion

    /** The "providers" entry for one sign-in provider, empty when the game gives none. */
    fun getProviderFromHiveConfig(name: String): JSONObject =
        hiveConfig.optJSONObject("providers")?.optJSONObject(name) ?: JSONObject()
}
