package com.galvivo.core.configuration

/** The platform's server zone that the SDK talks to. */
enum class HiveZoneType(val value: String) { SANDBOX("sandbox"), TEST("test"), DEV("dev"), REAL("real") }
