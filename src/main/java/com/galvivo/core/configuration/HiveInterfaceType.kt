package com.galvivo.core.configuration

/** How the game reaches the SDK. */
enum class HiveInterfaceType { API, C2S }
