/*
 * Resolves the registered market module for a module name, a module, or a store type. All
 * overloads funnel into the name-based lookup, which returns the registry's entry only when it
 * implements IapV4Module and null otherwise; the type overload first maps the store type to a
 * module name.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

interface IapV4Module : HiveModule {
    companion object {
        internal fun getMarket(hiveModuleName: String): IapV4Module? {
            val module = HiveModuleManager.getHiveModule(hiveModuleName)

            if (module is IapV4Module) {
                return module
            }

            return null
        }

        internal fun getMarket(hiveModule: HiveModule): IapV4Module? {
            return getMarket(hiveModule.hiveModuleName)
        }

        /**
         * Returns null without touching the registry when the type has no module name, for example
         * APPLE_APPSTORE or STEAM.
         */
        internal fun getMarket(iapV4Type: IAPV4Type): IapV4Module? {
            val hiveModuleName = getHiveModuleNameFromIapV4Type(iapV4Type)
            if (hiveModuleName != null) {
                return getMarket(hiveModuleName)
            }
            return null
        }

        private fun getHiveModuleNameFromIapV4Type(iapV4Type: IAPV4Type): String? {
            // Both Huawei types share one module name, and any type not listed falls to null;
            // GOOGLE_PLAYSTORE, for instance, becomes the Google market name and then goes to a
            // registry lookup.
            return when (iapV4Type) {
                IAPV4Type.ANIMATE_GO -> HiveModuleName.iapV4_Market_AnimateGo
                IAPV4Type.APPLE_APPSTORE -> null
                IAPV4Type.AMAZON_APPSTORE -> HiveModuleName.iapV4_Market_Amazon
                IAPV4Type.GOOGLE_PLAYSTORE -> HiveModuleName.iapV4_Market_Google
                IAPV4Type.ONESTORE -> HiveModuleName.iapV4_Market_OneStore
                IAPV4Type.SAMSUNG_GALAXYSTORE -> HiveModuleName.iapV4_Market_Samsung
                IAPV4Type.NOT_SELECTED -> null
                IAPV4Type.HIVESTORE -> HiveModuleName.iapV4_Market_HiveStore
                IAPV4Type.FUNTAP -> null
                IAPV4Type.HUAWEI_APPGALLERY -> HiveModuleName.iapV4_Market_Huawei
                IAPV4Type.STEAM -> null
                IAPV4Type.VIVO_APPSTORE -> HiveModuleName.iapV4_Market_Vivo
                IAPV4Type.TENCENT_MYAPP -> null
                IAPV4Type.HUAWEI_APPGALLERY_CHINA -> HiveModuleName.iapV4_Market_Huawei
                IAPV4Type.XIAOMI_APPSTORE -> HiveModuleName.iapV4_Market_Xiaomi
                IAPV4Type.OPPO_APPMARKET -> HiveModuleName.iapV4_Market_Oppo
                IAPV4Type.FACEBOOK_CLOUD_GAME -> HiveModuleName.iapV4_Market_Facebook_CloudGame
                IAPV4Type.NOWGG -> null
                IAPV4Type.HIVE_LEBI -> HiveModuleName.iapV4_Market_Lebi
                else -> null
            }
        }
    }

    /**
     * Returns the market's API object; the nullable type lets an implementation report that it has
     * none.
     */
    fun getMarketModuleInstance(): BaseMarketAPI?
}
