/*
 * Base fragment for news screens. It holds a menu that subclasses set, and in onCreate it
 * registers a back callback that forwards to the overridable onBackPressed.
 */
package com.galvivo.promotion.ui.news

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.galvivo.core.Logger

abstract class NewsV2Fragment : Fragment() {

    var menu : Navigation.Menu? = null
        protected set

    lateinit var backPressedCallback : OnBackPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true

        // Passing false creates the callback disabled, so back presses reach it only after
        // isEnabled is set to true.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        }
        try {
            // The activity is the lifecycle owner here, so registration follows the activity's
            // lifecycle. If the fragment is unattached, requireActivity throws, and the failure is
            // only logged.
            requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backPressedCallback)
        } catch (e : Exception) {
            Logger.w("NewsV2Fragment requireActivity is null \ne: ${e.message}")
        }
    }

    open fun onBackPressed() { }
}
