package com.galvivo.standalone

/**
 * Events of the SDK's life that parts of the SDK and the game listen to; a URI that the game
 * hands to [processUri] reaches every listener.
 */
object HiveLifecycle {
    /** A signed-in player, known to the platform by vid (and to the social hub by uid), with their sessions. */
    class HiveAccount(var vid: String? = null) {
        var vidSession: String? = null
        var uid: String? = null
        var uidSession: String? = null
    }

    /** The player signed in now; its fields are empty when nobody is. */
    @JvmStatic
    val account = HiveAccount()

    interface HiveLifecycleListener {
        fun onInitializeFinished()
        fun onProcessUri(uri: String)
        fun onNetworkAvailable(isAvailable: Boolean)
        fun onAgreement()
        fun onSetupFinished()
        fun onReset()
        fun onSignIn(account: HiveAccount)
        fun onSignOut()
    }

    private val listeners = mutableListOf<HiveLifecycleListener>()

    @JvmStatic
    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        synchronized(listeners) { listeners += listener }
    }

    /** A URI the game received, such as "interwork://hive/iapupdated". */
    @JvmStatic
    fun processUri(uri: String) {
        synchronized(listeners) { listeners.toList() }.forEach { it.onProcessUri(uri) }
    }
}
