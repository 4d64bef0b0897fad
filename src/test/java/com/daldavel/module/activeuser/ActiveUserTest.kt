/*
 * Tests the active-user module through the native game, Unity and direct Kotlin calls. Native
 * entry points are invoked by reflection through native(), which settles afterwards so that
 * notifier calls land in NativeGame.calls before the asserts run. Unity replies are read from
 * UnityPlayer.messages. setUp starts a PlatformServer, opens a GameActivity and clears both
 * recorded lists, so each test sees only its own calls.
 */
package com.daldavel.module.activeuser

import android.Manifest
import com.daldavel.module.activeuser.plugin.ActiveUserPlugin
import com.daldavel.module.manager.ModuleManager
import com.daldavel.module.view.SurfaceViewWrapper
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.example.ActivityHost
import com.galvivo.example.GameActivity
import com.galvivo.example.GameGLView
import com.unity3d.player.UnityPlayer
import nativegame.NativeGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import server.PlatformServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ActiveUserTest {
    private lateinit var activity: GameActivity

    @Before
    fun setUp() {
        NativeGame.load()
        Configuration.platformServerUrl = PlatformServer.start()
        ActivityHost.startApp()
        activity = ActivityHost.open(GameActivity::class.java)
        NativeGame.calls.clear()
        UnityPlayer.messages.clear()
    }

    private fun settle() = repeat(40) {
        Thread.sleep(10)
        ActivityHost.idle(16)
    }

    /**
     * Calls an ActiveUser method by name with the given arguments, then settles.
     */
    private fun native(user: ActiveUser, method: String, vararg args: Any) {
        ReflectionHelpers.callInstanceMethod<Any>(ActiveUser::class.java, user, method,
            *args.map { ReflectionHelpers.ClassParameter.from(if (it is Long) Long::class.javaPrimitiveType else it.javaClass, it) }.toTypedArray())
        settle()
    }

    @Test
    fun nativeGameStartsAndShowsTheServersMaintenanceNotice() {
        val user = ActiveUser(activity, SurfaceViewWrapper(GameGLView(activity)))
        // 1L is the callback pointer that the notifier later echoes.
        native(user, "setJNIActiveUserNotifier", 1L)
        user.start(ModuleManager.SERVER_STATE.LIVE_SERVER)
        settle()
        // Shows the notice, and its Exit button is tapped next.
        native(user, "jniShowNoticePopup", 3L)
        ActivityHost.tap("Exit")
        settle()
        assertEquals(listOf("ActiveUser.jniInitialize()", "ActiveUser.jniActiveUserNotifier(callbackPointer=1, activeUserResult=0)"), NativeGame.calls)
        assertTrue(activity.isFinishing) // the notice's exit action ends the game
    }

    @Test
    fun unityGetsGrantedAndDeniedPermissions() {
        // Only CAMERA is granted, so READ_CONTACTS ends up in the denied list.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        ActiveUserPlugin(activity).getUnityRequestUserPermissions("""{"requests": ["${Manifest.permission.CAMERA}", "${Manifest.permission.READ_CONTACTS}"]}""", "Game", "OnPermissions")
        settle()
        // The Unity message joins a state, the granted JSON and the denied JSON with tabs.
        assertEquals(listOf("Game.OnPermissions 0\t{\"grantedList\":[\"android.permission.CAMERA\"]}\t{\"deniedList\":[\"android.permission.READ_CONTACTS\"]}"),
            UnityPlayer.messages)
    }

    @Test
    fun noticeInfoIsShownOrAnErrorWhenTheServerCantBeReached() {
        val user = ActiveUser(activity, SurfaceViewWrapper(GameGLView(activity)))
        native(user, "jniGetNoticePopupInfo", 2L)
        // Later requests go to a local address where the test expects no server.
        Configuration.platformServerUrl = "http://127.0.0.1:9"
        native(user, "jniGetNoticePopupInfo", 4L)
        native(user, "jniShowNoticePopup", 5L)
        // One recorded call comes before the first notice reply, so that reply is read at index 1,
        // and the two failure replies follow it.
        assertEquals(true, NativeGame.calls[1].startsWith("ActiveUser.jniNoticePopupNotifier(callbackPointer=2, showPopup=0, infoJson={\"type\":\"notice\""))
        // Without a server, the info request reports -1 with null JSON, and showing the popup
        // reports -1.
        assertEquals(listOf("ActiveUser.jniNoticePopupNotifier(callbackPointer=4, showPopup=-1, infoJson=null)",
            "ActiveUser.jniNoticeShowPopupNotifier(callbackPointer=5, noticeShowPopupState=-1)"), NativeGame.calls.drop(2))
    }

    @Test
    fun anEmptyPermissionRequestIsWrongTypeData() {
        val user = ActiveUser(activity, SurfaceViewWrapper(GameGLView(activity)))
        // An empty request string gives state -3 and null lists.
        native(user, "jniRequestUserPermissions", "", 6L)
        assertEquals("ActiveUser.jniRequestUserPermissionsNotifier(callbackPointer=6, requestPermissionState=-3, grantedList=null, deniedList=null)",
            NativeGame.calls.last())
    }

    @Test
    fun guardianConsentIsReadFromTheBase64Agreement() {
        val user = ActiveUser(activity)
        // Saves the scheme, keeping it even when empty, then reads the consent value back.
        fun agreement(scheme: String): Int {
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, scheme, Property.PropertySaveOption.SaveEmptyString)
            return user.getLegalGuardianConsentAgree()
        }
        fun base64(json: String) = java.util.Base64.getEncoder().encodeToString(json.toByteArray())
        assertEquals(0, agreement("hive://agreement?agreement=" + base64("""{"age_gate_threshold_consent":false}""")))
        // Text that isn't Base64 JSON counts as no consent.
        assertEquals(0, agreement("hive://agreement?agreement=not-base64-json"))
        // Of the two agreement parameters, only the second carries the consent flag, and the
        // result is 1.
        assertEquals(1, agreement("hive://agreement?x=1&agreement=" + base64("""{"terms":true}""") + "&agreement=" + base64("""{"age_gate_threshold_consent":true}""")))
        // After start has run, the stored scheme still gives consent.
        user.start()
        settle()
        assertEquals(1, user.getLegalGuardianConsentAgree())
    }
}
