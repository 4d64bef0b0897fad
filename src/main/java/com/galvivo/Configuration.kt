package com.galvivo

/** The SDK's settings as the game reads them; they live in [com.galvivo.core.Configuration]. */
object Configuration {
    val gameLanguage: String get() = com.galvivo.core.Configuration.gameLanguage

    @JvmStatic
    fun getAppId(): String = com.galvivo.configuration.ConfigurationImpl.getAppId()
}
