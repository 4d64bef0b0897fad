/*
 * Robolectric tests of the Game Stats calls made through C2SModuleGoogleHelper, the Unity plugin
 * and GoogleHelper. Each test compares what the module reports (through the C2SModule delegate, a
 * completion handler, Unity messages or recorded native calls) with the events left in
 * GameStatsClient's pending and uploaded lists. setUp empties those lists together with the other
 * records.
 */
package com.daldavel.module

import com.daldavel.module.googlehelper.GoogleHelper
import com.daldavel.module.googlehelper.plugin.GoogleHelperUnityPlugin
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.google.android.gms.games.GameStatsClient
import com.unity3d.player.UnityPlayer
import nativegame.NativeGame
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameStatsTest {
    private val results = mutableListOf<String>()
    /**
     * One LEVEL_UP event with a single INT64 property; once recorded, it prints as
     * LEVEL_UP{level=12}.
     */
    private val levelUp = """{"event": {"eventName": "LEVEL_UP", "properties": [{"key": "level", "type": "INT64", "value": "12"}]}}"""

    @Before
    fun setUp() {
        NativeGame.load()
        // Each delegate report becomes "api code message", so an empty message leaves a trailing
        // space, as the expectations below show.
        C2SModule.delegate = C2SModule.C2SModuleDelegate { api, _, error -> results += "$api ${error.code} ${error.message}" }
        ActivityHost.startApp()
        Robolectric.buildActivity(GameActivity::class.java).setup()
        GameStatsClient.pending.clear()
        GameStatsClient.uploaded.clear()
        UnityPlayer.messages.clear()
        NativeGame.calls.clear()
    }

    /**
     * Events that are recorded but not yet uploaded, printed as name{key=value}.
     */
    private fun recorded() = GameStatsClient.pending.map { it.toString() }

    @Test
    fun recordOneEvent() {
        assertEquals(C2SModuleError.Code.Success, C2SModuleGoogleHelper.GameStatsRecordEvent(levelUp).code)
        assertEquals(listOf("GoogleHelperGameStatsRecordEvent Success "), results)
        assertEquals(listOf("LEVEL_UP{level=12}"), recorded())
    }

    @Test
    fun recordSeveralEventsInOrderToTheHandler() {
        val events = """{"events": [{"eventName": "COIN", "properties": [{"key": "amount", "type": "DOUBLE", "value": "2.5"}]},
            {"eventName": "WIN", "properties": [{"key": "flawless", "type": "BOOL", "value": "false"}]}]}"""
        C2SModuleGoogleHelper.GameStatsRecordEvents(events) { _, error -> results += "handler ${error.code}" }
        // When a handler is given, the result goes to the handler alone and the delegate adds
        // nothing.
        assertEquals(listOf("handler Success"), results)
        assertEquals(listOf("COIN{amount=2.5}", "WIN{flawless=false}"), recorded())
    }

    @Test
    fun recordProgressAsNumberOrText() {
        C2SModuleGoogleHelper.GameStatsRecordProgress("""{"currentProgress": "42", "currentProgressType": "INT64"}""")
        C2SModuleGoogleHelper.GameStatsRecordProgress("""{"currentProgress": "act-2", "currentProgressType": "STRING"}""")
        // Progress of either type becomes a PROGRESS_UPDATE event whose one property is
        // currentProgress.
        assertEquals(listOf("PROGRESS_UPDATE{currentProgress=42}", "PROGRESS_UPDATE{currentProgress=act-2}"), recorded())
    }

    @Test
    fun requestUploadSendsWhatWasRecorded() {
        C2SModuleGoogleHelper.GameStatsRecordEvent(levelUp)
        // An empty argument is accepted; the upload moves everything pending to uploaded and
        // leaves pending empty.
        C2SModuleGoogleHelper.GameStatsRequestEventsUpload("")
        assertEquals(listOf("LEVEL_UP{level=12}"), GameStatsClient.uploaded.map { it.toString() })
        assertEquals(emptyList<String>(), recorded())
        assertEquals("GoogleHelperGameStatsRequestEventsUpload Success ", results.last())
    }

    @Test
    fun unityGetsResultsOnlyWithACallbackTarget() {
        val plugin = GoogleHelperUnityPlugin()
        assertEquals(GoogleHelper.GAME_STATS_SUCCESS, plugin.gameStatsRecordEvent(levelUp, "GameManager", "OnStats"))
        // The result goes to the named object and method as JSON, with result 1 for success and
        // error code 0.
        assertEquals(listOf("""GameManager.OnStats {"gameStatsResult":{"result":1,"errorCode":0,"errorMessage":""}}"""), UnityPlayer.messages)
        assertEquals(GoogleHelper.GAME_STATS_SUCCESS, plugin.gameStatsRecordEvent(levelUp, "", "OnStats"))
        // With an empty object name the event is still recorded but no message is sent, which
        // gives two events and one message.
        assertEquals(1, UnityPlayer.messages.size)
        assertEquals(2, recorded().size)
    }

    @Test
    fun jniCallbacksCarryTheCallbackReference() {
        val helper = GoogleHelper()
        assertEquals(GoogleHelper.GAME_STATS_SUCCESS, helper.gameStatsRecordEvent(levelUp, 77L))
        // "4.2" is not a whole number, so the INT64 progress fails.
        assertEquals(GoogleHelper.GAME_STATS_FAILED, helper.gameStatsRecordProgress("""{"currentProgress": "4.2", "currentProgressType": "INT64"}""", 78L))
        assertEquals(GoogleHelper.GAME_STATS_SUCCESS, helper.gameStatsRequestEventsUpload(0L))
        // Only the first call reports to native code after initialization; the failed progress
        // with reference 78 and the upload with reference 0 add nothing.
        assertEquals(listOf("GoogleHelper.nativeGoogleHelperInitialize()",
            "GoogleHelper.jniGameStatsNotifier(cbRef=77, gameStatResult=1, errorCode=0, errorMessage=null)"), NativeGame.calls)
    }

    @Test
    fun badArgumentsAreRejectedBeforeAnythingIsRecorded() {
        fun code(error: C2SModuleError) = error.code
        // The cases are: no event key, an empty string, an event without eventName, an empty
        // events list, a non-object entry, a lowercase type name, broken JSON, and the static
        // GoogleHelper call.
        assertEquals(C2SModuleError.Code.InvalidArg, code(C2SModuleGoogleHelper.GameStatsRecordEvent("""{"name": "x"}""")))
        assertEquals(C2SModuleError.Code.InvalidArg, code(C2SModuleGoogleHelper.GameStatsRecordEvent("")))
        assertEquals(C2SModuleError.Code.InvalidArg, code(C2SModuleGoogleHelper.GameStatsRecordEvent("""{"event": {"properties": []}}""")))
        assertEquals(C2SModuleError.Code.InvalidArg, code(C2SModuleGoogleHelper.GameStatsRecordEvents("""{"events": []}""")))
        assertEquals(C2SModuleError.Code.InvalidArg, code(C2SModuleGoogleHelper.GameStatsRecordEvents("""{"events": [{"eventName": "A"}, 5]}""")))
        assertEquals(C2SModuleError.Code.InvalidArg, code(C2SModuleGoogleHelper.GameStatsRecordProgress("""{"currentProgress": "7", "currentProgressType": "int64"}""")))
        assertEquals(C2SModuleError.Code.InvalidJsonFormat, code(C2SModuleGoogleHelper.GameStatsRecordEvent("{event:")))
        assertEquals(GoogleHelper.GAME_STATS_FAILED, GoogleHelper.gameStatsRecordEvent("not json", null))
        // Rejected input reaches neither the delegate nor the pending list.
        assertEquals(emptyList<String>(), results + recorded())
    }

    @Test
    fun aPropertyThePlayGamesModuleCannotConvertFailsTheCall() {
        C2SModuleGoogleHelper.GameStatsRecordEvent("""{"event": {"eventName": "WIN", "properties": [{"key": "won", "type": "BOOL", "value": "True"}]}}""")
        // The conversion accepts "false", as an earlier test shows, but not "True"; its message
        // reaches the delegate and no event is kept.
        assertEquals(listOf("GoogleHelperGameStatsRecordEvent FailOperation Invalid BOOL value. key: won, value: True"), results)
        assertEquals(emptyList<String>(), recorded())
    }
}
