package com.galvivo.configuration

import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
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

    /** The server zone; set before the SDK starts. */
    var zone = HiveZoneType.REAL

    var serverId: String?
        get() = Configuration.serverId
        set(value) { Configuration.serverId = value }

    val hiveCountry: String? get() = Configuration.hiveCountry

    /** The store channel the game is distributed through. */
    var channel = "HIVE"

    /** Passed to the SDK's HTTP connections unchanged. */
    var httpConnectTimeout = 0

    var useHercules = false

    var hiveOrientation = HiveOrientation.UNDEFINED

    /** Whether the v1 terms agreement is used instead of the v4 one. */
    var authV1Agreement = false

    /** The analytics log queue: how many logs one send takes, how many wait, and how often it sends. */
    var analyticsSendLimit = 0
    var analyticsQueueLimit = 0
    var analyticsSendCycleSeconds = 0

    /** The game's app id: its package name. */
    fun getAppId(): String = Android.context.packageName

    /** The version of the SDK's modules. */
    fun getModuleVersion(): String = Configuration.sdkVersion

    /** The "providers" entry for one sign-in provider, empty when the game gives none. */
    fun getProviderFromHiveConfig(name: String): JSONObject =
        hiveConfig.optJSONObject("providers")?.optJSONObject(name) ?: JSONObject()
}
