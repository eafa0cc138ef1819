/*
 * Binds notification rows in a RecyclerView and routes taps to a single
 * OnNotificationItemClickListener. setData swaps in a new list and redraws all rows.
 * onBindViewHolder sets the checkbox image, title and date, and attaches two click handlers that
 * capture the bound position. The checkbox handler writes the toggled flag back into
 * notificationList and rebinds that row, so the icon follows the data. The row handler fires
 * onClick only for items that have a message, and deleteItem removes a row and rebinds every row
 * after it.
 */
package com.dalvato.bounce.Adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvato.bounce.Data.NotificationData
import com.dalvato.bounce.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Notification rows with a checkbox. Check state is stored on each item's isCheck, and every
 * toggle is reported through onCheck.
 */
class NotificationAdapter(private val context : Context) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    private var inflater: LayoutInflater
    private var notificationList: ArrayList<NotificationData>? = ArrayList()
    private var notificationItemClickListener: OnNotificationItemClickListener? = null

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    interface OnNotificationItemClickListener {
        fun onClick(data:NotificationData?)
        fun onCheck(data:NotificationData?, position: Int)
    }

    override fun getItemId(position: Int): Long {return if(notificationList?.get(position) != null) { 0 } else position.toLong() }

    override fun getItemCount() = notificationList?.size ?: 0

    /**
     * Returns null instead of throwing for a negative or out-of-range position or a null list.
     */
    fun getItem(position: Int): NotificationData? {
        return if(notificationList != null && position >= 0 && position < notificationList!!.size) notificationList!![position] else null
    }

    /**
     * Reads timeStamp as whole epoch seconds and formats the date in the device time zone as
     * yyyy-MM-dd. For example, "86400" gives 1970-01-02 when the zone is UTC. Non-numeric text
     * makes toLong throw NumberFormatException.
     */
    private fun formatDate(timeStamp: String): String {
        val zonedDateTime = Instant.ofEpochSecond(timeStamp.toLong()).atZone(ZoneId.systemDefault())
        return zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
    }

    /**
     * Builds a fresh list, swaps it in, and rebinds every row with notifyDataSetChanged.
     */
    fun setData(dataList: ArrayList<NotificationData>) {
        notificationList?.clear()

        val addList = ArrayList<NotificationData>()
        dataList.let { list ->
            for (data in list) {
                if (data != null) {
                    addList.add(data)
                }
            }
        }
        notificationList = addList
        notifyDataSetChanged()
    }

    fun setOnNotificationItemClickListener(listener: OnNotificationItemClickListener) { this.notificationItemClickListener = listener }

    fun deleteItem(position: Int) {
        // The item leaves notificationList before RecyclerView is told. Rebinding from position
        // onward refreshes the positions captured by the click handlers.
        notificationList?.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, itemCount)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getIsCheck must not be null, because the !! here and in the toggle throws otherwise.
        // check_box_2 marks a checked item and check_box_1 an unchecked one.
        getItem(position)?.let { data ->
            if (data.getIsCheck()!!) {
                holder.mCheckImageView.setImageResource(R.drawable.check_box_2)
            } else {
                holder.mCheckImageView.setImageResource(R.drawable.check_box_1)
            }

            holder.mCheckImageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                   // Toggles from data's current flag and stores the result on the list element at
                   // the captured position. notifyItemChanged then rebinds the row so the icon
                   // updates, and onCheck receives the updated item.
                   notificationList!![position].setIsCheck(!data.getIsCheck()!!)

                    notifyItemChanged(position)
                    notificationItemClickListener?.onCheck(notificationList!![position], position)
                }
            })

            if(!TextUtils.isEmpty(data.title)) { holder.mTitleTextView.text = data.title }
            // An empty title or time leaves the TextView's current text in place.
            if(!TextUtils.isEmpty(data.time)) { holder.mTimeTextView.text = formatDate(data.time!!) }
            // The arrow shows only when there is a message, matching the row click below, which
            // does nothing for items without one.
            if(!TextUtils.isEmpty(data.message)) {
                holder.mNextImageView.visibility = View.VISIBLE
            } else {
                holder.mNextImageView.visibility = View.GONE
            }

            holder.mConvertView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if(!TextUtils.isEmpty(data.message)) {
                        notificationItemClickListener?.onClick(data)
                    }
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_notification, parent, false)
        return ViewHolder(view)
    }

    /**
     * Holds the row's views, looked up once when the holder is created. onBindViewHolder replaces
     * their listeners on every bind.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView: View = convertView!!
        var mCheckImageView: ImageView = itemView.findViewById(R.id.bounce_list_item_notification_check_image_view)
        var mTitleTextView: TextView = itemView.findViewById(R.id.bounce_list_item_notification_title_text_view)
        var mTimeTextView: TextView = itemView.findViewById(R.id.bounce_list_item_notification_time_text_view)
        var mNextImageView: ImageView = itemView.findViewById(R.id.bounce_list_item_notification_next_image_view)
    }
}
