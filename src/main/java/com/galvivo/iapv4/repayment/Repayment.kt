/*
 * Fetches the account's refunded items by vid on a background coroutine. It then either calls the
 * start-game callback or opens Screen in HiveUiActivity. Screen binds the list to an adapter, and
 * each tap starts an IAPV4 purchase. A successful purchase reloads and rebinds the list. The start
 * button finishes the activity and calls the callback only when the source reports done.
 */
package com.galvivo.iapv4.repayment

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.repayment.ui.RepaymentItemViewAdapter
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The repayment screen: the account's refunded items, from the platform's server. Tapping an item
 * to repay buys it again; "start game" lets the game go on once nothing is left to repay. An
 * account with nothing refunded gets no screen.
 */
class Repayment(private val activity: Activity, private val account: HiveLifecycle.HiveAccount) {

    fun show(startGameListener: () -> Unit) {
        // A failed load still opens the screen, because the source is null rather than an empty
        // list. The screen then shows the error text with no list.
        load { source, error ->
            if (source != null && source.sortedList.isEmpty()) startGameListener()
            else HiveUiActivity.start(activity, Screen(source, error, startGameListener))
        }
    }

    private fun load(onLoaded: (RepaymentSource?, String?) -> Unit) {
        val appId = activity.packageName
        // The server call runs on the IO dispatcher, but onLoaded always runs on the main thread,
        // which the view updates inside it need.
        CoroutineScope(Dispatchers.IO).launch {
            val source = runCatching { RepaymentSource.load(account.vid, appId) }
                .onFailure { LoggerImpl.w("[Repayment] load failed: $it") }
            withContext(Dispatchers.Main) {
                // A failure gives a null source and the localized load-failed text. A success
                // gives a null error, which blanks the message view in onCreate.
                onLoaded(source.getOrNull(), source.exceptionOrNull()?.let { activity.getString(R.string.hive_repayment_load_failed) })
            }
        }
    }

    private inner class Screen(
        private var source: RepaymentSource?,
        private val error: String?,
        private val startGameListener: () -> Unit,
    ) : OnActivityLifecycle() {
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            activity.setContentView(R.layout.hive_repayment)
            activity.findViewById<TextView>(R.id.hive_repayment_message).text = error
            activity.findViewById<TextView>(R.id.hive_repayment_start_game).setTouchEffect {
                // Taps do nothing until a loaded source reports done. A null source never lets the
                // player through.
                if (source?.isDone() == true) {
                    activity.finish()
                    startGameListener()
                }
            }
            bind(activity)
        }

        private fun bind(activity: Activity) {
            // With no source the list stays empty and the start button keeps its layout alpha.
            val current = source ?: return
            activity.findViewById<RecyclerView>(R.id.hive_repayment_list).apply {
                layoutManager = LinearLayoutManager(activity)
                adapter = RepaymentItemViewAdapter(activity, current, RepaymentListener { item ->
                    IAPV4.purchase(item.pid, null, object : IAPV4.IAPV4PurchaseListener {
                        override fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4.IAPV4Receipt?) {
                            // The purchase result's message replaces whatever the view showed, on
                            // success as well as failure.
                            activity.findViewById<TextView>(R.id.hive_repayment_message).text = result.errorMessage
                            // A failed reload keeps the previous source. Either way, bind builds a
                            // new adapter and resets the button's alpha.
                            if (result.isSuccess) load { reloaded, _ -> source = reloaded ?: source; bind(activity) }
                        }
                    })
                })
            }
            // A source that is not done gives 0.4, which dims the button whose tap handler ignores
            // it anyway.
            activity.findViewById<TextView>(R.id.hive_repayment_start_game).alpha = if (current.isDone()) 1f else 0.4f
        }

        /** The game can't be entered around the screen. */
        override fun onBackPressed(): Boolean = true
    }
}
