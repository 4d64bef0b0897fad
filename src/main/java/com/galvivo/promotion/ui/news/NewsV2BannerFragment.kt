/*
 * Shows banners in a vertical RecyclerView and acts on taps. Each tap is first reported to
 * NewsV2Activity's listener. Links whose scheme is "interwork" or "intent" then go to
 * NewsV2Activity.schemeEventFunc, and all other links open through the host activity's addView.
 */
package com.galvivo.promotion.ui.news

import android.os.Bundle
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.core.Scheme
import com.galvivo.promotion.R

class NewsV2BannerFragment() : NewsV2Fragment() {

    private var bannerList: ArrayList<BannerList.Banner>? = null

    /**
     * menu and bannerList are set only here, so an instance made with the no-arg constructor hands
     * a null list to the adapter.
     */
    constructor(menu: Navigation.Menu, bannerList: ArrayList<BannerList.Banner>?) : this() {
        this.menu = menu
        this.bannerList = bannerList
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no attached activity, the superclass view is returned instead.
        activity?.let { activity ->
            val view = inflater.inflate(R.layout.news_banner_fragment, container, false) as ViewGroup
            val bannerListView = view.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
            val layoutManager = LinearLayoutManager(activity)
            bannerListView.layoutManager = layoutManager
            val adapter = NewsV2BannerRecyclerViewAdapter(activity, this.bannerList)
            adapter.setOnItemClickListener(object : NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // position indexes the same list given to the adapter, so a null list turns
                    // clicks into no-ops.
                    bannerList?.let { bannerList ->
                        bannerList[position].let {
                            NewsV2Activity.buttonClickedListener?.onBanner(it)
                            // A link with no scheme, such as an empty string, parses to a null
                            // scheme and takes the else branch, which casts the host to
                            // NewsV2Activity.
                            when(Uri.parse(it.link).scheme) {
                                "interwork", "intent" -> {
                                    NewsV2Activity.schemeEventFunc(Scheme(bannerList[position].link))
                                }
                                else -> {
                                    (activity as NewsV2Activity).addView(it.viewType,
                                        it.link, orientation = it.orientation)
                                }
                            }
                        }
                    }
                }
            })

            bannerListView.adapter = adapter
            return view
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Reached only through the base class back callback, which starts disabled.
     */
    override fun onBackPressed() {
        activity?.finish()
    }

}
