/*
 * Feeds a RecyclerView with battle challenge video entries, one row per BattleChallengeVideoData.
 * setData replaces the whole list, while deleteItem, setBattleEntryLike and
 * setBattleCommentCountUpdate change one entry by position and tell RecyclerView which rows to
 * rebind. onCreateViewHolder picks one of three row layouts from screen height and diagonal.
 * onBindViewHolder fills the row and sends each tap to the single registered listener with a
 * CLICK_TYPE code and the row position. The isMyProfile flag is fixed at construction and hides
 * the delete and save controls for other profiles; the context must be an Activity, because layout
 * selection casts it to read the window manager.
 */
package com.dalvato.bounce.Adapter

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Data.BattleChallengeVideoData
import com.dalvato.bounce.R
import com.facebook.drawee.view.SimpleDraweeView

import kotlin.math.pow
import kotlin.math.sqrt

class BattlerChallengeVideoAdapter(context: Context, isMyProfile: Boolean) : RecyclerView.Adapter<BattlerChallengeVideoAdapter.ViewHolder>() {

    /**
     * Backing list. setData swaps it for a new instance, and the position-based updaters change it
     * in place.
     */
    private var dataList : ArrayList<BattleChallengeVideoData> = ArrayList()
    private var context : Context? = null
    private var layoutInflater : LayoutInflater? = null
    private var isMyProfile: Boolean = false
    /**
     * The only receiver of row clicks. Taps made before it is set are silently dropped.
     */
    private var onItemClickListener : OnBattlerChallengeVideoItemClickListener? = null

    init {
        this.context = context
        layoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.isMyProfile = isMyProfile
    }

    // A screen diagonal of at least 7 inches counts as a tablet
    private fun isTablet() : Boolean{
        // Converts pixels to inches per axis. For example, 1080x1920 pixels at 420 dpi gives about
        // 2.57 by 4.57 inches, a diagonal of about 5.24, so the device is not a tablet.
        val windowManager = (context as Activity).windowManager
        val display = windowManager!!.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi
        val diagonalInches: Double = sqrt(widthInches.toDouble().pow(2.0) + heightInches.toDouble().pow(2.0))
        return diagonalInches >= 7.0
    }

    /**
     * position must be a valid index, or removeAt throws. Rows after it shift down by one.
     */
    fun deleteItem(position: Int) {
        dataList.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds the shifted rows so their click listeners capture their new positions instead of
        // the old ones.
        notifyItemRangeChanged(position, itemCount)
    }

    fun setData(dataList : ArrayList<BattleChallengeVideoData>) {

        // Empties the old list before it is replaced.
        if(this.dataList != null) this.dataList!!.clear()

        val newArrayList = ArrayList<BattleChallengeVideoData>()
        for (data in dataList) {
            // Skips null entries so each stored position holds a real item.
            if(data == null) continue
            newArrayList.add(data)
        }

        this.dataList = newArrayList

        // The whole list changed, so every row is refreshed.
        notifyDataSetChanged()
    }

    fun setOnBattlerChallengeVideoItemClickListener(onItemClickListener: OnBattlerChallengeVideoItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    fun setBattleEntryLike(position: Int, likeCount: Int) {
        // Toggles the like state: 1 becomes 2, and any other value (0, 2 or something else)
        // becomes 1.
        val isLike = if(dataList!![position].isLike == 1) 2 else 1
        dataList!![position].isLike = isLike
        // The new count comes from the caller; it is not derived from the toggle.
        dataList!![position].buLikeCount = likeCount
        notifyItemChanged(position)
    }

    fun setBattleCommentCountUpdate(position : Int, feedCommentCount : Int) {
        dataList!![position].buCommentCount = feedCommentCount

        notifyItemChanged(position)
    }


    /**
     * Returns null for an out-of-range position instead of throwing, which lets onBindViewHolder
     * bail out safely.
     */
    fun getItem(position: Int) : BattleChallengeVideoData? {
        if(this.dataList != null && position >= 0 && position < this.dataList.size) {
            return this.dataList[position]
        }
        return null
    }

    override fun getItemCount(): Int {
        return dataList?.size ?: 0
    }


    override fun getItemId(position: Int): Long {
        return dataList?.get(position)?.let { 0L } ?: position.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Stops binding when there is no item at this position, so the holder keeps whatever it
        // last showed.
        val data : BattleChallengeVideoData? = getItem(position) ?: return



        holder.mTitleTextView.text = data?.blTitle
        holder.mTimeStampTextView.text = data?.regDate

        // isMyProfile never changes after construction, so a recycled holder never needs these
        // views made visible again.
        if(!isMyProfile) holder.mDeleteImageView.visibility = View.GONE
        if(!isMyProfile) holder.mDeleteWordView.visibility = View.GONE

        holder.mDeleteImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // position is the value captured at bind time; deleteItem's range rebind keeps it
                // current.
                if(onItemClickListener != null) onItemClickListener!!.onClick(data, CLICK_TYPE_DELETE, position)
            }

        })

        // The like icon is set to the same drawable on every bind, whatever isLike holds.
        holder.mLikeImageView.setImageResource(R.drawable.icon_good)
        holder.mLikeImageView.setOnClickListener { onItemClickListener?.onClick(data, CLICK_TYPE_LIKE, position) }

        holder.mLikeTextView.text = data?.buLikeCount.toString()

        holder.mScoreTextView.text = data?.buResult.toString()

        // SimpleDraweeView loads the thumbnail asynchronously from the parsed URI.
        holder.mThumbnailImageView.setImageURI(Uri.parse(data?.buThumbNail))

        holder.mThumbnailImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(onItemClickListener != null) onItemClickListener!!.onClick(data, CLICK_TYPE_PLAY_VIDEO, position)
            }

        })

        if(!isMyProfile) holder.mSaveImageView.visibility = View.GONE
        if(!isMyProfile) holder.mSaveWordView.visibility = View.GONE

        holder.mSaveImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(onItemClickListener != null) onItemClickListener!!.onClick(data, CLICK_TYPE_SAVE, position)
            }

        })

        holder.mCommentImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(onItemClickListener != null) onItemClickListener!!.onClick(data, CLICK_TYPE_COMMENT, position)
            }

        })

        holder.mCommentCountTextView.text = data?.buCommentCount.toString()

        // On the owner's profile, a long press on the row raises the same delete event as the
        // delete icon and consumes the gesture.
        if(isMyProfile) holder.mConvertView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if(onItemClickListener != null) onItemClickListener!!.onClick(data, CLICK_TYPE_DELETE, position)
                return true
            }

        })
    }

    // Picks the item layout by screen height
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BattlerChallengeVideoAdapter.ViewHolder {
        // Reads the full display metrics of the hosting Activity. A height of exactly 2500 pixels
        // picks its own layout. A height below 2050 picks the standard layout on a tablet and the
        // small layout otherwise, so 1920 on a 5.24-inch phone gets the small one. Any other
        // height, such as 2400, gets the standard layout.
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        when {
            height == 2500  -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bounce_list_item_battle_challenge_view_z_flip, parent, false)
                return ViewHolder(view)
            }
            height < 2050 -> {
                if(isTablet()) {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.bounce_list_item_battle_challenge_view, parent, false)
                    return ViewHolder(view)
                } else {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.bounce_list_item_battle_challenge_view_small, parent, false)
                    return ViewHolder(view)
                }
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bounce_list_item_battle_challenge_view, parent, false)
                return ViewHolder(view)
            }
        }
    }

    /**
     * Looks up every child view once when the row is created, so binding does not search the view
     * tree again. The layout passed in must contain all of these ids, or findViewById fails at
     * construction.
     */
    class ViewHolder constructor(convertView : View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView : View = convertView!!
        var mTitleTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_title_text_view)
        var mTimeStampTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_time_stamp_text_view)
        var mDeleteImageView : ImageView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_delete_image_view)
        var mDeleteWordView : View = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_delete_word_text_view)
        var mThumbnailImageView : SimpleDraweeView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_thumbnail_image_view)
        var mLikeImageView : ImageView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_like_image_View)
        var mLikeTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_like_text_View)
        var mSaveImageView : ImageView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_save_image_View)
        var mSaveWordView : View = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_save_word_text_view)
        var mScoreImageView : ImageView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_score_image_View)
        var mCommentImageView : ImageView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_comment_image_View)
        var mScoreTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_score_text_View)
        var mCommentCountTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_battle_challenge_video_comment_text_View)
    }

    /**
     * Callback for all row actions. clickType is one of the companion codes, and data is the bound
     * item.
     */
    interface OnBattlerChallengeVideoItemClickListener {

        fun onClick(data : BattleChallengeVideoData?, clickType : Int, position : Int)
    }

    /**
     * Codes passed as clickType, telling the listener which control was tapped.
     */
    companion object {
        const val CLICK_TYPE_DELETE : Int = 1
        const val CLICK_TYPE_COMMENT : Int = 2
        const val CLICK_TYPE_LIKE : Int = 3
        const val CLICK_TYPE_SAVE : Int = 4
        const val CLICK_TYPE_SHARE : Int = 5
        const val CLICK_TYPE_PLAY_VIDEO : Int = 6
    }
}
