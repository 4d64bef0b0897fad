/*
 * Lets an SDK part run inside its own Activity without passing the part through the Intent.
 * start() files the part in a process-wide map under a fresh id and puts only that id in the
 * Intent, and onCreate looks the part up again. Each later callback goes to that part behind an
 * isInitialized check, because a missing entry finishes the Activity before the part is set.
 * finish() and recreate() mark the part before acting, so its onDestroy can tell a closing screen
 * from one being rebuilt. The map entry is dropped only when the Activity is really finishing.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.core.gamepad.HiveGamepad
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Activity that hosts an SDK screen: it forwards its lifecycle to the [OnActivityLifecycle]
 * it was started for, and takes the gamepad over for its window.
 */
class HiveUiActivity : AppCompatActivity() {
    private lateinit var hosted: OnActivityLifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ids start at 1, so both the default -1 and an entry that was already removed give null
        // here.
        val lifecycle = parts[intent.getIntExtra(KEY_PART, -1)]
        if (lifecycle == null) {
            finish()
            return
        }
        // A part that was recreated gets the flag cleared here, because recreate() set it before
        // the old instance was destroyed.
        hosted = lifecycle.apply { recreated = false }
        HiveGamepad.attach(window)
        hosted.onCreate(this, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (::hosted.isInitialized) hosted.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        if (::hosted.isInitialized) hosted.onPause(this)
    }

    override fun onRestart() {
        super.onRestart()
        if (::hosted.isInitialized) hosted.onRestart(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!::hosted.isInitialized) return
        HiveGamepad.detach(window)
        // A recreated instance keeps the entry, so the new instance, started with the same Intent,
        // still finds the part.
        if (isFinishing) parts.remove(intent.getIntExtra(KEY_PART, -1))
        hosted.onDestroy(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (::hosted.isInitialized) hosted.onConfigurationChanged(this, newConfig)
    }

    @Deprecated("Forwards Back to the hosted part first.")
    override fun onBackPressed() {
        // The default Back handling runs only when the part returns false.
        if (::hosted.isInitialized && hosted.onBackPressed()) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    @Deprecated("Forwards results to the hosted part.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (::hosted.isInitialized) hosted.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (::hosted.isInitialized) hosted.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun finish() {
        if (::hosted.isInitialized) hosted.calledFinish = true
        super.finish()
    }

    override fun recreate() {
        if (::hosted.isInitialized) hosted.recreated = true
        super.recreate()
    }

    companion object {
        private const val KEY_PART = "com.galvivo.ui.part"
        private val ids = AtomicInteger()
        private val parts = mutableMapOf<Int, OnActivityLifecycle>()

        /** Opens a host Activity over [from] for [part]. */
        fun start(from: Activity, part: OnActivityLifecycle) {
            val id = ids.incrementAndGet()
            parts[id] = part
            from.startActivity(Intent(from, HiveUiActivity::class.java).putExtra(KEY_PART, id))
        }
    }
}
