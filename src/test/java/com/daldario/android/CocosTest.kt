/*
 * Robolectric tests of the Cocos game activity's startup sign-in requests and of the web view
 * wrapper, with native calls recorded as text in NativeGame.calls.
 */
package com.daldario.android

import android.view.View
import com.galvivo.example.ActivityHost
import nativegame.NativeGame
import org.cocos2dx.lib.Cocos2dxWebViewHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CocosTest {
    private lateinit var game: C2sCocos2dxActivity

    @Before
    fun setUp() {
        NativeGame.load()
        // Calls from earlier tests are cleared, so each test's assertions see only its own calls.
        NativeGame.calls.clear()
        game = ActivityHost.open(C2sCocos2dxActivity::class.java)
    }

    @Test
    fun startupSignInWaitsForTheGameThenCallsBackNativeCode() {
        assertTrue(GpgsStartupActivity.requestSignIn(42))
        // The second request is refused while 42 is waiting, and it never reaches native code.
        assertFalse(GpgsStartupActivity.requestSignIn(44)) // one request at a time
        ActivityHost.idle(100)
        assertEquals(emptyList<String>(), NativeGame.calls) // the game is not ready yet
        // The pending request finishes, and calls native code with its id, only after the game
        // says it is ready.
        game.setReadyForGpgsStartup()
        ActivityHost.idle(100)
        assertEquals(listOf("GpgsStartupActivity.nativeOnStartupFinished(requestId=42)"), NativeGame.calls)
        assertTrue(GpgsStartupActivity.requestSignIn(43)) // signed in once already: no second sign-in
        ActivityHost.idle(100)
        assertEquals("GpgsStartupActivity.nativeOnStartupFinished(requestId=43)", NativeGame.calls.last())
    }

    @Test
    fun webViewWrapperActsOnTheOneWebViewBesideTheGlView() {
        val tag = Cocos2dxWebViewHelper.createWebView()
        // The created web view is taken to be the GL view's sibling at index 1.
        val web = (game.glSurfaceView.parent as android.view.ViewGroup).getChildAt(1) as android.webkit.WebView
        WebViewWrapper.setInitialBackgroundColor(0xFF102030.toInt())
        WebViewWrapper.setContentActive(false)
        // The main looper is idled before each check, so changes posted to it have run.
        ActivityHost.idle(16)
        assertEquals(0xFF102030.toInt(), shadowOf(web).backgroundColor)
        val second = Cocos2dxWebViewHelper.createWebView() // two candidates: nothing is changed
        WebViewWrapper.setInitialBackgroundColor(0xFFFFFFFF.toInt())
        ActivityHost.idle(16)
        assertEquals(0xFF102030.toInt(), shadowOf(web).backgroundColor)
        Cocos2dxWebViewHelper.removeWebView(second)
        Cocos2dxWebViewHelper.removeWebView(tag)
        // Removing both tags leaves the GL view alone in its parent, still visible.
        assertEquals(1, (game.glSurfaceView.parent as android.view.ViewGroup).childCount)
        assertEquals(View.VISIBLE, game.glSurfaceView.visibility)
    }
}
