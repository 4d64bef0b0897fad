/*
 * Exercises the in-app purchase bridge under Robolectric by calling C2SModuleInappV4 entry points
 * and reading the line the module delegate recorded for each one. setUp loads NativeGame, clears
 * the recorded native calls and Unity messages, signs the player out, opens a GameActivity and
 * connects to the market before clearing results, so every test starts connected but signed out.
 * Some checks read the error a call returns synchronously instead. One test compares the Unity and
 * JNI paths through UnityPlayer.messages and NativeGame.calls.
 */
package com.daldavel.module

import com.daldavel.module.inappv4.InAppV4
import com.daldavel.module.inappv4.InAppV4UnityPlugin
import com.daldavel.module.view.SurfaceViewWrapper
import com.galvivo.IAPV4
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.galvivo.example.GameGLView
import com.galvivo.standalone.HiveLifecycle
import com.unity3d.player.UnityPlayer
import nativegame.NativeGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InappV4Test {
    /**
     * Lines recorded by the delegate, oldest first; tests read the newest one through last().
     */
    private val results = mutableListOf<String>()
    private lateinit var game: GameActivity

    @Before
    fun setUp() {
        NativeGame.load()
        NativeGame.calls.clear()
        UnityPlayer.messages.clear()
        C2SModule.social.vid = null
        // Each line is "<api> <code> <message> <arg>", so a null error prints as "null null", as
        // in the in-app messages test.
        C2SModule.delegate = C2SModule.C2SModuleDelegate { api, arg, error -> results += "$api ${error?.code} ${error?.message} $arg" }
        ActivityHost.startApp()
        game = ActivityHost.open(GameActivity::class.java)
        // Clearing the selection and connecting again gives each test a fresh connection; without
        // the connect, a purchase reports NeedInitialize, as errorsMapToC2SCodes shows.
        IAPV4.setMarketSelection(null)
        C2SModuleInappV4.MarketConnect("")
        // Drops the connect line so that tests see only their own results.
        results.clear()
    }

    /**
     * Throws NoSuchElementException when nothing was recorded, which fails the test.
     */
    private fun last() = results.last()

    @Test
    fun connectListsTheRegisteredMarketByName() {
        IAPV4.setMarketSelection(null)
        C2SModuleInappV4.MarketConnect("")
        assertEquals("InappV4MarketConnect Success Success {\"marketList\":[\"google_playstore\"]}", last())
    }

    @Test
    fun productInfoComesFromTheMarketsData() {
        C2SModuleInappV4.ItemInfo("""{"type": "consumable"}""")
        assertTrue(last(), last().startsWith("InappV4ItemInfo Success Success(consumable)"))
        assertTrue(last().contains("\"marketPid\":\"gem_pack_small\"") && last().contains("\"displayPrice\":\"$9.99\""))
        C2SModuleInappV4.ItemInfo("""{"type": "subscription"}""")
        assertTrue(last().contains("\"marketPid\":\"vip_monthly\""))
    }

    @Test
    fun purchaseNeedsASignedInPlayerAndGoesUnpaid() {
        // Without a vid the call fails at once, and the returned error carries NeedLogin.
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleInappV4.Purchase("""{"pid": "gem_pack_small", "type": "consumable"}""").code)
        C2SModule.social.vid = "20001"
        C2SModuleInappV4.Purchase("""{"pid": "gem_pack_small", "type": "consumable"}""")
        // Once signed in, the purchase reaches the market and ends as CancelOperation, with a
        // message that embeds the IAPV4CancelPayment code value and a null argument.
        assertEquals("InappV4Purchase CancelOperation canceled(${com.galvivo.ResultAPI.Code.IAPV4CancelPayment.value}) null", last())
    }

    @Test
    fun restoreFindsNothingOwned() {
        C2SModuleInappV4.Restore("""{"type": "consumable"}""")
        assertTrue(last(), last().startsWith("InappV4Restore RestoreNotOwnedItem restore not owned"))
    }

    @Test
    fun transactionFinishEchoesThePid() {
        C2SModuleInappV4.TransactionFinish("""{"pid": "gem_pack_large", "isPurchaseSuccess": true}""")
        assertEquals("InappV4TransactionFinish Success Success {\"pid\":\"gem_pack_large\"}", last())
    }

    @Test
    fun selectedMarketIsKeptAndNamed() {
        C2SModuleInappV4.SelectMarket("""{"marketId": 4}""")
        C2SModuleInappV4.GetSelectedMarket("")
        assertEquals("InappV4GetSelectedMarket Success Success {\"selectedMarket\":\"onestore\"}", last())
        C2SModuleInappV4.SelectMarket("""{"marketId": 15}""")
        C2SModuleInappV4.GetSelectedMarket("")
        assertEquals("InappV4GetSelectedMarket Success Success {\"selectedMarket\":\"hive_pg\"}", last())
    }

    @Test
    fun balanceAndChargeReportTheMarketsBalance() {
        C2SModuleInappV4.RequestBalance("")
        C2SModuleInappV4.ChargeBalance("")
        assertEquals(listOf("InappV4RequestBalance Success Success {\"balance\":120}", "InappV4ChargeBalance Success Success {\"balance\":120}"), results)
    }

    @Test
    fun accountUuidIsDerivedFromTheUid() {
        IAPV4.setUid("20001")
        C2SModuleInappV4.GetAccountUuid("")
        val first = last()
        IAPV4.setUid("20002")
        C2SModuleInappV4.GetAccountUuid("")
        // 36 characters of hex digits and hyphens is the length of a textual UUID, and the second
        // uid must give a different one.
        assertTrue(first, first.matches(Regex(".*\"accountUuid\":\"[0-9a-f-]{36}\".*")))
        assertTrue(first != last())
    }

    @Test
    fun inAppMessagesReportTheMarketsResponse() {
        C2SModuleInappV4.ShowInAppMessages("""{"categoryId": 2}""")
        // The delegate got no error here, so code and message print as null while the argument
        // still carries the result code.
        assertEquals("InappV4ShowInAppMessages null null {\"resultCode\":0}", last())
    }

    @Test
    fun iapUpdatedUriReachesTheLifecycleHandlerOnly() {
        C2SModuleInappV4.setIAPV4LifecycleListener { arg, _ -> results += "handler $arg" }
        HiveLifecycle.processUri("interwork://hive/other")
        HiveLifecycle.processUri("interwork://hive/iapupdated")
        // Only the iapupdated URI reaches the listener, and the other URI adds nothing, so exactly
        // one line is recorded.
        assertEquals(listOf("handler {\"api\":\"iapupdated\"}"), results)
    }

    @Test
    fun unityAndJniPathsReportTheSameResults() {
        // The Unity call answers with a message to object Shop and method OnPurchase.
        InAppV4UnityPlugin().CS_IapV4PurchaseUnity("gem_pack_large", "order-8", "Shop", "OnPurchase")
        assertTrue(UnityPlayer.messages.single(), UnityPlayer.messages.single().startsWith("Shop.OnPurchase {\"iapResult\":{\"result\":-6,"))
        val iap = InAppV4(SurfaceViewWrapper(GameGLView(game)))
        // 7 is the callback reference that comes back as cbRef.
        iap.restore(7L)
        // Constructing InAppV4 records the initialize call first, and restore then reports through
        // csRestoreCB.
        assertEquals(listOf("InAppV4.jniInAppV4Initialize()", "InAppV4.csRestoreCB(cbRef=7, errorCode=10, code=-2000005, errorMessage=Nothing is owned., null)"), NativeGame.calls)
    }

    @Test
    fun errorsMapToC2SCodes() {
        C2SModule.social.vid = "20001"
        C2SModuleInappV4.Purchase("""{"pid": "no_such_item", "type": "consumable"}""")
        // A pid the market doesn't know is reported as InvalidArg.
        assertTrue(last(), last().startsWith("InappV4Purchase InvalidArg invalid param("))
        // Clearing the selection without reconnecting leaves the module unconnected.
        IAPV4.setMarketSelection(null)
        C2SModuleInappV4.Purchase("""{"pid": "gem_pack_small", "type": "consumable"}""")
        assertTrue(last(), last().startsWith("InappV4Purchase NeedInitialize need initialize("))
        // Malformed JSON, an unsupported type and a missing type are each refused synchronously
        // through the returned error.
        assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleInappV4.Restore("{type:").code)
        assertEquals(C2SModuleError.Code.NotSupported, C2SModuleInappV4.ItemInfo("""{"type": "market"}""").code)
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleInappV4.ItemInfo("{}").code)
    }
}
