/*
 * Binds each banner to a row from news_banner_item: the badge's title, or empty text when there is
 * no badge, and an image. The image comes from downloadBannerList when that pid has an entry,
 * otherwise from the banner's own URL. A tap goes to the listener with the row's position, and a
 * null list gives zero rows.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.promotion.R
import com.galvivo.ui.Resource
import com.nostra13.universalimageloader.core.ImageLoader

/** A menu's banners: each its image, with its badge's title when it has one. */
class NewsV2BannerRecyclerViewAdapter(private val activity: Activity, private val banners: List<BannerList.Banner>?) :
    RecyclerView.Adapter<NewsV2BannerRecyclerViewAdapter.BannerViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Stays null until it is set, and taps before then do nothing.
     */
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * attachToRoot is false, because RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BannerViewHolder(LayoutInflater.from(activity).inflate(R.layout.news_banner_item, parent, false))

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        val banner = banners?.get(position) ?: return
        holder.title.text = banner.badge?.title.orEmpty()
        // Runs on every bind, before ImageLoader.getInstance() is used.
        Resource.initImageLoader()
        ImageLoader.getInstance().displayImage(NewsV2Activity.downloadBannerList[banner.pid] ?: banner.image, holder.image)
        // bindingAdapterPosition is read at tap time, so a moved row reports its current position.
        // It is RecyclerView.NO_POSITION while the row is being removed.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = banners?.size ?: 0

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.promotion_news_banner_image)
        val title: TextView = itemView.findViewById(R.id.promotion_news_banner_title)
    }
}
