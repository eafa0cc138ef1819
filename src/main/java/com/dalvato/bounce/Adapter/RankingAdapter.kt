/*
 * Shows a list of BattleData rankings in a RecyclerView, with one inflated row per entry. A caller
 * hands a list to setData, which copies its non-null entries and redraws every row.
 * onBindViewHolder then fills each row from getItem and wires a tap on the row to the registered
 * OnRankingItemClickListener. The listener is read when a tap happens, so one set after rows are
 * bound still receives their clicks.
 */
package com.dalvato.bounce.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvato.bounce.Data.BattleData
import com.dalvato.bounce.R
import com.facebook.drawee.view.SimpleDraweeView

class RankingAdapter(private val context: Context) : RecyclerView.Adapter<RankingAdapter.ViewHolder>() {
    private var items: ArrayList<BattleData> = ArrayList()
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var onItemClickListener: OnRankingItemClickListener? = null

    /**
     * Range-checked lookup: a position outside the list gives null rather than an
     * IndexOutOfBoundsException, e.g. position 3 on a three-item list.
     */
    fun getItem(position: Int): BattleData? {
        if(position in items.indices) {
            return items[position]
        }
        return null
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        if(items[position] == null) {
            return position.toLong()
        }
        return 0
    }

    /**
     * Builds a fresh list from the non-null entries of dataList instead of keeping the caller's
     * list, so later edits to dataList do not reach the adapter until setData runs again; an empty
     * input leaves zero rows.
     */
    fun setData(dataList : ArrayList<BattleData> ) {
        this.items.clear()

        val lists = ArrayList<BattleData>()
        for (item in dataList) {
            if (item == null) {
                continue
            }
            lists.add(item)
        }
        this.items = lists
        // A full refresh rather than per-item notifications, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun setOnRankingItemClickListener(listener: OnRankingItemClickListener) {
        onItemClickListener = listener
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        // When getItem returns null, the row keeps whatever a previous bind put in its views.
        item?.let {
            holder.mProfileImageView.setImageURI(Uri.parse(item.slIcon))
            holder.mTitleTextView.text = item.blTitle
            holder.mCoverTextView.text = item.blDesc
            // Only enable == 1 shows the enabled image; 0, 2 or any other value shows the disabled
            // one.
            holder.mEnableImageView.setImageResource(if (item.enable == 1) {R.drawable.img_battle_enable} else {R.drawable.img_battle_disable} )
            holder.mViewCountTextView.text = item.biCount.toString()
            // The lambda captures this row's item, and a recycled holder gets a new listener on
            // each bind, so a tap reports the entry the row shows now.
            holder.mConvertView.setOnClickListener {
                onItemClickListener?.onClick(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_ranking, parent, false )
        return ViewHolder(view)
    }

    interface OnRankingItemClickListener {
        fun onClick(item: BattleData?)
    }

    /**
     * The !! makes a null row view fail at construction; the child views are looked up once here
     * and reused each time the holder is rebound.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView: View = convertView!!

        var mProfileImageView: SimpleDraweeView = mConvertView.findViewById(R.id.bounce_list_item_ranking_profile_image_view)
        var mTitleTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_ranking_title_text_view)
        var mCoverTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_ranking_cover_text_view)
        var mEnableImageView: ImageView = mConvertView.findViewById(R.id.bounce_list_item_ranking_enable_image_view)
        var mViewCountTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_ranking_view_count_text_view)
    }
}
