/*
 * Lists TrainingContentsData entries in a RecyclerView and picks one of three row layouts from the
 * screen's size. setData copies the non-null entries and redraws. onCreateViewHolder measures the
 * display to choose a layout, and onBindViewHolder fills the image, level and description and
 * routes taps to the OnTrainingItemClickListener. The context passed in must be an Activity,
 * because choosing the layout reads its window manager.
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
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvato.bounce.Data.TrainingContentsData
import com.dalvato.bounce.R
import com.facebook.drawee.view.SimpleDraweeView

class RecommendTrainingAdapter(private val context: Context) : RecyclerView.Adapter<RecommendTrainingAdapter.ViewHolder>() {
    private var items: ArrayList<TrainingContentsData> = ArrayList()
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var onItemClickListener: OnTrainingItemClickListener? = null

    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView: View = convertView!!
        var mImageView: SimpleDraweeView = mConvertView.findViewById(R.id.bounce_list_item_training_image_view)
        var mLevelTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_training_level_text_view)
        var mMessageTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_training_message_text_view)
    }

    override fun getItemCount(): Int = items.size

    fun getItem(position: Int): TrainingContentsData? {
        if(position in items.indices) {
            return items[position]
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        if (items[position] != null) {
            return 0
        }
        return position.toLong()
    }

    /**
     * Keeps only the non-null entries, in a new list detached from dataList, and redraws all rows.
     */
    fun setData(dataList: ArrayList<TrainingContentsData>) {
        this.items.clear()

        val lists = ArrayList<TrainingContentsData>()
        for (item in dataList) {
            if (item == null) {
                continue
            }
            lists.add(item)
        }
        this.items = lists
        notifyDataSetChanged()
    }

    fun setOnTrainingItemClickListener(listener: OnTrainingItemClickListener) {
        onItemClickListener = listener
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        holder.mImageView.setImageURI(Uri.parse(item?.thumbnailUrlPath))
        // The level label is LV. followed by levelIDX, e.g. 3 gives LV.3.
        holder.mLevelTextView.text = "LV." + item?.levelIDX
        // The !! throws when the item or its description is null; line breaks are removed so the
        // description reads as one line.
        holder.mMessageTextView.text = item?.levelDescription!!.replace("\n", "")
        // The listener is looked up at click time and receives the item captured for this bind.
        holder.mConvertView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onItemClickListener?.onClick(item)
            }
        })
    }

    /**
     * Estimates the diagonal in inches by dividing pixel size by physical dots per inch on each
     * axis, e.g. 1200 px / 240 dpi = 5.0 and 1920 px / 240 dpi = 8.0 give sqrt(25 + 64) ≈ 9.43,
     * which is at least 7.0, so the screen counts as a tablet.
     */
    private fun isTablet(): Boolean {
        // Casting context to Activity throws ClassCastException for any other kind of Context.
        val wm = (context as Activity).windowManager
        val display = wm.getDefaultDisplay();
        val dm = DisplayMetrics()
        display.getMetrics(dm)

        val width = dm.widthPixels / dm.xdpi
        val height = dm.heightPixels / dm.ydpi
        val inches = Math.sqrt(Math.pow(width.toDouble(), 2.0) + Math.pow(height.toDouble(), 2.0))

        if(inches >= 7.0) {
            return true
        }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val dm = DisplayMetrics()
        val wm = (context as Activity).windowManager
        wm.defaultDisplay.getMetrics(dm)
        // Only displays under 2050 pixels tall choose between the tablet and small layouts; any
        // display 2050 or taller gets the standard layout whatever its diagonal. E.g. a
        // 1920-pixel-tall screen with a 9.43-inch diagonal gets the tablet layout.
        if(dm.heightPixels < 2050) {
            var view: View?
            if(isTablet()) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_training_tablet, parent, false)
            } else {
                view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_training_small, parent, false)
            }
            return ViewHolder(view)
        }

        val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_training, parent, false)
        return ViewHolder(view)
    }

    interface OnTrainingItemClickListener {
        fun onClick(item: TrainingContentsData?)
    }
}
