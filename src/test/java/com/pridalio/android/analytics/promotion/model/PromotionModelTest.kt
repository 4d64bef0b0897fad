/*
 * Checks the promotion model against a sample server record and the SQLite helper that stores
 * images and ad-space blocks: createWithMapData turns a JSON record into a Promotion or null, and
 * PromotionSQLHelper keeps downloaded resources with an expiry and per-space visibility blocks
 * with a registration time. Tests build copies of the record with single keys changed or removed
 * to find what is required.
 */
package com.pridalio.android.analytics.promotion.model

import com.pridalio.android.analytics.promotion.model.dao.PromotionSQLHelper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PromotionModelTest {
    private val promo = JSONObject("""{"dataType": "promo", "promoId": 7, "campaignId": 70, "type": "interstitial", "name": "Winter sale",
        "impressionType": "startup", "frameType": "none", "frameImgUrl": "", "closeType": "button", "closeImgUrl": "",
        "portraitImgUrl": "p.png", "landscapeImgurl": "l.png", "modifiedTime": 1765900000, "missionType": "install",
        "promoDateBegin": "", "promoDateEnd": "2026-12-31 23:59:59.000", "targetPackageName": "com.example.other", "startupImgUrl": "",
        "landingType": 10, "landingUrl": "game://shop", "isRepeatImpression": "Y", "repeatOptionSentence": "s", "repeatOptionColor": "#FFF",
        "repeatOptionText": "t", "customKey": "level", "customValue": 10, "impressionPosition": {"x": 0.5}}""")

    private val helper = PromotionSQLHelper(RuntimeEnvironment.getApplication())

    @Test
    fun promoRecordIsParsed() {
        val p = Promotion.createWithMapData(promo)!!
        assertEquals(listOf("Winter sale", "install", "game://shop", "level"), listOf(p.promotionName, p.missionType, p.landingUrl, p.customKey))
        assertEquals(Promotion.LandingType.DeepLink, p.landingType)
        // The expected millis are the end string read as UTC with zero milliseconds, so the parse
        // has to come out as UTC.
        assertEquals(1798761599000L, p.promotionDateEnd.time)
        // impressionPosition is kept as a JSON object in promotionViewProperty.
        assertEquals("""{"x":0.5}""", p.promotionViewProperty.toString())
    }

    @Test
    fun aMissingRequiredKeyGivesNoRecordButAMissingPositionKeepsIt() {
        // landingUrl is required: without it the whole record gives null.
        assertNull(Promotion.createWithMapData(JSONObject(promo.toString()).apply { remove("landingUrl") }))
        val reward = JSONObject(promo.toString()).put("dataType", "reward").put("rewardCode", "GEM").put("rewardValue", 5).apply { remove("impressionPosition") }
        val p = Promotion.createWithMapData(reward)!!
        // The copy keeps landingType 10 yet a reward record reads as WebLink, so the landing type
        // depends on dataType too; without impressionPosition the view property is null but the
        // record is still made.
        assertEquals(listOf<Any?>("GEM", 5, null, Promotion.LandingType.WebLink), listOf(p.rewardCode, p.rewardValue, p.promotionViewProperty, p.landingType))
    }

    @Test
    fun resourcesAreStoredAndExpiredOnesCleanedUp() {
        // The third argument is the expiry: one lies long past and one far ahead, so cleanup has
        // exactly one resource to remove.
        helper.setResource(byteArrayOf(1, 2), "https://cdn.example.com/old.png", "2000-01-01 00:00:00")
        helper.setResource(byteArrayOf(3), "https://cdn.example.com/new.png", "2999-01-01 00:00:00")
        assertArrayEquals(byteArrayOf(1, 2), helper.getResource("https://cdn.example.com/old.png"))
        helper.cleanupExpiredResource()
        assertNull(helper.getResource("https://cdn.example.com/old.png"))
        assertArrayEquals(byteArrayOf(3), helper.getResource("https://cdn.example.com/new.png"))
    }

    @Test
    fun blocksHideAnAdSpaceForeverOrForADay() {
        assertTrue(helper.isPromotionVisible("startup"))
        // Both block kinds hide their space at once.
        helper.addPromotionVisivility("startup", "INVISIBLE_FOREVER")
        helper.addPromotionVisivility("banner", "INVISIBLE_24HR")
        assertFalse(helper.isPromotionVisible("startup"))
        assertFalse(helper.isPromotionVisible("banner"))
        // Moving every regdate back 25 hours ends the 24-hour block but not the forever one.
        helper.writableDatabase.execSQL("UPDATE promotion_visivility SET regdate = datetime('now', '-25 hours')")
        assertFalse(helper.isPromotionVisible("startup"))
        assertTrue(helper.isPromotionVisible("banner"))
        // getBlockedPromotionList still returns two rows, so the lapsed 24-hour block stays stored
        // and only isPromotionVisible checks its age.
        assertEquals(2, helper.getBlockedPromotionList("").size)
        // Deleting the block of a space makes it visible again straight away.
        helper.deletePromotionVisivility("startup")
        assertTrue(helper.isPromotionVisible("startup"))
        helper.onUpgrade(helper.writableDatabase, 1, 2) // a new version starts with empty tables
        assertTrue(helper.isPromotionVisible("banner"))
    }
}
