/*
 * These are the keys that modules register under with HiveModuleManager and that callers look them
 * up by. Each value equals its constant's name, so a lookup finds a module only when both sides
 * use the same constant.
 */
package com.galvivo.module

/** The names modules register under. */
object HiveModuleName {
    /**
     * ProviderGooglePlayGames registers under this name.
     */
    const val authV4_Provider_GooglePlayGames = "authV4_Provider_GooglePlayGames"
    const val iapV4_Market_Google = "iapV4_Market_Google"
    const val iapV4_Market_OneStore = "iapV4_Market_OneStore"
    const val iapV4_Market_Amazon = "iapV4_Market_Amazon"
    const val iapV4_Market_Samsung = "iapV4_Market_Samsung"
    const val iapV4_Market_Huawei = "iapV4_Market_Huawei"
    const val iapV4_Market_Oppo = "iapV4_Market_Oppo"
    const val iapV4_Market_Vivo = "iapV4_Market_Vivo"
    const val iapV4_Market_Xiaomi = "iapV4_Market_Xiaomi"
    const val iapV4_Market_Facebook_CloudGame = "iapV4_Market_Facebook_CloudGame"
    const val iapV4_Market_HiveStore = "iapV4_Market_HiveStore"
    const val iapV4_Market_Lebi = "iapV4_Market_Lebi"
    const val iapV4_Market_AnimateGo = "iapV4_Market_AnimateGo"
    /**
     * Repayment registers under this name.
     */
    const val iapV4_Repayment = "iapV4_Repayment"
}
