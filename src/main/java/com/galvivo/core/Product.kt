package com.galvivo.core

/**
 * The host app; [HiveCoreInitializer] reads its version name at start-up.
 */
object Product {
    var buildVersion: String? = null
}
