/*
 * Robolectric tests of the promotion screens and data reached through C2SModuleHivePromotion, run
 * against a local platform server on a 360x640 dp screen. setUp points the SDK at that server,
 * opens the game, signs a player in by vid, empties the v1 settings and loads the promotion data
 * once. settle() then lets each request's reply reach the UI. Each test drives a screen by tapping
 * its texts or sending Back, and checks what the handler reports.
 */
package com.daldavel.module

import com.galvivo.core.Configuration
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.galvivo.example.GamepadInput
import com.galvivo.promotion.ui.news.NewsV2Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import com.galvivo.v1.base.Property
import server.PlatformServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HivePromotionTest {
    private val results = mutableListOf<String>()
    /**
     * Each report becomes "type state code data", with ok when there is no error and absent parts
     * left out, for example "review open ok".
     */
    private val handler = C2SModuleCompletionHandler { arg, error ->
        results += listOfNotNull(arg?.get("type"), arg?.get("state"), error?.code ?: "ok", arg?.get("data")).joinToString(" ")
    }

    @Before
    fun setUp() {
        Configuration.platformServerUrl = PlatformServer.start()
        ActivityHost.startApp()
        ActivityHost.open(GameActivity::class.java)
        C2SModule.social.vid = "20001"
        // A new install: no badge seen, nothing hidden for today.
        ReflectionHelpers.getField<java.util.Properties>(Property.getInstance(), "properties").clear()
        C2SModuleHivePromotion.UpdatePromotionData("", handler)
        settle()
        // The load's own report is dropped, so each test sees only the reports of its own calls.
        results.clear()
    }

    /** Lets the SDK's requests to the server stand-in come back. */
    private fun settle() = repeat(40) {
        Thread.sleep(10)
        ActivityHost.idle(16)
    }

    /**
     * Searches the views of the topmost window for the given text.
     */
    private fun shown(text: String) = ActivityHost.find(ActivityHost.topRoot(), text) != null

    @Test
    fun newsScreenShowsTheMenusAndBannersOfTheServerData() {
        C2SModuleHivePromotion.Show("""{"type": "news"}""", handler)
        settle()
        assertTrue(listOf("Events", "Notices", "Winter festival", "Gem sale").all(::shown))
        ActivityHost.tap("Close")
        assertEquals(listOf("news ok", "news ok"), results) // opened, then closed
    }

    @Test
    fun notShownAgainTodayAfterThePlayerSaysSo() {
        C2SModuleHivePromotion.Show("""{"type": "notice"}""", handler)
        settle()
        ActivityHost.tap("Don't show again today")
        settle()
        C2SModuleHivePromotion.Show("""{"type": "notice"}""", handler)
        settle()
        // The second plain Show leaves the notice's text off screen, while forced: true shows it
        // anyway.
        assertTrue(!shown("Events"))
        C2SModuleHivePromotion.Show("""{"type": "notice", "forced": true}""", handler)
        settle()
        assertTrue(shown("Events"))
    }

    @Test
    fun htmlThenImageBannerEachCloseWithBack() {
        C2SModuleHivePromotion.Show("""{"type": "banner"}""", handler)
        settle()
        val html = ActivityHost.topRoot().findViewById<android.webkit.WebView>(com.galvivo.R.id.promotion_view_custom_webview)
        assertTrue(ReflectionHelpers.getField<Boolean>(html.parent.parent, "isRequest")) // the HTML banner's page is requested
        // With activity checking on, starting an Activity that nothing resolves throws, so if the
        // call below passes, the scheme was handled without a failure.
        org.robolectric.Shadows.shadowOf(ActivityHost.topRoot().context.applicationContext as android.app.Application).checkActivities(true)
        ReflectionHelpers.callInstanceMethod<Boolean>(html.parent.parent, "processPromotionScheme", // no app opens it: nothing happens
            ReflectionHelpers.ClassParameter.from(String::class.java, "hivepromotion://windowopen?type=external"))
        // First the HTML banner and then the image banner each show the label and both button
        // images, and each one closes with Back.
        repeat(2) {
            assertTrue(shown("Don't show again today"))
            for (id in listOf(com.galvivo.R.id.promotion_view_banner_force_btn, com.galvivo.R.id.promotion_view_banner_close_btn)) {
                assertTrue(ActivityHost.topRoot().findViewById<android.widget.ImageView>(id).drawable != null)
            }
            GamepadInput.key(ActivityHost.topRoot(), android.view.KeyEvent.KEYCODE_BACK)
            settle()
        }
        assertEquals(listOf("banner ok", "banner ok"), results) // opened, then closed after both
    }

    @Test
    fun customContentsOpenAndClose() {
        C2SModuleHivePromotion.Show("""{"type": "customView", "contentKey": "100"}""", handler)
        settle()
        ActivityHost.tap("Close")
        settle()
        assertEquals(listOf("customView ok", "customView ok"), results)
    }

    @Test
    fun reviewAndExitPopupsReportTheAnswer() {
        C2SModuleHivePromotion.Show("""{"type": "review"}""", handler)
        settle()
        assertTrue(shown("Enjoying the game?"))
        ActivityHost.tap("Later")
        C2SModuleHivePromotion.Show("""{"type": "moreGames"}""", handler)
        settle()
        // The exit popup lists the games under its question, one per line.
        assertTrue(shown("Quit the game?\nPuzzle Quest\nDungeon Run"))
        ActivityHost.tap("Keep playing")
        assertEquals(listOf("review open ok", "review close ok", "moreGames open ok", "moreGames close ok"), results)
    }

    @Test
    fun badgesAreThoseWithinTheirTimeWindowAndNotYetSeen() {
        C2SModuleHivePromotion.Info("""{"type": "badge"}""", handler)
        settle()
        // The custom board's badge started 25 hours ago and lasts 24: it is over.
        assertEquals("""badge ok [{"target":"notice","contentsKey":"","badgeType":"new"},{"target":"customview","contentsKey":"100","badgeType":"new"}]""", results.last())
        C2SModuleHivePromotion.Show("""{"type": "customView", "contentKey": "100"}""", handler)
        settle()
        // Opening and closing custom contents 100 marks its badge as seen, so only the notice
        // badge remains.
        ActivityHost.tap("Close")
        C2SModuleHivePromotion.Info("""{"type": "badge"}""", handler)
        settle()
        assertEquals("""badge ok [{"target":"notice","contentsKey":"","badgeType":"new"}]""", results.last())
    }

    @Test
    fun bannerInfoIsTheCampaignsBanners() {
        C2SModuleHivePromotion.GetBannerInfo("""{"campaignType": "event", "bannerType": "great"}""", handler)
        settle()
        // The first argument is the failure message; the single report must end with the one
        // banner of that campaign type and banner type.
        assertTrue(results.single(), results.single().endsWith("""[{"type_camp":"event","type_banner":"great","pid":101,"title":"Winter festival"}]"""))
    }

    @Test
    fun showNeedsASignedInPlayerAndNewsNeedsTheNavigation() {
        C2SModule.social.vid = null
        // Without a vid, Show returns NeedLogin at once and the handler gets no report.
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleHivePromotion.Show("""{"type": "news"}""", handler).code)
        C2SModule.social.vid = "20001"
        NewsV2Activity.navigation = null // not loaded yet: -5, a failed operation
        C2SModuleHivePromotion.Show("""{"type": "news"}""", handler)
        // The handler's report here has no type or state, only the error code.
        assertEquals(listOf("FailOperation"), results)
    }
}
