/*
 * Turns a JSON object's "banner" array into a list of Banner objects, each with an optional nested
 * Badge. Every field is read with opt* calls, so a missing key leaves the field's default instead
 * of throwing. Each class keeps its source JSONObject, and toString prints it with an indent of
 * four spaces.
 */
package com.galvivo.promotion.ui.news

import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {

    var bannerList : ArrayList<Banner> = arrayListOf()

    init {
        // If "banner" is absent or not an array, bannerList stays empty; any element that is not
        // an object makes getJSONObject throw JSONException.
        jsonObject.optJSONArray("banner")?.let {
            (0 until it.length()).forEach { i ->
                bannerList.add(Banner(it.getJSONObject(i)))
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }

    class Banner(private val jsonObject: JSONObject) {

        var image = ""
        var link = ""
        var campaignType = ""
        var viewType = ""

        var startUnixTime = 0L
        var endUnixTime = 0L

        var orientation = ""
        var pid = 0

        var badge: Badge? = null

        init {
            // An absent "pid" leaves 0, and absent string keys leave empty strings.
            pid = jsonObject.optInt("pid")

            image = jsonObject.optString("image")
            link = jsonObject.optString("link")
            orientation = jsonObject.optString("display_orientation")

            // A missing or zero timestamp falls back to the legacy misspelled key ("..._unixtimstamp")
            startUnixTime = jsonObject.optLong("start_unixtimestamp", 0L).takeIf { it != 0L } ?: jsonObject.optLong("start_unixtimstamp", 0L)
            // A 0 under the correct key counts as missing, so
            // {"end_unixtimestamp":0,"end_unixtimstamp":500} yields 500, and if both keys are
            // absent the result is 0.
            endUnixTime = jsonObject.optLong("end_unixtimestamp", 0L).takeIf { it != 0L } ?: jsonObject.optLong("end_unixtimstamp", 0L)
            campaignType = jsonObject.optString("type_camp")
            viewType = jsonObject.optString("view_type")

            // badge stays null unless "badge" holds a JSON object.
            jsonObject.optJSONObject("badge")?.let { badge = Badge(it) }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    class Badge(private val jsonObject: JSONObject) {

        var title = ""
        var type = ""

        var startDate = ""
        var endDate = ""

        var startUnixTime = 0L
        var endUnixTime = 0L

        init {
            title = jsonObject.optString("title")
            type = jsonObject.optString("type")

            startDate = jsonObject.optString("startDate")
            endDate = jsonObject.optString("endDate")

            // Badge reads only the correctly spelled keys, with no fallback, and defaults to 0.
            startUnixTime = jsonObject.optLong("start_unixtimestamp", 0L)
            endUnixTime = jsonObject.optLong("end_unixtimestamp", 0L)
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }

    }
}
