/*
 * Drives the promotion features through three callers: the native game through Mercury and
 * NativeGame.calls, Unity through OfferwallUnityPlugin and UnityPlayer.messages, and
 * C2SModulePromotion through completion handlers. setUp points the platform at a PlatformServer
 * and clears stored properties. It then loads promotion data, signs in vid 20001 and initializes
 * the social module, settling after each asynchronous step and clearing every recorded list at the
 * end. Replies arrive after work on other threads, so tests put settle() between calls and assert
 * only after the last one.
 */
package com.daldavel.module

import com.daldavel.module.mercury.Mercury
import com.daldavel.module.offerwall.unityplugin.OfferwallUnityPlugin
import com.daldavel.module.view.SurfaceViewWrapper
import com.galvivo.core.Configuration
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.galvivo.example.GameGLView
import com.galvivo.v1.base.Property
import com.unity3d.player.UnityPlayer
import nativegame.NativeGame
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import server.PlatformServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PromotionModuleTest {
    private lateinit var activity: GameActivity
    private val results = mutableListOf<String>()
    /**
     * Builds one line per reply from whichever of type, viewId and state or badgeType are present,
     * ending with the error code or ok; for example, a badge reply gives "badge noticeOnly new
     * ok".
     */
    private val handler = C2SModuleCompletionHandler { arg, error ->
        results += listOfNotNull(arg?.get("type"), arg?.get("viewId"), arg?.get("state") ?: arg?.get("badgeType"), error?.code ?: "ok").joinToString(" ")
    }

    @Before
    fun setUp() {
        NativeGame.load()
        Configuration.platformServerUrl = PlatformServer.start()
        ActivityHost.startApp()
        activity = ActivityHost.open(GameActivity::class.java)
        // Stored properties are emptied by reflection so that values saved by an earlier test
        // don't change what the promotion code reads.
        ReflectionHelpers.getField<java.util.Properties>(Property.getInstance(), "properties").clear()
        com.galvivo.promotion.PromotionImpl.updatePromotionData()
        settle()
        NativeGame.calls.clear()
        UnityPlayer.messages.clear()
        C2SModule.social.vid = "20001"
        // A new handler list keeps handlers from earlier tests from receiving this test's replies.
        C2SModule.completionHandlerList = C2SModule.C2SModuleCompletionHandlerList()
        C2SModule.delegate = C2SModule.C2SModuleDelegate { api, _, _ -> results += "delegate $api" }
        C2SModuleSns.Initialize("{}", null)
        settle()
        results.clear()
    }

    /**
     * Forty rounds of a 10 ms sleep and a 16 ms idle of the main looper give background work time
     * to finish and its posted callbacks time to run.
     */
    private fun settle() = repeat(40) {
        Thread.sleep(10)
        ActivityHost.idle(16)
    }

    @Test
    fun nativeGameGetsBadgeAndBannerInfoThroughItsCallbacks() {
        val mercury = Mercury(activity, SurfaceViewWrapper(GameGLView(activity)))
        mercury.setNativeCallBack(5)
        mercury.mercuryGetBadge(Mercury.MERCURY_BADGE_FOR_NOTICE_ONLY)
        settle()
        // 9 is the native callback that the banner notifier echoes back.
        mercury.mercuryNativeGetBannerInfo("event", "great", 9)
        settle()
        mercury.mercuryShowEx("event", 12345, """{"mq_redirect": "7"}""") // an unknown type shows nothing
        // The badge reply is recorded only as nativeMercuryCallBack with its value, and only the
        // banner of type "great" comes back in the banner info.
        assertEquals(listOf("Mercury.nativeMercuryInitialize()", "Mercury.nativeMercuryCallBack(nativeCallback=-22)",
            """Mercury.jniRequestGetBannerInfoNotifier(nativeCallback=9, requestType=0, contentInfo={"bannerinfo":[{"type_camp":"event","type_banner":"great","pid":101,"title":"Winter festival"}]})"""),
            NativeGame.calls)
    }

    @Test
    fun unityGetsTheOfferwallsOpenCloseAndState() {
        val offerwall = OfferwallUnityPlugin(activity)
        offerwall.initializeBridge("com.galvivo", false, "Offerwall")
        settle()
        offerwall.showEx(null)
        settle()
        // Closing the offerwall adds the last of the three Unity messages.
        ActivityHost.tap("Close")
        settle()
        assertEquals(listOf("Offerwall.offerwallCallbackBridge -11", "Offerwall.offerwallCallbackBridge -12",
            "Offerwall.offerwallCallbackBridge -14"), UnityPlayer.messages)
    }

    @Test
    fun c2sGameGetsBadgeBannerInfoAndTheNoticesClose() {
        C2SModulePromotion.Info("""{"type": "badge", "viewId": "noticeOnly"}""", handler)
        settle()
        // GetBannerInfo passes its data array to the lambda, which records it unchanged.
        C2SModulePromotion.GetBannerInfo("""{"campaignType": "event", "bannerType": "small"}""") { arg, _ -> results += arg.getString("data") }
        settle()
        C2SModulePromotion.Show("""{"type": "notice"}""", handler)
        settle()
        ActivityHost.tap("Close")
        settle()
        assertEquals(listOf("badge noticeOnly new ok", """[{"type_camp":"event","type_banner":"small","pid":102,"title":"Gem sale"}]""",
            "notice close ok"), results)
    }

    @Test
    fun viewNamesAreTheirNumbersAndUnknownNamesAreRejected() {
        C2SModulePromotion.Info("""{"type": "badge", "viewId": "event"}""", handler)
        settle()
        // A badge asked for under the name event is reported with the viewId main.
        assertEquals(listOf("badge main none ok"), results)
        C2SModulePromotion.Info("""{"type": "view", "viewId": "notice"}""", handler)
        // An unknown view name is refused synchronously with InvalidArg.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModulePromotion.Info("""{"type": "badge", "viewId": "side"}""", handler).code)
        settle() // the view info that then arrives is ignored
        C2SModule.promotion.libMercury.mercuryGetBadge(-21) // and so is a badge that no C2S call asked for
        settle()
        assertEquals(listOf("badge main none ok"), results)
        C2SModule.social.vid = null
        // With no vid, Show returns NeedLogin at once.
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModulePromotion.Show("""{"type": "notice"}""").code)
    }

    @Test
    fun lineFeedsOutsideQuotesAreDroppedFromTheAdditionalInfo() {
        C2SModulePromotion.Show(JSONObject().put("type", "fullBanner").put("additionalInfo", "{\"k\":1,\n\"m\":\"a\nb\"}").toString())
        // The line feed after the comma, which sits outside the quotes, is removed, while the one
        // inside the string value is kept.
        assertEquals("{\"k\":1,\"m\":\"a\nb\"}", com.galvivo.promotion.PromotionImpl.getAdditionalInfo())
    }

    @Test
    fun qrCodesGoBetweenHexAndBytes() {
        // An odd-length string gets an implied leading zero: "abc" is read as 0a bc, and 0xbc as a
        // signed byte is 188 - 256 = -68.
        assertEquals(listOf(0x0a, 0xbc - 256), C2SModulePromotion.hexToByteArray("abc").toList().map { it.toInt() })
        assertEquals("0aff", C2SModulePromotion.byteArrayToHex(byteArrayOf(0x0a, -1)))
        // An empty array gives null rather than an empty string.
        assertEquals(null, C2SModulePromotion.byteArrayToHex(ByteArray(0)))
    }

    @Test
    fun offerwallStateBeforeInitializeIsDeactivated() {
        C2SModule.promotion = null
        // Without a promotion module, the offerwall state is reported as -15.
        assertEquals(-15, C2SModulePromotion.GetOfferwallState())
    }
}
