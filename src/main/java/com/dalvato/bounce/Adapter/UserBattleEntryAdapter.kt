/*
 * Binds a list of battle entries to rows showing a video thumbnail, like count, score and comment
 * count, and reports taps back to a single listener. Callers replace the data with setData,
 * register a listener, and after a like request completes call setBattleEntryLike so that row's
 * state and count are redrawn. The row layout is picked once per created holder from the screen
 * size. The context must be an Activity, because the screen size is read from its window manager.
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
import com.facebook.drawee.view.SimpleDraweeView
import de.hdodenhof.circleimageview.CircleImageView

class UserBattleEntryAdapter(context: Context) : RecyclerView.Adapter<UserBattleEntryAdapter.ViewHolder>() {
	//Member Variables
	private var mBattleEntryListData					= arrayListOf<BattleEntryData>()
	private var mLayoutInflater:LayoutInflater			= context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
	private var mContext: Context						= context
	private var mOnBattleEntryItemClickListener: OnBattleEntryItemClickListener? = null

	/**
	 * Codes passed as clickType to OnBattleEntryItemClickListener.onClick so that one callback can
	 * tell which part of a row was tapped.
	 */
	companion object {
		public const val CLICK_TYPE_LIKE: Int			= 1
		public const val CLICK_TYPE_COMMENT: Int		= 2
		public const val CLICK_TYPE_VIDEO: Int		= 3
		public const val CLICK_TYPE_PROFILE: Int		= 4
	}

	/**
	 * Copies the given entries into a fresh list, skipping null elements, so later changes to the
	 * caller's list do not reach the adapter; the whole RecyclerView is then redrawn.
	 */
	fun setData(dataList: ArrayList<BattleEntryData>){
		mBattleEntryListData.clear()

		val tempList = arrayListOf<BattleEntryData>()
		for (data in dataList) {
			if (null == data) {
				continue
			}

			tempList.add(data)
		}

		mBattleEntryListData = tempList
		notifyDataSetChanged()
	}

	fun getItem(position: Int): BattleEntryData?{
		if (position < 0 || position >= mBattleEntryListData.size) {
			return null
		}

		return mBattleEntryListData.get(position)
	}

	/**
	 * Flips isLike between 1 and 2 (any value other than 1 becomes 1) and stores the count
	 * supplied by the caller; position must be in range, since this indexes the list directly and
	 * does not go through getItem.
	 */
	fun setBattleEntryLike(position: Int, buLikeCount: Int) {
		val like = if (mBattleEntryListData.get(position).isLike == 1) 2 else 1
		mBattleEntryListData[position].isLike = like
		mBattleEntryListData[position].buLikeCount = buLikeCount

		notifyItemChanged(position)
	}

	//Define Click Listener
	fun setOnBattleEntryItemClickListener(listener: OnBattleEntryItemClickListener) {
		this.mOnBattleEntryItemClickListener = listener
	}

	interface OnBattleEntryItemClickListener {
		fun onClick(data: BattleEntryData?, clickType: Int, position: Int)
	}

	override fun getItemId(position: Int): Long {
		val item: BattleEntryData? = mBattleEntryListData.get(position)
		if (null != item) {
			return 0
		}
		return position.toLong()
	}

	override fun getItemCount(): Int {
		return mBattleEntryListData.size
	}

	/**
	 * Screens at least 2050 px tall get the default layout; shorter ones get the tablet layout
	 * when isTablet is true, otherwise the small layout.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val displayMetrics = DisplayMetrics()
		mContext.let { (it as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics) }

		// 크기별 디자인 Custom
		if (displayMetrics.heightPixels < 2050) {
			if (isTablet()) {
				return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_battle_entry_tablet, parent, false))
			}
			return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_battle_entry_small, parent, false))
		}
		return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_battle_entry, parent, false))
	}


	// 태블릿 판별
	private fun isTablet(): Boolean {
		// Estimates the physical diagonal from pixel counts and dpi, e.g. 1200x1920 px at 240 dpi
		// gives 5 by 8 inches, about 9.4 inches, which counts as a tablet; 1080x1920 at 420 dpi
		// gives about 5.2 inches, which does not.
		mContext.let {
			val wm = (it as Activity).windowManager

			val display = wm.defaultDisplay
			val metrics = DisplayMetrics()

			display.getMetrics(metrics)
			val widthInches = metrics.widthPixels / metrics.xdpi
			val heightInches = metrics.heightPixels / metrics.ydpi
			val diagonalInches = Math.sqrt(Math.pow(widthInches.toDouble(), 2.0) + Math.pow(heightInches.toDouble(), 2.0))

			return diagonalInches >= 7.0
		}
	}


	@SuppressLint("SetTextI18n")
	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		var data = getItem(position)

		if (null != data) {
			holder.mProfileTopView.setVisibility(View.GONE)

			holder.mThumbNailImageView.setImageURI(Uri.parse(data.buThumbNailUrl))
			holder.mThumbNailImageView.setOnClickListener(object : View.OnClickListener { // 영상 Click Listener
				override fun onClick(v: View?) {
					// setOnBattleEntryItemClickListener must be called before any row is tapped,
					// because every handler dereferences the listener with !!.
					mOnBattleEntryItemClickListener!!.onClick(data, CLICK_TYPE_VIDEO, position)
				}
			})

			holder.mCommentView.setOnClickListener(object : View.OnClickListener { // 코멘트 Click Listener
				override fun onClick(v: View?) {
					mOnBattleEntryItemClickListener!!.onClick(data, CLICK_TYPE_COMMENT, position)
				}
			})

			holder.mLikeView.setOnClickListener(object : View.OnClickListener { // 좋아요 Click Listener
				override fun onClick(v: View?) {
					mOnBattleEntryItemClickListener!!.onClick(data, CLICK_TYPE_LIKE, position)
				}
			})

			// An isLike of 1 shows the filled icon; any other value shows the plain one.
			holder.mLikeImageView.setImageResource(if (data.isLike == 1) R.drawable.icon_good_1 else R.drawable.icon_good) // 좋아요 유무 판별
			holder.mLikeTextView.setText(data.buLikeCount.toString())

			holder.mScoreTextView.setText(data.buResult.toString())
			holder.mCommentTextView.setText(data.commentCount.toString())
		}
	}

	/**
	 * Looks up every child view once per inflated row, so all three row layouts must contain each
	 * of these ids for the non-null properties to be assigned.
	 */
	class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!){
		var mConvertView : View = convertView!!

		var mProfileTopView : View = itemView.findViewById<LinearLayout>(R.id.bounce_list_item_battle_entry_profile_top_view)
		var mProfileImageView : SimpleDraweeView = itemView.findViewById(R.id.bounce_list_item_battle_entry_profile_image_view)
		var mFlagImageView : CircleImageView = itemView.findViewById(R.id.bounce_list_item_battle_entry_flag_image_view)
		var mNickNameTextView : TextView = itemView.findViewById(R.id.bounce_list_item_battle_entry_nick_name_text_view)

		var mThumbNailImageView : SimpleDraweeView = itemView.findViewById(R.id.bounce_list_item_battle_entry_thumb_nail_image_view)

		var mLikeView : View = itemView.findViewById<LinearLayout>(R.id.bounce_list_item_battle_entry_like_view)
		var mLikeImageView : ImageView = itemView.findViewById(R.id.bounce_list_item_battle_entry_like_image_view)
		var mLikeTextView : TextView = itemView.findViewById(R.id.bounce_list_item_battle_entry_like_text_view)

		var mScoreImageView : ImageView = itemView.findViewById(R.id.bounce_list_item_battle_entry_score_image_view)
		var mScoreTextView : TextView = itemView.findViewById(R.id.bounce_list_item_battle_entry_score_text_view)

		var mCommentView : View = itemView.findViewById<LinearLayout>(R.id.bounce_list_item_battle_entry_comment_view)
		var mCommentImageView : ImageView = itemView.findViewById(R.id.bounce_list_item_battle_entry_comment_image_view)
		var mCommentTextView : TextView = itemView.findViewById(R.id.bounce_list_item_battle_entry_comment_text_view)
	}
}
