/*
 * Binds comment rows in a RecyclerView, one CommentListData per row: the author's photo, nation
 * flag, nickname and date, plus the comment text with each @tag turned into a tappable span.
 * setData replaces the backing list and deleteItem removes one entry. Every user action goes out
 * through one OnCommentItemClickListener: photo taps, delete and modify from either the inline
 * spinner or the popup menu, and taps on a tag. Each click is reported with the CLICK_TYPE code
 * and the position captured when the row was bound. The listener must be set with
 * setOnCommentItemClickListener before any row can be tapped.
 */
package com.dalvato.bounce.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Data.CommentListData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.Util
import com.facebook.drawee.view.SimpleDraweeView
import com.caltelin.flags.lib.CountryFlag

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.regex.Pattern

class CommentAdapter(context: Context) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
    private var mCommentListData = ArrayList<CommentListData>()
    private var mLayoutInflater: LayoutInflater? = null
    private var mContext: Context? = null
    private var mOnCommentItemClickListener: OnCommentItemClickListener? = null

    /**
     * Click handlers capture the position when the row is bound, so the rows after the removed one
     * are rebound. Otherwise their handlers would keep reporting their old, shifted positions. The
     * position must be a valid index, or removeAt throws.
     */
    fun deleteItem(position: Int) {
        mCommentListData.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, itemCount)
    }

    /**
     * Returns null instead of throwing for an index out of range, and onBindViewHolder then leaves
     * the row unbound.
     */
    fun getItem(position: Int): CommentListData? {
        return if (mCommentListData != null && position >= 0 && position < mCommentListData!!.size) mCommentListData!![position] else null
    }

    override fun getItemCount(): Int {
        return if (mCommentListData != null) mCommentListData!!.size else 0
    }

    override fun getItemId(position: Int): Long {
        val item = if (mCommentListData != null) mCommentListData!![position] else null
        return if (item != null) 0L else position.toLong()
    }

    /**
     * Builds a fresh list without null entries, so later removals do not alter the caller's list.
     * Every row is then redrawn.
     */
    fun setData(dataList: ArrayList<CommentListData>) {
        mCommentListData?.clear()

        val newData = ArrayList<CommentListData>()

        for (item in dataList) {
            if (item == null) {
                continue
            }
            newData.add(item)
        }

        mCommentListData = newData
        notifyDataSetChanged()
    }

    fun setOnCommentItemClickListener(listener: OnCommentItemClickListener) {
        mOnCommentItemClickListener = listener
    }

    @SuppressLint("SetTextI18n")
    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Views are recycled, so each field below is either set or reset on every bind.
        val item = getItem(position) ?: return
        if (!TextUtils.isEmpty(item.uiProfileUrl)) {
            val photoUri = Uri.parse(item.uiProfileUrl)
            holder.mProfileImageView.setImageURI(photoUri)
            // This handler calls the listener with !!, so a listener must already be set when the
            // photo is tapped.
            holder.mProfileImageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mOnCommentItemClickListener!!.onClick(item, CLICK_TYPE_PHOTO, position)
                }
            })
        } else {
            // A recycled row must not keep the previous author's photo and click.
            holder.mProfileImageView.setImageURI(null as Uri?)
            holder.mProfileImageView.setOnClickListener(null)
        }

        // The flag image uses the drawable resource id that CountryFlag returns for the author's
        // nation value.
        holder.mFlagImageView.setImageResource(CountryFlag.flag(mContext, item.udNation))
        holder.mNickNameTextView.text = item.uiNickName
        holder.mTimeStampTextView.text = item.regDate
        // The menu icon and its word label are shown only for the viewer's own comments (isMine ==
        // 1), and the label always copies the icon's visibility.
        holder.mMyMenuImageView.visibility = if (item.isMine == 1) View.VISIBLE else View.GONE
        holder.mMyMenuWordView.visibility = holder.mMyMenuImageView.visibility
        if (item.isMine == 1) {
            // The popup listener keeps this item and bind-time position. The two spinner handlers
            // below report the same delete and modify codes.
            holder.mMyMenuImageView.setOnClickListener(
                    CommentMenuClickListener(
                            this,
                            item,
                            position
                    )
            )
        }

        if (item.isMine == 1) {
            holder.mCommentView.setBackgroundResource(R.color.text_color_0090ff)
        } else if (item.isMine == 2) {
            holder.mCommentView.setBackgroundResource(R.color.bg_color_ffffff)
        }

        holder.mDeleteTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                holder.mSpinnerView.visibility = View.GONE
                if (mOnCommentItemClickListener != null) {
                    mOnCommentItemClickListener!!.onClick(item, CLICK_TYPE_DELETE, position)
                }
            }
        })

        holder.mModifyTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                holder.mSpinnerView.visibility = View.GONE
                if (mOnCommentItemClickListener != null) {
                    mOnCommentItemClickListener!!.onClick(item, CLICK_TYPE_MODIFY, position)
                }
            }
        })

        val util = Util()
        val ucComment = item.ucComment

        // ucComment must be non-null here, because !! throws otherwise.
        if (!util.getTextEmptyCheck(ucComment!!)) {
            if (ucComment.contains("@")) {
                // The pattern lazily takes everything after an '@' up to the first whitespace or
                // '*' character.
                val mPattern = Pattern.compile("[@](.*?)[\\s*]") /* @ 로 시작하여 @ 이후의 공백이 나올때까지의 패턴 */
                // A space is appended so that a tag at the very end still has a terminator to
                // match. For example, "hi @kim" is matched as "hi @kim ", which yields group(1)
                // "kim".
                val mMatcher = mPattern.matcher("$ucComment ")

                val list: ArrayList<String> = ArrayList()

                while (mMatcher.find()) {
                    // The '@' is put back, so list entries look like "@kim" and match the raw
                    // comment text for indexOf below.
                    list.add("@" + mMatcher.group(1))

                    if (mMatcher.group(1) == null) {
                        break
                    }
                }

                BounceLog().e("jdoe, tagList = " + list.size)

                //텍스트뷰에 적용
                val ss = SpannableStringBuilder(ucComment)

                // Each tag's span runs from the first place its text occurs to that index plus the
                // tag's length. For "hi @kim nice", "@kim" covers indices 3 to 7.
                for (i in 0 until list.size) { /* Extract 된 값들을 select 해 와야 하는데 참조하는 arraylist(@-@-@ 이런식) 와 실제 string 비교 하는 부분 */
                    val tag = list[i]
                    val first: Int = ucComment.indexOf(tag)
                    val last = first + list[i].length

                    ss.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // This checks the whole comment, not only the tag. If the comment has
                            // a '.' anywhere, taps on any of its tags are ignored.
                            if (!ss.toString().contains(".")) {
                                if (mOnCommentItemClickListener != null) {
                                    // The listener receives the tag with its '@', for example
                                    // "@kim".
                                    mOnCommentItemClickListener!!.onClick(list[i])
                                }
                            }
                        }

                        @SuppressLint("ResourceAsColor")
                        override fun updateDrawState(ds: TextPaint) {
                            // The same whole-comment '.' rule decides the styling, so those tags
                            // also keep the normal text look.
                            if (!ss.toString().contains(".")) {
                                ds.setColor(Color.rgb(0, 128, 255))
                                ds.isFakeBoldText = true
                            }
                        }
                    }, first, last, 0)

                    // The text and movement method are set again after each span is added. The
                    // final pass shows every span.
                    holder.mCommentTextView.text = ss

                    // Without LinkMovementMethod, taps on the TextView never reach the
                    // ClickableSpan.
                    holder.mCommentTextView.movementMethod =
                            LinkMovementMethod.getInstance() //필수! 반드시 호출(LinkMovementMethod => 스팬이나 하이퍼링크 등을 사용하는데 필요함)
                }
            } else {
                // A comment without '@' is shown as plain text, with no spans and no link
                // movement.
                holder.mCommentTextView.text = ucComment
            }
        } else {
            // An empty comment still replaces the text a recycled row shows.
            holder.mCommentTextView.text = ""
        }
    }

    /**
     * The row inflates with the parent's context and attachToRoot set to false, because
     * RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentAdapter.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val convertView = inflater.inflate(R.layout.bounce_list_item_comment, parent, false)
        return ViewHolder(convertView)
    }

    /**
     * The stored context is used later for the flag lookup and for themed popup menus.
     */
    init {
        mContext = context
        mLayoutInflater = mContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Looks up every row view once per created holder, so binds only assign values. A null view
     * throws at once.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView: View = convertView!!
        var mCommentView: View = mConvertView.findViewById<LinearLayout>(R.id.bounce_list_item_comment_view)
        var mProfileImageView: SimpleDraweeView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_profile_image_view)
        var mFlagImageView: CircleImageView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_flag_image_view)
        var mNickNameTextView: TextView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_nick_name_text_view)
        var mTimeStampTextView: TextView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_time_stamp_text_view)
        var mCommentTextView: TextView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_text_view)
        var mDeleteImageView: ImageView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_delete_image_view)
        var mMyMenuImageView: ImageView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_my_menu_image_view)
        var mMyMenuWordView: View = mConvertView.findViewById(R.id.bounce_list_item_comment_my_menu_word_text_view)
        var mSpinnerView: View =
                mConvertView.findViewById<LinearLayout>(R.id.bounce_list_item_comment_spinner_view)
        var mModifyTextView: TextView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_spinner_modify_text_view)
        var mDeleteTextView: TextView =
                mConvertView.findViewById(R.id.bounce_list_item_comment_spinner_delete_text_view)
    }

    /**
     * Holds the adapter, item and position from the bind, so the menu it opens acts on the comment
     * the row showed at that time.
     */
    private class CommentMenuClickListener(
            val adapter: CommentAdapter,
            val data: CommentListData,
            val position: Int
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // Wrapping the context in BasePopupMenu styles the popup. The adapter must have a
            // non-null context.
            var wrapper: Context = ContextThemeWrapper(adapter.mContext!!, R.style.BasePopupMenu)
            val popupMenu = PopupMenu(wrapper, view)

            popupMenu.menuInflater.inflate(R.menu.clipboard_popup, popupMenu.menu)
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener(MenuItemClickListener(this))
        }

        /**
         * Maps the two menu entries to the adapter's listener with the stored item and position.
         */
        private class MenuItemClickListener(private val menuListener: CommentMenuClickListener) :
                PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.menu_delete -> {
                        if (menuListener.adapter.mOnCommentItemClickListener != null) {
                            menuListener.adapter.mOnCommentItemClickListener?.onClick(
                                    menuListener.data,
                                    CLICK_TYPE_DELETE,
                                    menuListener.position
                            )
                        }
                    }

                    R.id.menu_modify -> {
                        if (menuListener.adapter.mOnCommentItemClickListener != null) {
                            menuListener.adapter.mOnCommentItemClickListener?.onClick(
                                    menuListener.data,
                                    CLICK_TYPE_MODIFY,
                                    menuListener.position
                            )
                        }
                    }
                }

                // Returns true for every item, so the click counts as handled, including items
                // that are neither delete nor modify.
                return true
            }
        }
    }

    interface OnCommentItemClickListener {
        fun onClick(data: CommentListData?, clickType: Int, position: Int)
        fun onClick(userName: String)
    }

    companion object {
        @JvmField
        val CLICK_TYPE_DELETE = 1
        @JvmField
        val CLICK_TYPE_COMMENT = 2
        @JvmField
        val CLICK_TYPE_PHOTO = 3
        @JvmField
        val CLICK_TYPE_VIEW_REPLY = 4
        @JvmField
        val CLICK_TYPE_MODIFY = 6
        @JvmField
        val CLICK_TYPE_USER_PROFILE = 7
    }
}
