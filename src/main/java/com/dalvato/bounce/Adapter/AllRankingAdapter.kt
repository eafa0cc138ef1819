/*
 * Displays a ranked list of RankingHeaderData rows in a RecyclerView, with each row's rank taken
 * from its position. setData swaps in a new backing list and rebinds everything.
 * onCreateViewHolder inflates a row, ViewHolder caches its child views, and onBindViewHolder fills
 * them from getItem. Taps go to the one listener set through setOnAllRankingItemClickListener,
 * tagged with a click-type constant so an avatar tap can be told apart from a row tap.
 */
package com.dalvato.bounce.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Data.RankingHeaderData
import com.dalvato.bounce.R
import com.facebook.drawee.view.SimpleDraweeView
import com.caltelin.flags.lib.CountryFlag

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DateFormat
import java.text.SimpleDateFormat

class AllRankingAdapter(private val context: Context) :
    RecyclerView.Adapter<AllRankingAdapter.ViewHolder>() {

    /**
     * Click-type codes passed as the first argument of OnAllRankingItemClickListener.onClick: 1
     * for the avatar image and 2 for the row as a whole.
     */
    companion object {
        const val CLICK_TYPE_USER_PROFILE = 1
        const val CLICK_TYPE_BATTLE_VIDEO = 2
    }

    interface OnAllRankingItemClickListener {
        fun onClick(clickType: Int, data: RankingHeaderData?): Unit
    }

    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var itemClickListener: OnAllRankingItemClickListener? = null
    private var rankingList: ArrayList<RankingHeaderData> = ArrayList()

    /**
     * A bounds-checked lookup that returns null instead of throwing for a position below zero or
     * at or past the end, e.g. position 5 in a 5-item list.
     */
    fun getItem(position: Int) : RankingHeaderData? {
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
     * Copies the non-null entries into a new list and swaps it in, so later additions or removals
     * on the caller's list do not change what is shown; the entries themselves are shared, and
     * notifyDataSetChanged rebinds every visible row.
     */
    fun setData(dataList: ArrayList<RankingHeaderData>) {
        rankingList.clear()
        val copyList = ArrayList<RankingHeaderData>()
        for (data in dataList) {
            data?.let { copyList.add(it) }
        }
        rankingList = copyList
        notifyDataSetChanged()
    }

    fun setOnAllRankingItemClickListener(listener: OnAllRankingItemClickListener) {
        itemClickListener = listener
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = getItem(position)
        // Rank is one-based, so position 0 shows 1; ranks 1 to 3 get the highlight colour and rank
        // 4 onward gets the default text colour.
        val ranking = position + 1

        holder.mRankingTextView.text = ranking.toString()
        if (ranking < 4) {
            holder.mRankingTextView.setTextColor(ContextCompat.getColor(context, R.color.text_color_00c9d6))
        } else {
            holder.mRankingTextView.setTextColor(ContextCompat.getColor(context, R.color.text_color_222222))
        }

        holder.mProfileImageView.setImageURI(Uri.parse(data?.uiProfileUrl))
        // Listeners are set again on every bind because holders are recycled, so each closure
        // captures the entry for the current position.
        holder.mProfileImageView.setOnClickListener {
            itemClickListener!!.onClick(CLICK_TYPE_USER_PROFILE, data)
        }

        val resId = CountryFlag.flag(context, data?.udNation)
        holder.mFlagImageView.setImageResource(resId)
        holder.mNickNameTextView.text = data?.uiNickName
        holder.mLevelTextView.text = data?.ldTitle

        // Parsing and then formatting with the same date-only pattern keeps only the leading
        // year-month-day part of regDate; trailing text such as a time is ignored by parse and
        // does not reappear.
        val simpleDateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date = simpleDateFormat.parse(data?.regDate)
        holder.mEntryTimeTextView.text = simpleDateFormat.format(date)

        holder.mScoreTextView.text = "${data?.buResult}"

        holder.mConvertView.setOnClickListener {
            itemClickListener?.onClick(CLICK_TYPE_BATTLE_VIDEO, data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_all_ranking, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Finds every child view once, when the holder is created, so binding only sets values;
     * convertView must be non-null.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView: View = convertView!!
        var mRankingTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_all_ranking_text_view)
        var mProfileImageView: SimpleDraweeView = mConvertView.findViewById(R.id.bounce_list_item_all_ranking_profile_image_view)
        var mFlagImageView: CircleImageView = mConvertView.findViewById(R.id.bounce_list_item_all_ranking_flag_image_view)
        var mNickNameTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_all_ranking_nick_name_text_view)
        var mLevelTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_all_ranking_level_text_view)
        var mScoreTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_all_ranking_score_text_view)
        var mEntryTimeTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_all_ranking_entry_time_text_view)
    }
}
