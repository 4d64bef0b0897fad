package com.galvivo.module

/** A part of the SDK that registers with [HiveModuleManager] under its name. */
interface HiveModule {
    val hiveModuleName: String

    /** Versions of the module and of what it runs on, by [ModuleCheckName]. */
    fun getVersionInfo(): Map<String, String>
}
