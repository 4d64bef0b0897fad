package com.galvivo.core

/**
 * Keys of the SDK's request JSON; each key is the constant's name without KEY_.
 */
enum class HiveKeys {
    KEY_language, KEY_game_language, KEY_device_country, KEY_hive_country, KEY_server_id,
    KEY_sdk_version, KEY_track, KEY_interface_version, KEY_build_time, KEY_timezone,
    KEY_analytics_id, KEY_app_version, KEY_app_version_display, KEY_age_gate_u13, KEY_is_url_encode,
    KEY_mac, KEY_mcc, KEY_mnc, KEY_mq_mac, KEY_mq_mcc, KEY_mq_mnc, KEY_mq_imei,
    KEY_oq_mac, KEY_oq_mcc, KEY_oq_mnc;

    val value: String get() = name.removePrefix("KEY_")
}
