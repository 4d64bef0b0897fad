package com.galvivo.core.configuration

/** The look of the SDK's screens. */
enum class HiveTheme { HiveLight, HiveDark }
