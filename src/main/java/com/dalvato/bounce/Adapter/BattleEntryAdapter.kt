/*
 * Binds a list of battle entries to RecyclerView rows, each showing a profile image, a nation
 * flag, a thumbnail, a nickname, and like, score and comment counts. setData replaces the backing
 * list and redraws every row. setBattleEntryLike and setBattleCommentCountUpdate change one entry
 * in place and redraw only that row. Taps on four areas of a row go to the registered listener
 * with a click-type constant and the bound position, and the caller can feed results back through
 * the two update methods. The row layout is chosen per created holder from the display height and
 * the screen diagonal, which requires the context to be an Activity.
 */
package com.dalvato.bounce.Adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Data.BattleEntryData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.Util
import com.facebook.drawee.view.SimpleDraweeView
import com.caltelin.flags.lib.CountryFlag

import de.hdodenhof.circleimageview.CircleImageView

import kotlin.math.pow
import kotlin.math.sqrt

class BattleEntryAdapter( context: Context ) : RecyclerView.Adapter<BattleEntryAdapter.ViewHolder>() {

    private var mContext: Context = context
    private var mInflater: LayoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * These values are passed as clickType to OnBattleEntryItemClickListener.onClick to say which
     * area of the row was tapped.
     */
    companion object {
        const val CLICK_TYPE_LIKE: Int = 1
        const val CLICK_TYPE_COMMENT: Int = 2
        const val CLICK_TYPE_VIDEO: Int = 3
        const val CLICK_TYPE_PROFILE: Int = 4
    }

    // Treats a screen diagonal of 7 inches or more as a tablet
    private fun isTablet():Boolean{
        // Casting the context to Activity throws ClassCastException if the adapter was built with
        // any other kind of Context.
        val wm = (mContext as Activity).windowManager
        val disp = wm.defaultDisplay
        val dm = DisplayMetrics()
        disp.getMetrics(dm)
        // Each axis in inches is pixels divided by that axis's dots per inch. For example, 1200 px
        // at 200 dpi is 6 in and 1920 px at 200 dpi is 9.6 in, giving a diagonal of sqrt(36 +
        // 92.16), about 11.3 in, which counts as a tablet.
        val x =  dm.widthPixels/dm.xdpi
        val y = dm.heightPixels/dm.ydpi
        val screenInches = sqrt(x.toDouble().pow(2.0) + y.toDouble().pow(2.0))

        if(screenInches >= 7.0){
            return true
        } else {
            return false
        }
    }

    fun setBattleEntryLike( position: Int, count: Int ) {

        // Toggles the like state: 1 becomes 2, and any other value (such as 0 or 2) becomes 1.
        // count replaces the stored like count as given. There is no index check, so an
        // out-of-range position throws.
        val likeValue = if ( mBattleEntryListData[position].isLike == 1 ) 2 else 1
        mBattleEntryListData[position].isLike = likeValue
        mBattleEntryListData[position].buLikeCount = count


        notifyItemChanged( position )
    }

    interface OnBattleEntryItemClickListener {
        fun onClick( data: BattleEntryData?, clickType: Int, position: Int )
    }

    private var mOnBattleEntryItemClickListener: OnBattleEntryItemClickListener? = null
    private var mBattleEntryListData:ArrayList<BattleEntryData> = ArrayList()

    fun getItem( position: Int): BattleEntryData? {
        // Returns null for any position outside 0 until size, so onBindViewHolder binds nothing
        // for such a position.
        return if( mBattleEntryListData != null && position >= 0 && position < mBattleEntryListData.size) mBattleEntryListData[position] else null
    }

    override fun getItemCount(): Int {
        return mBattleEntryListData?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        return if (mBattleEntryListData?.get(position) != null) 0L else position.toLong()
    }

    fun setBattleCommentCountUpdate(position: Int, commentCount: Int) {

        // Indexes the list directly, so an out-of-range position throws IndexOutOfBoundsException
        // instead of being ignored.
        mBattleEntryListData[position].commentCount = commentCount
        notifyItemChanged( position )
    }

    fun setData(dataList:ArrayList<BattleEntryData>){
        if(mBattleEntryListData != null) {
            mBattleEntryListData.clear()
        }
        // Builds a new list, so later changes to the caller's dataList do not reach the adapter.
        val list = ArrayList<BattleEntryData>()
        for (data in dataList) {
            // Null elements are dropped, so adapter positions can differ from the indices in
            // dataList.
            if( data == null) {
                continue
            }

            list.add(data)
        }
        mBattleEntryListData = list
        notifyDataSetChanged()
    }

    fun setOnBattleEntryItemClickListener( listener: OnBattleEntryItemClickListener ) {
        mOnBattleEntryItemClickListener = listener
    }

    /**
     * All child views are looked up once when the holder is created. Every layout that
     * onCreateViewHolder can inflate must contain each of these ids, or assigning the missing view
     * to these non-null properties throws.
     */
    class ViewHolder( convertView: View? ) : RecyclerView.ViewHolder( convertView!! ) {
        var mConvertView: View = convertView!!

        var mProfileImageView     : SimpleDraweeView = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_profile_image_view )

        var mFlagImageView       : CircleImageView = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_flag_image_view )

        var mNickNameTextView: TextView  = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_nick_name_text_view )
        var mThumbNailImageView : SimpleDraweeView = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_thumb_nail_image_view )
        var mLikeView: View = mConvertView.findViewById<LinearLayout>( R.id.bounce_list_item_battle_entry_like_view )
        var mLikeImageView: ImageView = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_like_image_view )
        var mLikeTextView   : TextView  = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_like_text_view )
        var mScoreImageView: ImageView = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_score_image_view )
        var mScoreTextView   : TextView  = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_score_text_view )
        var mCommentView: View = mConvertView.findViewById<LinearLayout>( R.id.bounce_list_item_battle_entry_comment_view )
        var mCommentImageView: ImageView = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_comment_image_view )
        var mCommentTextView: TextView = mConvertView.findViewById( R.id.bounce_list_item_battle_entry_comment_text_view )


    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder( holder: ViewHolder, position: Int ) {
        val data = getItem( position )

        // When no item exists, the recycled holder keeps whatever it showed for its previous
        // position.
        data?.let {

            holder.mProfileImageView.setImageURI( Uri.parse( data.uiProfileUrl ) )
            // The listener must be set before any click, or the non-null assertion throws. The
            // callback gets the position captured at bind time, which is the index
            // setBattleEntryLike and setBattleCommentCountUpdate expect.
            holder.mProfileImageView.setOnClickListener { mOnBattleEntryItemClickListener!!.onClick(data, CLICK_TYPE_PROFILE, position) }

            // The flag drawable is looked up from the entry's udNation value through the
            // CountryFlag library.
            holder.mFlagImageView.setImageResource( CountryFlag.flag( mContext, data.udNation ) )

            holder.mThumbNailImageView.setImageURI( Uri.parse( data.buThumbNailUrl ) )
            holder.mThumbNailImageView.setOnClickListener { mOnBattleEntryItemClickListener!!.onClick(data, CLICK_TYPE_VIDEO, position) }

            holder.mNickNameTextView.text = data.uiNickName

            holder.mCommentView.setOnClickListener { mOnBattleEntryItemClickListener!!.onClick(data, CLICK_TYPE_COMMENT, position) }

            holder.mLikeView.setOnClickListener { mOnBattleEntryItemClickListener!!.onClick(data, CLICK_TYPE_LIKE, position) }

            // Only isLike == 1 shows icon_good_1. Every other value shows icon_good, which matches
            // how setBattleEntryLike flips the value between 1 and 2.
            holder.mLikeImageView.setImageResource(
                if (data.isLike == 1) R.drawable.icon_good_1
                else                  R.drawable.icon_good )
            holder.mLikeTextView.text = Util().convertToComma(data.buLikeCount)

            holder.mScoreTextView.text = Util().convertToComma(data.buResult)

            holder.mCommentTextView.text = Util().convertToComma(data.commentCount)

        }
    }

    // Picks the item layout from the screen height and size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The height is read from the Activity's default display, not from the parent view. The
        // chosen layout therefore depends only on the device screen.
        var displayMetrics = DisplayMetrics()
        (mContext as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        val heightPixels = displayMetrics.heightPixels

        // Heights below 2050 pick the tablet or small layout by screen diagonal. A height of
        // exactly 2500 picks the z_flip layout. Every other height falls to the default layout;
        // for example, 2400 or 2501 gives bounce_list_item_battle_entry.
        if (heightPixels < 2050){
            if(isTablet()){
                val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_battle_entry_tablet, parent, false)
                return ViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_battle_entry_small, parent, false)
                return ViewHolder(view)
            }
        } else if (heightPixels == 2500){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_battle_entry_z_flip, parent, false)
            return ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_battle_entry, parent, false)
            return ViewHolder(view)
        }
    }




}
