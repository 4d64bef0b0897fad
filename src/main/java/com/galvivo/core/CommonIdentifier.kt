/*
 * Extension functions on org.json's JSONObject that write HiveKeys entries and fill in the common
 * identifier fields. Both put overloads and putCI write through putCheck. putCheck turns Kotlin
 * null into JSONObject.NULL and, if org.json rejects a value, logs a warning and stores
 * JSONObject.NULL instead. putCI takes default values from Platform, Configuration and Product and
 * writes only keys that are missing or hold JSONObject.NULL. Each function changes the receiver
 * and returns it, so calls can be chained.
 */
package com.galvivo.core

import org.json.JSONObject

/**
 * put with HiveKeys
 *
 * provide HiveKeys as function parameter to easily manage keys in JSONObject
 * @sample JSONObject.put(HiveKeys.KEY_language)
 * @sample JSONObject.put(HiveKeys.KEY_language, "en-US")
 */
fun JSONObject.put(key: HiveKeys): JSONObject = putCheck(key.value, JSONObject.NULL)
/**
 * For the listed keys a null value is dropped and the object is returned unchanged, so
 * put(KEY_mcc, null) keeps any earlier value or leaves the key absent, while a key in the else
 * branch, such as KEY_track, gets JSONObject.NULL stored.
 */
fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = when (key) {
    HiveKeys.KEY_language,
    HiveKeys.KEY_game_language,
    HiveKeys.KEY_device_country,
    HiveKeys.KEY_hive_country,
    HiveKeys.KEY_server_id,
    HiveKeys.KEY_sdk_version,
    HiveKeys.KEY_timezone,
    HiveKeys.KEY_analytics_id,
    HiveKeys.KEY_app_version,
    HiveKeys.KEY_app_version_display,
    HiveKeys.KEY_is_url_encode,
    HiveKeys.KEY_mac,
    HiveKeys.KEY_mcc,
    HiveKeys.KEY_mnc,
    HiveKeys.KEY_mq_mac,
    HiveKeys.KEY_mq_mcc,
    HiveKeys.KEY_mq_mnc,
    HiveKeys.KEY_mq_imei,
    HiveKeys.KEY_oq_mac,
    HiveKeys.KEY_oq_mcc,
    HiveKeys.KEY_oq_mnc -> {
        val v = checkJsonNull(value)
        // The check is against JSONObject.NULL, so passing JSONObject.NULL explicitly is skipped
        // the same way as Kotlin null.
        if (JSONObject.NULL == v) {
            this
        } else {
            putCheck(key.value, v)
        }
    }
    else -> putCheck(key.value, value)
}

/**
 * put Common Identifier
 *
 * if the common identifier does not exist in the object, put common identifier in the object
 */
internal fun JSONObject.putCI(): JSONObject {
    // isNull is true for a missing key and for a stored JSONObject.NULL, so a real value the
    // caller already put is never replaced.
    if (isNull(HiveKeys.KEY_language.value)) {
        putCheck(HiveKeys.KEY_language.value, Platform.language)
    }

    if (isNull(HiveKeys.KEY_game_language.value)) {
        putCheck(HiveKeys.KEY_game_language.value, Configuration.gameLanguage)
    }

    if (isNull(HiveKeys.KEY_device_country.value)) {
        putCheck(HiveKeys.KEY_device_country.value, Platform.country)
    }

    if (isNull(HiveKeys.KEY_hive_country.value)) {
        putCheck(HiveKeys.KEY_hive_country.value, Configuration.hiveCountry)
    }

    if (isNull(HiveKeys.KEY_server_id.value)) {
        putCheck(HiveKeys.KEY_server_id.value, Configuration.serverId)
    }

    if (isNull(HiveKeys.KEY_sdk_version.value)) {
        putCheck(HiveKeys.KEY_sdk_version.value, Configuration.sdkVersion)
    }

    if (isNull(HiveKeys.KEY_track.value)) {
        putCheck(HiveKeys.KEY_track.value, Configuration.trackVersion)
    }

    if (isNull(HiveKeys.KEY_interface_version.value)) {
        putCheck(HiveKeys.KEY_interface_version.value, Configuration.interfaceVersion)
    }

    if (isNull(HiveKeys.KEY_build_time.value)) {
        putCheck(HiveKeys.KEY_build_time.value, Configuration.sdkBuildTime)
    }

    if (isNull(HiveKeys.KEY_timezone.value)) {
        putCheck(HiveKeys.KEY_timezone.value, Configuration.timezone)
    }

    if (isNull(HiveKeys.KEY_analytics_id.value)) {
        putCheck(HiveKeys.KEY_analytics_id.value, Configuration.analyticsId)
    }

    if (isNull(HiveKeys.KEY_app_version.value)) {
        putCheck(HiveKeys.KEY_app_version.value, Product.buildVersion)
    }

    // Both the app version and its display key get Product.buildVersion.
    if (isNull(HiveKeys.KEY_app_version_display.value)) {
        putCheck(HiveKeys.KEY_app_version_display.value, Product.buildVersion)
    }

    // The key is added only when the flag is true; when it is false the key stays absent rather
    // than being set to false.
    if (isNull(HiveKeys.KEY_age_gate_u13.value) && Configuration.ageGateU13) {
        putCheck(HiveKeys.KEY_age_gate_u13.value, true)
    }

    if (isNull(HiveKeys.KEY_is_url_encode.value)) {
        putCheck(HiveKeys.KEY_is_url_encode.value, Configuration.isUrlEncode)
    }

    return this
}

/**
 * put checking if value is null
 */
internal fun JSONObject.putCheck(name: String, value: Any?): JSONObject {
    // org.json's put throws for non-finite numbers such as NaN, and the catch stores
    // JSONObject.NULL so the key is still present.
    return try {
        put(name, checkJsonNull(value))
    } catch (e: Exception) {
        Logger.coreLog("key: $name Exception - $e", Logger.LogType.Warning)
        put(name, JSONObject.NULL)
    }
}

/**
 * check if value is null
 *
 * if null, JSONObject.NULL is returned
 */
internal fun checkJsonNull(ref: Any?): Any = ref ?: JSONObject.NULL
