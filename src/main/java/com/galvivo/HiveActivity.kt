/*
 * Once track registers lifecycle callbacks on the Application, this object keeps a weak reference
 * to the game's latest created or resumed Activity. Because the reference is weak, it never keeps
 * an Activity alive. Result listeners sit in a list guarded by its own lock. attachBaseContext
 * gives SDK screens a context whose locale is the core configuration's game language.
 */
package com.galvivo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.ui.OnActivityLifecycle
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The game's Activities as the SDK sees them: the most recent one, and the results that the game
 * forwards from onActivityResult to the SDK's listeners.
 */
object HiveActivity {
    /**
     * Null until track runs and an Activity is created. Destruction does not clear it, so it may
     * still point at a finished Activity until garbage collection empties the reference.
     */
    private var recent: WeakReference<Activity>? = null
    private val listeners = mutableListOf<OnActivityLifecycle>()

    internal fun track(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Both creation and resume update it, so returning to an older Activity makes that one
            // recent again.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { recent = WeakReference(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) { recent = WeakReference(activity) }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** An SDK Activity's context, in the game's language. */
    @JvmStatic
    fun attachBaseContext(base: Context): Context {
        val config = Configuration(base.resources.configuration)
        // The language is read as a BCP 47 tag, for example "ko" or "zh-Hant".
        config.setLocale(Locale.forLanguageTag(com.galvivo.core.Configuration.gameLanguage))
        return base.createConfigurationContext(config)
    }

    @JvmStatic
    fun getRecentActivity(): Activity =
        recent?.get() ?: throw IllegalStateException("No Activity of the game has started yet.")

    @JvmStatic
    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Adding the same listener twice stores it twice, so it gets each result twice; removing
        // it takes out one entry.
        synchronized(listeners) { listeners += listener }
    }

    @JvmStatic
    fun unregisterHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        synchronized(listeners) { listeners -= listener }
    }

    /** The game's Activity forwards its onActivityResult here. */
    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // The list is copied under the lock and the listeners run outside it. A listener can
        // therefore register or unregister during the call without a
        // ConcurrentModificationException.
        synchronized(listeners) { listeners.toList() }.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }
}
