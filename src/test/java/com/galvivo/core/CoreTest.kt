/*
 * Exercises core helpers under Robolectric: the WebView cookie store and its java.net
 * CookieHandler bridge, JSON helpers that add shared identifiers and treat null and NaN per key,
 * enum parsing from strings, the module-name constants, the UTF-8 and split helpers of Strings,
 * and reading push properties back from their file. Some tests set static Configuration and
 * Product fields that putCI reads, and commonIdentifiersFillOnlyTheGaps sets ageGateU13 back to
 * false at its end so later tests see it off.
 */
package com.galvivo.core

import com.daldavel.module.crypt.util.Strings
import com.daldavel.module.push.PropertyUtil
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.module.ModuleCheckName
import java.io.File
import java.net.CookieHandler
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Origin used only by the cookie test; it is kept apart from the api origin, so clearing it
     * leaves the api cookies alone.
     */
    private val site = "https://game.example.com"

    @Test
    fun cookiesAreSharedWrittenReadAndRemoved() {
        // The only test that uses CookieManager: its java.net bridge holds the first WebView store.
        val api = "https://api.example.com"
        // startSync runs first: after it, CookieHandler.getDefault() answers from the same store,
        // so a cookie set through CookieManager shows in the java.net Cookie header.
        CookieManager.startSync()
        CookieManager.setCookie(api, "session", "s1")
        assertEquals(listOf("session=s1"), CookieHandler.getDefault().get(URI("$api/v1"), emptyMap())["Cookie"])
        // Cookies put through java.net become readable through CookieManager; only the first =
        // splits name from value, so x9== comes back whole.
        CookieHandler.getDefault().put(URI("$api/v1"), mapOf("Set-Cookie" to listOf("server=x9==; path=/", "rate=100%; path=/")))
        assertEquals(listOf("x9=="), CookieManager.getCookie(api, "server"))
        assertEquals(mapOf("session" to "s1", "server" to "x9=="), CookieManager.getCookie(api)) // "100%" can't be decoded

        // A bare ; would split the Cookie header, so getting these values back unchanged shows
        // they are encoded on write and decoded on read.
        CookieManager.setCookie(site, mapOf("player" to "Alice Smith", "level" to "12", "token" to "a=b;c"))
        assertEquals(mapOf("player" to "Alice Smith", "level" to "12", "token" to "a=b;c"), CookieManager.getCookie(site))
        // Every cookie of several is found by name, not just the first in the header.
        assertEquals(listOf("12"), CookieManager.getCookie(site, "level"))
        assertEquals(listOf("a=b;c"), CookieManager.getCookie(site, "token"))
        // Removal by name drops only that cookie; removal with no name then clears the whole site
        // and leaves an empty map, not null.
        CookieManager.removeCookie(site, "player")
        assertEquals(setOf("level", "token"), CookieManager.getCookie(site).keys)
        CookieManager.removeCookie(site)
        assertEquals(emptyMap<String, String>(), CookieManager.getCookie(site))
    }

    @Test
    fun commonIdentifiersFillOnlyTheGaps() {
        // putCI reads these static fields when it runs, so they are set before the call.
        Configuration.serverId = "kr-1"
        Configuration.ageGateU13 = false
        Product.buildVersion = "2.1"
        // putCI adds identifier keys only where the object has none: the language set here
        // survives and the rest are filled from the static fields.
        val json = JSONObject().put("language", "fr").putCI()
        assertEquals("fr", json.getString("language"))
        assertEquals("kr-1", json.getString("server_id"))
        assertEquals("2.1", json.getString("app_version_display"))
        assertEquals(Configuration.sdkVersion, json.getString("sdk_version"))
        // isNull is true for a missing key as well as for JSONObject.NULL, so this shows only that
        // hive_country carries no value.
        assertTrue(json.isNull("hive_country"))
        // age_gate_u13 is added only while the flag is true, and then as a boolean.
        assertFalse(json.has("age_gate_u13"))
        Configuration.ageGateU13 = true
        assertTrue(JSONObject().putCI().getBoolean("age_gate_u13"))
        Configuration.ageGateU13 = false
    }

    @Test
    fun putKeepsEarlierValuesOnlyForIdentifierKeys() {
        // With an identifier key such as language, put with null keeps the earlier value, where
        // JSONObject.put(String, null) would remove the key.
        val json = JSONObject().put(HiveKeys.KEY_language, "ko").put(HiveKeys.KEY_language, null)
        assertEquals("ko", json.get("language"))
        // A key that is not an identifier, such as track, stores JSONObject.NULL for null, so the
        // key stays present.
        json.put(HiveKeys.KEY_track, "beta").put(HiveKeys.KEY_track, null)
        assertEquals(JSONObject.NULL, json.get("track"))
        // NaN, which JSONObject refuses as a number, is stored as JSONObject.NULL; put with a key
        // and no value does the same.
        assertEquals(JSONObject.NULL, json.put(HiveKeys.KEY_build_time, Double.NaN).get("build_time"))
        assertEquals(JSONObject.NULL, JSONObject().put(HiveKeys.KEY_mcc).get("mcc"))
    }

    @Test
    fun orientationAndLanguageParse() {
        assertEquals(HiveOrientation.PORTRAIT, HiveOrientation.getEnum("portrait"))
        // An unknown orientation string gives UNDEFINED instead of failing.
        assertEquals(HiveOrientation.UNDEFINED, HiveOrientation.getEnum("sideways"))
        assertEquals(HiveLanguage.LanguageZHT, HiveLanguage.getEnum("zh-hant"))
        // Matching is case-sensitive: upper-case ZH-HANT misses LanguageZHT and falls back to
        // LanguageEN.
        assertEquals(HiveLanguage.LanguageEN, HiveLanguage.getEnum("ZH-HANT"))
    }

    @Test
    fun moduleNamesAreBareArtifactIdsOrGroupArtifactPairs() {
        assertEquals("hive-iapv4-market-samsung", ModuleCheckName.Hive_Iapv4_Samsung)
        assertEquals("com.google.android.play:review", ModuleCheckName.Google_Play_Review)
        // Properties of the ModuleCheckName object are read through their Java getters, each
        // invoked on the object itself; only names beginning Hive_ are checked.
        val names = ModuleCheckName::class.java.declaredMethods.filter { it.name.startsWith("getHive_") }
            .map { it.invoke(ModuleCheckName) as String }
        // Each Hive_ name must start with hive-, hold no colon and occur once, and there must be
        // more than 30 of them.
        assertTrue(names.size > 30 && names.all { it.startsWith("hive-") && ':' !in it && names.count { n -> n == it } == 1 })
    }

    @Test
    fun stringsConvertUtf8AndSplit() {
        // ASCII, a three-byte BMP character and a surrogate pair that UTF-8 writes as four bytes
        // are all checked against the JDK encoder.
        val text = "Gold \u20AC \uD83D\uDE00"
        val utf8 = Strings.toUTF8ByteArray(text)
        assertArrayEquals(text.toByteArray(Charsets.UTF_8), utf8)
        assertEquals(text, Strings.fromUTF8ByteArray(utf8))
        assertEquals("ABC\u00E9", Strings.toUpperCase("abc\u00E9"))
        // A trailing delimiter yields a trailing empty field, so a,b, gives three parts.
        assertArrayEquals(arrayOf("a", "b", ""), Strings.split("a,b,", ','))
        // toByteArray is not UTF-8: it keeps the low byte of each char, so U+20AC gives 0xAC,
        // where UTF-8 would start with 0xE2.
        assertEquals(0xAC.toByte(), Strings.toByteArray("\u20AC")[0])
    }

    @Test
    fun pushPropertiesLoadFromTheirFile() {
        val context = RuntimeEnvironment.getApplication()
        // The file is written into filesDir before getInstance and the first load, so that load
        // finds sender.
        File(context.filesDir, "PushConfig.properties").writeText("sender=42\n")
        val util = PropertyUtil.getInstance(context)
        PropertyUtil.loadProperty()
        assertEquals("42", PropertyUtil.getProperty("sender"))
        util.clearProperty()
        // clearProperty empties the properties and storeProperty writes that empty set back to the
        // file, so the reload finds no sender.
        util.storeProperty("cleared")
        PropertyUtil.loadProperty()
        assertEquals(null, PropertyUtil.getProperty("sender"))
    }
}
