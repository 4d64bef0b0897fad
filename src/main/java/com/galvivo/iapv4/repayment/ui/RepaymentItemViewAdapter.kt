/*
 * Binds each entry of a repayment data source to a row with a title, a refund time and a button,
 * and gives each row one of three looks. A row is payable or completed when its market id is among
 * the source's selected ids and its state is Require or Complete. It is unavailable when the id is
 * selected and the app id matches. Otherwise it is a disabled summary with a remaining-case count.
 * Taps reach the optional listener through each holder's last bound item.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.IAPV4
import com.galvivo.iapv4.repayment.R
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.ui.effect.setTouchEffect

/**
 * The activity supplies the theme for resolving drawables and colors, and the strings; the
 * listener may be null, in which case taps do nothing.
 */
internal class RepaymentItemViewAdapter(
    private val activity: Activity,
    private val dataSource: RepaymentSource,
    val listener: RepaymentListener?
) :
    RecyclerView.Adapter<RepaymentItemViewAdapter.RepaymentItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepaymentItemViewHolder {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.hive_repayment_rectangle_2_item, parent, false)
            .run {
                RepaymentItemViewHolder(this)
            }
    }

    override fun onBindViewHolder(
        holder: RepaymentItemViewHolder,
        position: Int
    ) {
        // Position indexes sortedList, the same list whose size getItemCount reports, so changes
        // to it need an adapter notification.
        val item = dataSource.sortedList[position]
        val contains = dataSource.selectedMarketIds.contains(item.marketId)
        // Being selected is not enough: a selected item in any state other than Require or
        // Complete falls through to the next branches.
        val selected =
            contains && (item.state == RepaymentState.Require || item.state == RepaymentState.Complete)
        if (selected) {
            holder.title.visibility = View.VISIBLE
            holder.title.text = item.title
            holder.refundTime.visibility = View.VISIBLE
            holder.refundTime.text = item.refundTime
            // Completed repayments keep the title and time visible but show a disabled button in
            // the sub-disable style.
            if (item.state == RepaymentState.Complete) {
                holder.button.isEnabled = false
                holder.button.background = ContextCompat.getDrawable(
                    activity,
                    TypedValue().run {
                        activity.theme.resolveAttribute(
                            com.galvivo.ui.R.attr.hiveDefaultPopupSubDisableButton,
                            this,
                            true
                        )
                        resourceId
                    }
                )
                holder.button.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        TypedValue().run {
                            activity.theme.resolveAttribute(
                                com.galvivo.ui.R.attr.fontPopupSub,
                                this,
                                true
                            )
                            resourceId
                        }
                    )
                )
                holder.button.text =
                    activity.getString(R.string.hive_repayment_repayment_complete)
            } else {
                holder.button.isEnabled = true
                holder.button.background = ContextCompat.getDrawable(
                    activity,
                    TypedValue().run {
                        activity.theme.resolveAttribute(
                            com.galvivo.ui.R.attr.hiveDefaultPopupMainButton,
                            this,
                            true
                        )
                        resourceId
                    }
                )
                holder.button.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        TypedValue().run {
                            activity.theme.resolveAttribute(
                                com.galvivo.ui.R.attr.commonWhite,
                                this,
                                true
                            )
                            resourceId
                        }
                    )
                )
                // The price sits on its own line above the repayment label, e.g. a display price
                // of 1.99 gives "1.99", a newline, then the label.
                holder.button.text = "${item.displayPrice}\n"+activity.getString(R.string.hive_repayment_repayment)
            }
        } else if(contains && item.isAppIdMatch) {
            holder.title.visibility = View.VISIBLE
            holder.title.text = activity.getString(R.string.hive_repayment_unavailable_product)
            holder.refundTime.visibility = View.VISIBLE
            holder.refundTime.text = item.refundTime
            holder.button.isEnabled = false
            holder.button.background = ContextCompat.getDrawable(
                activity,
                TypedValue().run {
                    activity.theme.resolveAttribute(
                        com.galvivo.ui.R.attr.hiveDefaultPopupSubDisableButton,
                        this,
                        true
                    )
                    resourceId
                }
            )
            holder.button.setTextColor(
                ContextCompat.getColor(
                    activity,
                    TypedValue().run {
                        activity.theme.resolveAttribute(
                            R.attr.com_galvivo_repayment_item_non_payable_product_font,
                            this,
                            true
                        )
                        resourceId
                    }
                )
            )
            holder.button.text =
                activity.getString(R.string.hive_repayment_non_payable_product)
        } else {
            holder.title.visibility = View.GONE
            holder.refundTime.visibility = View.GONE
            holder.button.isEnabled = false
            holder.button.background = ContextCompat.getDrawable(
                activity,
                TypedValue().run {
                    activity.theme.resolveAttribute(
                        com.galvivo.ui.R.attr.hiveDefaultPopupSubDisableButton,
                        this,
                        true
                    )
                    resourceId
                }
            )
            holder.button.setTextColor(
                ContextCompat.getColor(
                    activity,
                    TypedValue().run {
                        activity.theme.resolveAttribute(
                            com.galvivo.ui.R.attr.fontPopupMain,
                            this,
                            true
                        )
                        resourceId
                    }
                )
            )
            // The remaining count comes from the source, keyed by market id, store, os and refund
            // store.
            val count = dataSource.getRemainCount(item.marketId,item.store, item.os, item.refundStore)
            val cases = activity.getString(R.string.hive_repayment_cases)
            // A non-blank os becomes "(os)", e.g. "iOS" gives "(iOS)"; a null or blank os adds
            // nothing.
            val os = item.os?.takeIf { it.isNotBlank() }?.let { "($it)" } ?: ""
            // When present, the store name gets a trailing space so it can prefix the refund
            // store.
            val store =  if(!item.store.isNullOrBlank()) "${item.store} " else { "" }
            // Only Hive store items show the store name in front of the refund store
            val productInfo = if(IAPV4.IAPV4Type.findValue(item.marketId)== IAPV4.IAPV4Type.HIVESTORE) {
                "$store${item.refundStore}$os"
            } else {
                "${item.refundStore}$os"
            }
            // E.g. a Hive store item with store "S", refund store "R", os "A" and a count of 2
            // reads "S R(A) (2 " followed by the cases string and ")"; other markets drop the "S "
            // prefix.
            holder.button.text =  "$productInfo ($count $cases)"
        }
        // Set on every bind path so the tap handler reads the item of the current binding.
        holder.item = item
    }

    override fun getItemCount(): Int {
        return dataSource.sortedList.size
    }

    /**
     * Inner so the tap handler can reach the adapter's listener; the views are looked up once per
     * holder, not on each bind.
     */
    inner class RepaymentItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.hive_repayment_rectangle_2_item_title)
        val refundTime = itemView.findViewById<TextView>(R.id.hive_repayment_rectangle_2_item_refund_time)
        val button = itemView.findViewById<TextView>(R.id.hive_repayment_rectangle_2_item_button)
        /**
         * Null until the first bind, so a tap before binding is ignored.
         */
        var item: RepaymentItem? = null
        init {
            button.setTouchEffect {
                item?.let {
                    listener?.onRepayment(it)
                }
            }
        }
    }
}
