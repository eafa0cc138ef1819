/*
 * Displays a ranked list of AreaRankingData entries, one row per area, showing its rank from the
 * row position, a flag, the localized country name and a formatted score. setData swaps in a
 * filtered copy of the caller's list and triggers a full rebind. onCreateViewHolder inflates the
 * row and ViewHolder caches its views for onBindViewHolder to fill.
 */
package com.dalvato.bounce.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Data.AreaRankingData
import com.dalvato.bounce.R
import com.caltelin.flags.lib.CountryFlag

import de.hdodenhof.circleimageview.CircleImageView

import java.text.NumberFormat
import java.util.Locale

class AreaRankingAdapter(private val context: Context) : RecyclerView.Adapter<AreaRankingAdapter.ViewHolder>() {

    interface OnAreaRankingItemClickListener {
        fun onClick(data: AreaRankingData?): Unit
    }

    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var itemClickListener: OnAreaRankingItemClickListener? = null
    private var rankingList: ArrayList<AreaRankingData> = ArrayList()

    /**
     * Turns a region code into its country name in the device's default locale through
     * Locale.displayCountry, e.g. "KR" gives "South Korea" under an English locale.
     */
    fun getCountryName(code: String) : String? {
        val loc = Locale("", code)
        return loc.displayCountry
    }

    /**
     * Returns null instead of throwing when the position is negative or not less than the list
     * size.
     */
    fun getItem(position: Int) : AreaRankingData? {
        return if (position >= 0 && position < rankingList.size) rankingList[position] else null
    }

    override fun getItemCount(): Int {
        return rankingList.size
    }

    override fun getItemId(position: Int): Long {
        val item = rankingList[position]
        return item?.run { 0L } ?: position.toLong()
    }

    /**
     * Keeps only the non-null entries, in a fresh list, so the caller's list can change afterwards
     * without affecting the adapter; then every visible row is rebound.
     */
    fun setData(dataList: ArrayList<AreaRankingData>) {
        rankingList.clear()
        val copyList = ArrayList<AreaRankingData>()
        for (data in dataList) {
            data?.let { copyList.add(it) }
        }
        rankingList = copyList
        notifyDataSetChanged()
    }

    fun setOnAreaRankingItemClickListener(listener: OnAreaRankingItemClickListener) {
        itemClickListener = listener
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = getItem(position)
        // Data is null only for an out-of-range position; then nothing is written, and a recycled
        // holder keeps the previous row's contents.
        if (data != null) {
            val ranking = position + 1

            holder.mRankingTextView.text = ranking.toString()
            // Positions 0 to 2, which show ranks 1 to 3, get the highlight colour.
            if (position < 3) {
                holder.mRankingTextView.setTextColor(ContextCompat.getColor(context, R.color.text_color_00c9d6))
            } else {
                holder.mRankingTextView.setTextColor(ContextCompat.getColor(context, R.color.text_color_222222))
            }

            val resId = CountryFlag.flag(context, data.udNation)
            holder.mFlagImageView.setImageResource(resId)

            // This is the same lookup as getCountryName, done inline on the entry's udNation code.
            val locale = Locale("", data.udNation)
            holder.mAreaTextView.text = locale.displayCountry

            // The result is converted through its string form to an Int and then grouped by the
            // default locale's number format, e.g. 1234567 becomes "1,234,567" in an English
            // locale; a string that is not a valid Int throws NumberFormatException.
            holder.mScoreTextView.text = NumberFormat.getInstance().format(data.result.toString().toInt())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_area_ranking, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Looks up the row's four child views once, when the holder is created; convertView must be
     * non-null.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView: View = convertView!!
        var mRankingTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_area_ranking_text_view)
        var mFlagImageView: CircleImageView = mConvertView.findViewById(R.id.bounce_list_item_area_ranking_flag_image_view)
        var mAreaTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_area_ranking_area_text_view)
        var mScoreTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_area_ranking_score_text_view)
    }
}
