/*
 * Tests the social hub through C2SModuleSns against a PlatformServer, along with the Peppermint
 * popup and the parsing helpers. setUp writes out properties left by an earlier test, opens a
 * GameActivity and clears the shared account's ids and sessions and the module's vid. Each test
 * initializes, may sign in with signInWithTheAccount, then makes calls separated by settle() and
 * compares the lines the handler recorded. Calls refused before any network work return their
 * error synchronously and are asserted directly.
 */
package com.daldavel.module.internal.sns.hub

import android.app.Activity
import com.daldavel.module.C2SModule
import com.daldavel.module.C2SModuleCompletionHandler
import com.daldavel.module.C2SModuleError
import com.daldavel.module.C2SModuleSns
import com.daldavel.peppermint.Dictionary
import com.daldavel.peppermint.Peppermint
import com.daldavel.peppermint.PeppermintCallbackJSON
import com.daldavel.peppermint.PeppermintPopupDialog
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.galvivo.standalone.HiveLifecycle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.PlatformServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SocialHubTest {
    private lateinit var activity: GameActivity
    private val results = mutableListOf<String>()
    /**
     * Records "<arg> <code>", or "<arg> ok" when there is no error; "null ok" means success with
     * no argument.
     */
    private val handler = C2SModuleCompletionHandler { arg, error -> results += "$arg ${error?.code ?: "ok"}" }

    @Before
    fun setUp() {
        runCatching { Property.INSTANCE.writeProperties() } // what an earlier test left stays with its app
        Configuration.platformServerUrl = PlatformServer.start()
        ActivityHost.startApp()
        activity = ActivityHost.open(GameActivity::class.java)
        // Without this reset, an account signed in by an earlier test would still count as signed
        // in.
        HiveLifecycle.account.apply { vid = null; vidSession = null; uid = null; uidSession = null }
        C2SModule.social.vid = null
        C2SModule.delegate = C2SModule.C2SModuleDelegate { _, _, _ -> }
    }

    private fun settle() = repeat(40) {
        Thread.sleep(10)
        ActivityHost.idle(16)
    }

    /**
     * Results are cleared so that the initialize reply isn't counted by the test.
     */
    private fun initialize() {
        C2SModuleSns.Initialize("{}", handler)
        settle()
        results.clear()
    }

    private fun signInWithTheAccount() {
        initialize()
        C2SModuleSns.Login("""{"type": "account"}""", handler)
        settle()
        // The session is opened with no handler, so it records nothing; results are cleared
        // anyway.
        C2SModuleSns.Session("""{"service": "googlePlayGames"}""", null)
        results.clear()
    }

    @Test
    fun accountChosenOverTheGuestPlayingHere() {
        initialize()
        C2SModuleSns.Login("""{"type": "guest"}""", handler)
        settle()
        C2SModuleSns.Login("""{"type": "account"}""", handler)
        settle()
        // Select offers both vids, and the tap then picks 20001.
        C2SModuleSns.Login("""{"type": "select", "currentVidData": {"vid": "20001"}, "usedVidData": {"vid": "90000001"}}""", handler)
        settle()
        ActivityHost.tap("Account 20001")
        settle()
        // The guest gets a vid starting with 9000, the account login reports that vid as usedVid,
        // and the selection returns vid 20001 with uid 10001.
        assertEquals(true, results[0].contains("\"vid\":\"9000"))
        assertEquals(true, results[1].startsWith("""{"usedVid":"9000"""))
        assertEquals(true, results[2].contains(""""vid":"20001","uid":"10001""""))
        // The chosen account also becomes the module's signed-in vid.
        assertEquals("20001", C2SModule.social.vid)
    }

    @Test
    fun profileFriendsAndAMessageOfTheSignedInAccount() {
        signInWithTheAccount()
        C2SModuleSns.User("{}", handler)
        settle()
        C2SModuleSns.Friends("""{"type": "game"}""", handler)
        settle()
        C2SModuleSns.Message("""{"vid": ["20002", "20003"], "message": "Raid at nine?"}""", handler)
        settle()
        assertEquals(true, results[0].contains(""""alias":"Aria"""") && results[0].contains(""""newMessageCount":2"""))
        assertEquals(true, results[1].startsWith("""{"game":[{"vid":"20002""""))
        // The message reply pairs each vid with a uid, in the same order.
        assertEquals("""{"vid":["20002","20003"],"uid":["10002","10003"]} ok""", results[2])
    }

    @Test
    fun savedDataComesBack() {
        signInWithTheAccount()
        C2SModuleSns.SaveData("""{"data": "level=8", "hash": "h8"}""", handler)
        settle()
        C2SModuleSns.LoadData("{}", handler)
        settle()
        // pgsLoginProc reports through its own callback, and 1404 is the error_code expected here.
        Peppermint(activity).pgsLoginProc { results += "pgs ${it.getInt("error_code")}" }
        settle()
        assertEquals(listOf("null ok", """{"data":"level=8","hash":"h8"} ok""", "pgs 1404"), results)
    }

    @Test
    fun postAndTheHubPageReport() {
        signInWithTheAccount()
        C2SModuleSns.Post("""{"message": "Cleared level 8"}""", handler)
        settle()
        C2SModuleSns.Show("""{"type": "profile"}""", handler)
        settle()
        // While the profile page is open, a second Show is refused with OperationPending.
        assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSns.Show("""{"type": "profile"}""", handler).code)
        ActivityHost.tap("Close")
        settle()
        assertEquals("null ok", results[0])
        // Closing the page reports error_code 2001 in its argument.
        assertEquals(true, results[1].contains(""""error_code":2001"""))
    }

    @Test
    fun signOutEndsWhatNeedsASession() {
        initialize()
        // Before sign-in, Session is refused at once with NeedLogin.
        assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleSns.Session("{}", handler).code)
        signInWithTheAccount()
        val server = Configuration.platformServerUrl
        // With the server unreachable, the first Logout fails; the second, against the restored
        // server, succeeds and clears the vid.
        Configuration.platformServerUrl = "http://127.0.0.1:9"
        C2SModuleSns.Logout("{}", handler)
        settle()
        Configuration.platformServerUrl = server
        C2SModuleSns.Logout("{}", handler)
        settle()
        assertEquals(null, C2SModule.social.vid)
        // Once signed out, LoadData fails with FailOperation and a null argument.
        C2SModuleSns.LoadData("{}", handler)
        settle()
        assertEquals(listOf("{} FailOperation", "{} ok", "null FailOperation"), results)
        // Unregister is refused synchronously as NotSupported.
        assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.Unregister("{}", handler).code)
    }

    @Test
    fun aSecondLoginWaitsForTheFirst() {
        initialize()
        C2SModuleSns.Login("""{"type": "guest"}""", handler)
        // The guest login hasn't finished yet, so the account login is refused with
        // OperationPending.
        assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSns.Login("""{"type": "account"}""", handler).code)
        // Lets the first login finish so that it doesn't run into the next test.
        settle()
    }

    @Test
    fun v1AccountIsCopiedOnce() {
        // Stores a vid under the preference key that initialize reads.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("awdaskfjdsalkkl", "20001").commit()
        initialize()
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("awdaskfjdsalkkl", "20002").commit()
        initialize()
        // The second value isn't taken: only the first initialize copies the vid into
        // auth.auth_vid.
        assertEquals("20001", Property.INSTANCE.getValue("auth.auth_vid"))
    }

    @Test
    fun realNamePopupReportsEachButton() {
        val actions = mutableListOf<String>()
        for (label in listOf("Real name authentication", "End")) {
            // Each label is tapped in a new popup, and the callback receives that button's action.
            PeppermintPopupDialog(activity, null) { actions += it.getString("action") }.show()
            ActivityHost.idle(16)
            ActivityHost.tap(label)
            ActivityHost.idle(16)
        }
        assertEquals(listOf("retryRealNameCheck", "appexitRealNameCheck"), actions)
        val plain = PeppermintPopupDialog(activity).apply { show() } // no callback: a tap only closes it
        ActivityHost.idle(16)
        ActivityHost.tap("End")
        ActivityHost.idle(16)
        assertEquals(false, plain.isShowing)
    }

    @Test
    fun callbackJsonAndQueryDictionaries() {
        // Query values are percent-decoded, so a%20b becomes "a b", and the malformed "100%"
        // doesn't stop the other values being read.
        val dictionary = Dictionary.queryDictionary("c2shub://login?error_code=1300&name=a%20b&bad=100%")
        assertEquals("a b", dictionary.getString("name"))
        val json = PeppermintCallbackJSON().getJSON("login", dictionary)
        // error_code is read as the number 1300.
        assertEquals(1300, json.getInt("error_code"))
        // The returned JSON is itself a Dictionary, and passing it back in gives the same result.
        assertEquals(1300, PeppermintCallbackJSON().getJSON("login", json as Dictionary).getInt("error_code"))
    }
}
