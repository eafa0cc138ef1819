/*
 * Shows a list of battles in a RecyclerView. setData keeps only the non-null items, stores them in
 * a new list and redraws every row. onCreateViewHolder inflates the row layout, and ViewHolder
 * looks up its child views once. onBindViewHolder then fills those views from a BattleData: the
 * icon and text colour depend on whether enable equals 1, and a click handler writes the row
 * position into the item and passes the item to the listener. setBattleViewCount changes one
 * item's count in place and redraws only that row.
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

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Data.BattleData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.Util
import com.facebook.drawee.view.SimpleDraweeView

import java.util.Locale

class BattleAdapter(private val context: Context) : RecyclerView.Adapter<BattleAdapter.ViewHolder>() {
    /**
     * After setData this holds only non-null entries, even though its type allows null.
     */
    private var battleDataList: ArrayList<BattleData?> = ArrayList()
    private val layoutInflater: LayoutInflater
    /**
     * Stays null until setOnBattleItemClickListener is called, and until then clicks do nothing.
     * It is read when the click happens, so it can be set before or after binding.
     */
    private var clickListener: OnBattleItemClickListener? = null

    interface OnBattleItemClickListener {
        fun onClick(data: BattleData?, position: Int)
    }

    init {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Builds a Locale with an empty language and the given region. It returns that region's name
     * in the device's default locale. If Java has no name for the code, it gives back the code
     * itself.
     */
    fun getCountryName(code: String): String? {
        return Locale("", code).displayCountry
    }

    /**
     * The convertView!! assertion means a null view fails at construction. Every child view is
     * found here once, so binding does not search the layout again.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView: View
        var mTimeImageView: ImageView
        var mTimeTextView: TextView
        var mThumbNailView: View
        var mVideoThumbNailImageView: SimpleDraweeView
        var mVideoStartImageView: ImageView
        var mTitleTextView: TextView
        var mCoverTextView: TextView
        var mViewCountTextView: TextView
        var mChallengePersonnelTextView: TextView
        var mChallengeCountTextView: TextView

        init {
            mConvertView = convertView!!
            mTimeImageView = convertView.findViewById(R.id.bounce_list_item_battle_time_image_view)
            mTimeTextView = convertView.findViewById(R.id.bounce_list_item_battle_time_text_view)
            mThumbNailView = convertView.findViewById(R.id.bounce_list_item_battle_thumb_nail_view)
            mVideoThumbNailImageView = convertView.findViewById(R.id.bounce_list_item_battle_thumb_nail_image_view)
            mVideoStartImageView = convertView.findViewById(R.id.bounce_list_item_battle_start_image_view)
            mTitleTextView = convertView.findViewById(R.id.bounce_list_item_battle_video_title_text_view)
            mCoverTextView = convertView.findViewById(R.id.bounce_list_item_battle_video_cover_text_view)
            mViewCountTextView = convertView.findViewById(R.id.bounce_list_item_battle_view_count_text_view)
            mChallengePersonnelTextView = convertView.findViewById(R.id.bounce_list_item_battle_challenge_personnel_text_view)
            mChallengeCountTextView = convertView.findViewById(R.id.bounce_list_item_battle_challenge_count_text_view)
        }
    }

    /**
     * Returns null for any position outside 0 to size-1 instead of throwing, and onBindViewHolder
     * checks for that null.
     */
    fun getItem(position: Int): BattleData? {
        if (position < 0 || position >= battleDataList.size)
            return null
        return battleDataList[position]
    }

    override fun getItemCount(): Int {
        return battleDataList.size
    }

    override fun getItemId(position: Int): Long {
        val item = battleDataList[position]
        return if (item != null) 0 else position.toLong()
    }

    /**
     * For example, an input of [a, null, b] gives two rows. The nulls are dropped, and later
     * changes to the caller's list do not reach the adapter.
     */
    fun setData(dataList: ArrayList<out BattleData?>) {
        battleDataList.clear()
        val tempBattleDataList = ArrayList<BattleData?>()
        for (data in dataList) {
            if (data == null) continue
            tempBattleDataList.add(data)
        }
        battleDataList = tempBattleDataList
        notifyDataSetChanged()
    }

    fun setOnBattleItemClickListener(listener: OnBattleItemClickListener) {
        clickListener = listener
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val battleData = getItem(position)

        if (battleData != null) {
            // An enable value of 1 gets the enabled icon and the dark text colour. Any other
            // value, including 0, gets the disabled icon and the grey colour.
            holder.mTimeImageView.setImageResource(if (battleData.enable == 1) R.drawable.img_battle_enable else R.drawable.img_battle_disable)
            // If biStart is "10:00" and biEnd is "12:00", the text shows "10:00 ~ 12:00".
            holder.mTimeTextView.text = battleData.biStart + " ~ " + battleData.biEnd
            if (battleData.enable == 1)
                holder.mTimeTextView.setTextColor(ContextCompat.getColor(context!!, R.color.text_color_222222))
            else {
                holder.mTimeTextView.setTextColor(ContextCompat.getColor(context!!, R.color.text_color_998a8a8a))
            }
            holder.mVideoThumbNailImageView.setImageURI(Uri.parse(battleData.slThumbNail))
            holder.mTitleTextView.text = battleData.blTitle
            holder.mCoverTextView.text = battleData.blDesc
            holder.mViewCountTextView.text = Util().convertToComma(battleData.biCount)
            holder.mChallengePersonnelTextView.text = Util().convertToComma(battleData.userUnique)
            holder.mChallengeCountTextView.text = Util().convertToComma(battleData.userTotal)

            // The handler is replaced on every bind and keeps the position from that bind. It
            // saves that position in battleData.position, so the listener can read it from the
            // item as well as from the argument.
            holder.mConvertView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    battleData.position = position
                    if (clickListener != null) clickListener!!.onClick(battleData, position)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.bounce_list_item_battle, parent, false)
        return ViewHolder(view)
    }

    /**
     * The position must index a non-null entry. notifyItemChanged rebinds just that row, so the
     * new count is shown through convertToComma.
     */
    fun setBattleViewCount(position: Int, count: Int) {
        battleDataList!![position]!!.biCount = count
        notifyItemChanged(position)
    }

}
