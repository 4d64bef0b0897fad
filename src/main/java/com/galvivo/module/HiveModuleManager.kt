/*
 * Keeps one module per name in a concurrent map, so threads can register and look up at once.
 */
package com.galvivo.module

import java.util.concurrent.ConcurrentHashMap

/** The registered modules, found by their names. */
object HiveModuleManager {
    private val modules = ConcurrentHashMap<String, HiveModule>()

    fun discover(module: HiveModule) {
        // A later module of the same name replaces the earlier one, and an unknown name then looks
        // up as null.
        modules[module.hiveModuleName] = module
    }

    fun getHiveModule(hiveModuleName: String): HiveModule? = modules[hiveModuleName]
}
