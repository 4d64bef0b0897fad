/*
 * Mutable process-wide values that start from the default locale, the default time zone and the
 * core library's build version. The others stay null, false, the light theme or the API interface
 * until something sets them.
 */
package com.galvivo.core

import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.configuration.HiveTheme
import java.util.Locale
import java.util.TimeZone

/**
 * The SDK-wide settings that requests carry. Unset values stay null.
 */
object Configuration {
    /**
     * Read once, when the object is first used. A later change to the device locale or zone does
     * not reach these values.
     */
    var gameLanguage: String = Locale.getDefault().language
    var hiveCountry: String? = null
    var serverId: String? = null
    var sdkVersion: String = com.prilerex.hivecore.BuildConfig.VERSION_NAME
    var trackVersion: String? = null
    var interfaceVersion: String? = null
    var sdkBuildTime: String? = null
    var timezone: String? = TimeZone.getDefault().id
    var analyticsId: String? = null
    var ageGateU13: Boolean = false
    var isUrlEncode: Boolean = false
    var googlePlayGamesServerClientId: String? = null
    var hiveTheme: HiveTheme = HiveTheme.HiveLight
    var hiveInterfaceType: HiveInterfaceType = HiveInterfaceType.API
    /** Where the platform's servers answer, for example "https://api.example.com". */
    var platformServerUrl: String? = null
}
