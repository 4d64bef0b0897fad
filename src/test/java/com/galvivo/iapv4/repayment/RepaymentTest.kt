/*
 * Runs the repayment screen against a local platform server: setUp starts it, points Configuration
 * at it, opens a GameActivity and selects Google Play as the market; show then asks the repayment
 * module about an account and waits for the screen. The account id decides what the server
 * returns, started counts the callbacks that let the game begin, and tapping Repay is answered
 * with a not-paid message. Two further tests check the adapter's rows for a hand-made source and
 * the hand-off of WeChat pay results to a waiting purchase.
 */
package com.galvivo.iapv4.repayment

import android.widget.FrameLayout
import android.widget.TextView
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.repayment.ui.RepaymentItemViewAdapter
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.module.interfaces.iapv4.Repayment as RepaymentModule
import com.galvivo.standalone.HiveLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.PlatformServer
import wechat.WeChatApp

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RepaymentTest {
    private lateinit var game: GameActivity
    /**
     * Counts calls of the callback passed to showRepayment; it stays 0 while anything is left to
     * repay.
     */
    private var started = 0

    @Before
    fun setUp() {
        Configuration.platformServerUrl = PlatformServer.start()
        ActivityHost.startApp()
        game = ActivityHost.open(GameActivity::class.java)
        IAPV4.setMarketSelection(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)
    }

    private fun show(vid: String) {
        (HiveModuleManager.getHiveModule(HiveModuleName.iapV4_Repayment) as RepaymentModule)
            .showRepayment(game, HiveLifecycle.HiveAccount(vid)) { started++ }
        // About a second of polling: each round sleeps 10 ms so work off the main thread can
        // finish, then idles the main looper for 16 ms so the screen is built.
        repeat(100) {
            Thread.sleep(10)
            ActivityHost.idle(16)
        }
    }

    /**
     * Looks for the text among the views of the topmost root, so a screen shown over the game is
     * searched too.
     */
    private fun shown(text: String) = ActivityHost.find(ActivityHost.topRoot(), text) != null

    @Test
    fun itemsToRepayAreListedWithTheirStatesAndTheGameWaits() {
        show("20001")
        for (text in listOf("\$0.99\nRepay", "Repaid", "Not sold in this game any more", "Can't be repaid", "ONE store(Android) (2 cases)")) {
            assertTrue(text, shown(text))
        }
        // Tapping Repay starts a purchase of that item's product; the market takes no payment, so
        // its not-paid message is shown.
        ActivityHost.tap("\$0.99\nRepay")
        assertTrue(shown("gem_pack_small was not paid for."))
        // Start game does not start the game while an item still needs repaying.
        ActivityHost.tap("Start game")
        assertEquals(0, started)
    }

    @Test
    fun gameStartsWhenNothingIsLeftToRepay() {
        show("20002")
        assertTrue(shown("Repaid"))
        ActivityHost.tap("Start game")
        // started reaches 2: one from Start game on the repaid account, one for an account with
        // nothing to show, which gets no screen.
        show("30000") // nothing refunded: no screen at all
        assertEquals(2, started)
    }

    @Test
    fun adapterLooksFollowMarketStateAndApp() {
        // The store, os and refundStore arguments only matter for grouped rows, where they make up
        // the label.
        fun item(market: Int, state: RepaymentState, appMatch: Boolean, store: String? = null, os: String? = null, refundStore: String = "Google Play") =
            RepaymentItem(market, state, "pid", "Title", "2026-12-01", "$1.99", appMatch, store, os, refundStore)
        val source = RepaymentSource(listOf(
            item(2, RepaymentState.Require, true),
            item(2, RepaymentState.Complete, true),
            item(2, RepaymentState.Unavailable, true),
            item(2, RepaymentState.Unavailable, false),
            item(15, RepaymentState.Require, true, store = "HiveStore", os = "iOS", refundStore = "Card"),
            item(15, RepaymentState.Require, false, store = "HiveStore", os = "iOS", refundStore = "Card"),
        ))
        game.setTheme(com.galvivo.R.style.HiveUiTheme)
        val adapter = RepaymentItemViewAdapter(game, source, null)
        // Each row is created and bound by hand, as a RecyclerView would do, so no layout pass is
        // needed.
        val rows = (0 until adapter.itemCount).map { i ->
            adapter.onCreateViewHolder(FrameLayout(game), 0).also { adapter.onBindViewHolder(it, i) }
        }
        // Six items give five rows: the market 2 item with appMatch false and both market 15 items
        // are grouped into count rows per store, so the two HiveStore items become one row; only
        // the Require item of this app gets its price and an enabled Repay.
        assertEquals(listOf("$1.99\nRepay", "Repaid", "Can't be repaid", "Google Play (1 cases)", "HiveStore Card(iOS) (2 cases)"),
            rows.map { it.button.text.toString() })
        assertEquals(listOf(true, false, false, false, false), rows.map { it.button.isEnabled })
        assertEquals(listOf("Title", "Title", "Not sold in this game any more"), rows.take(3).map { it.title.text.toString() })
        // A grouped row hides its title with GONE.
        assertEquals(android.view.View.GONE, rows[3].title.visibility)
    }

    @Test
    fun weChatPayResultsReachTheWaitingPurchase() {
        val results = mutableListOf<String>()
        for (code in listOf(0, -2, -1)) {
            // Each round registers one waiter and sends one result to it: 0 maps to Success, -2 to
            // IAPV4CancelPayment and -1 to IAPV4ResponseError, each passed on with its prepay id.
            LebiOnWXPay.waitForPayResult { result, prepayId -> results += "${result.code} $prepayId" }
            WeChatApp.sendPayResult(game, code, "prepay-$code")
            ActivityHost.idle(16)
        }
        // With no waiter the result is dropped: results keeps only three entries, so a waiter gets
        // one result and is then cleared.
        WeChatApp.sendPayResult(game, 0, "nobody-waits")
        ActivityHost.idle(16)
        assertEquals(listOf("${ResultAPI.Code.Success} prepay-0", "${ResultAPI.Code.IAPV4CancelPayment} prepay--2",
            "${ResultAPI.Code.IAPV4ResponseError} prepay--1"), results)
    }
}
