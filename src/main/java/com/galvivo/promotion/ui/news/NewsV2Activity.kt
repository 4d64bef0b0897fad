/*
 * Builds the news screen from the companion's static state. navigation gives the menus that become
 * tab views, bannerLists gives the banners of native menus, and basePostData gives the body posted
 * to every page. The listeners receive close, hide-for-today and menu-visit events. This state
 * must be set before the Activity starts and is shared by every instance. onCreate opens the menu
 * whose title matches the type, ignoring case, so "notice" matches "Notice"; otherwise it opens
 * the first menu. show records the visit and then shows either a banner fragment or a posted page.
 */
package com.galvivo.promotion.ui.news

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.core.Scheme
import com.galvivo.promotion.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.effect.setTouchEffect
import java.io.Serializable
import org.json.JSONObject

/**
 * The news screen: the navigation's menus as tabs. A menu of native banners shows them in a
 * [NewsV2BannerFragment]; any other menu, and a tapped banner's link, shows its page.
 */
class NewsV2Activity : AppCompatActivity() {

    /** forced: shown even if hidden for today; type: "news" or "notice". */
    class Data(val forced: Boolean, val type: String, val menu: String?, val isPortrait: Boolean) : Serializable

    /**
     * onClickedForceButton is called with Data's type when the hide-for-today button is tapped.
     */
    interface ForceListener {
        fun onClickedForceButton(pids: String)
        fun getSavedForceTime(pids: String): String
    }

    interface ButtonClickedListener {
        fun onClose()
        fun onBanner(banner: BannerList.Banner)
    }

    /**
     * Visit times are kept as one JSON object keyed by menu id; show reads it, adds the current
     * time and writes it back.
     */
    interface MenuListener {
        fun getClickedTime(): JSONObject
        fun setClickedTime(clickedTime: JSONObject)
    }

    /**
     * Holds at most one web page over the menu content; onBackPressed checks for a child here.
     */
    private lateinit var page: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.news_v2_activity)
        page = findViewById(R.id.promotion_news_page)
        // Data may be absent or of another class. forced then counts as false, and the type
        // matches no title, so the first menu opens.
        val data = intent.getSerializableExtra("data") as? Data
        // With no navigation there are no tabs and no menu is shown.
        val menus = navigation?.menuList.orEmpty()
        val tabs = findViewById<LinearLayout>(R.id.promotion_news_tabs)
        menus.forEach { menu ->
            tabs.addView(TextView(this).apply {
                text = menu.title
                // These paddings are pixels, not dp.
                setPadding(24, 16, 24, 16)
                setTouchEffect { show(menu) }
            })
        }
        findViewById<View>(R.id.promotion_news_close).setTouchEffect { close() }
        findViewById<View>(R.id.promotion_news_today).apply {
            // A forced screen hides the hide-for-today button.
            visibility = if (data?.forced == true) View.GONE else View.VISIBLE
            setTouchEffect {
                // Hidden for today per screen type: "news" or "notice".
                forceListener?.onClickedForceButton(data?.type.orEmpty())
                // Closing also notifies buttonClickedListener.onClose.
                close()
            }
        }
        (menus.firstOrNull { it.title.equals(data?.type, true) } ?: menus.firstOrNull())?.let(::show)
    }

    private fun show(menu: Navigation.Menu) {
        // Stores whole seconds under the menu id as a string key, so 5,999 ms is stored as 5. A
        // later visit to the same menu overwrites it.
        menuListener?.let { it.setClickedTime(it.getClickedTime().put("${menu.id}", System.currentTimeMillis() / 1000)) }
        // Clears any page first, so the new menu's content is not hidden under it.
        page.removeAllViews()
        if (menu.isBannerList) {
            // replace drops the previous menu's fragment, and commitNow applies the change before
            // show returns. A menu with no entry in bannerLists passes a null list.
            supportFragmentManager.beginTransaction()
                .replace(R.id.promotion_news_content, NewsV2BannerFragment(menu, bannerLists[menu.id]?.bannerList))
                .commitNow()
        } else {
            addView("web", menu.link)
        }
    }

    /** Shows a page over the menu's contents, posting the base request data to it. */
    fun addView(viewType: String, link: String, orientation: String = "") {
        // Only one page shows at a time, so an earlier page is removed first.
        page.removeAllViews()
        page.addView(WebView(this).apply {
            settings.javaScriptEnabled = true
            // postUrl sends the JSON text as the POST body; without basePostData the body is "{}".
            postUrl(link, (basePostData ?: JSONObject()).toString().toByteArray())
        })
    }

    private fun close() {
        // finish runs first, so onClose is called while the Activity is already finishing.
        finish()
        buttonClickedListener?.onClose()
    }

    @Deprecated("Back leaves a page first, then the screen.")
    override fun onBackPressed() {
        // If a page is showing, back removes it and the tab content stays; otherwise back closes
        // the screen.
        if (page.childCount > 0) page.removeAllViews() else close()
    }

    companion object {
        /**
         * Static state outlives the Activity and is read by each new instance, so it stays until a
         * caller replaces it.
         */
        var navigation: Navigation? = null
        /**
         * Keyed by menu id; show passes the matching entry's bannerList to the fragment.
         */
        val bannerLists: MutableMap<Int, BannerList> = mutableMapOf()
        /** Banner images loaded ahead, by banner pid. */
        val downloadBannerList: MutableMap<Int, String> = mutableMapOf()
        var basePostData: JSONObject? = null
        var giftPidList: ArrayList<Int> = arrayListOf()
        var buttonClickedListener: ButtonClickedListener? = null
        private var forceListener: ForceListener? = null
        private var menuListener: MenuListener? = null

        /**
         * The listeners are static too, so a listener set here holds for later screens until it is
         * replaced or set to null.
         */
        fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
            buttonClickedListener = listener
        }

        fun setOnForceListener(listener: ForceListener?) {
            forceListener = listener
        }

        fun setOnMenuListener(listener: MenuListener?) {
            menuListener = listener
        }

        /** A banner's SDK link goes to the SDK's lifecycle listeners. */
        fun schemeEventFunc(scheme: Scheme) = HiveLifecycle.processUri(scheme.uri)
    }
}
