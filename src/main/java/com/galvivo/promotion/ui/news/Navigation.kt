package com.galvivo.promotion.ui.news

import org.json.JSONObject

/** The news screen's menus and its gift-box icon, as the promotion server's navigation gives them. */
class Navigation(json: JSONObject) {
    val giftBoxIconUrl: String = json.optString("giftbox_icon_url")
    val menuList: List<Menu> = json.optJSONArray("menu_list")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::Menu) }
    } ?: emptyList()

    class Menu(json: JSONObject) {
        val id: Int = json.optInt("id")
        val title: String = json.optString("title")
        /** The page of a menu that is no banner list. */
        val link: String = json.optString("link")
        val isBannerList: Boolean = json.optJSONObject("contents")?.let {
            it.optString("area") == "native" && it.optString("accept") == "banner"
        } ?: false
        val icon: Icon? = json.optJSONObject("icon")?.let(::Icon)
    }

    class Icon(json: JSONObject) {
        val offDark: String = json.optString("off_dark")
        val offLight: String = json.optString("off_light")
        val onLightDark: String = json.optString("on_light_dark")
    }
}
