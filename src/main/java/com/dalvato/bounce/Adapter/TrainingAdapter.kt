/*
 * Feeds a RecyclerView with training level rows. setData copies the non-null entries into the
 * adapter's own list and asks for a full rebind. onCreateViewHolder picks one of four row layouts
 * from the screen's pixel height and physical diagonal, and onBindViewHolder fills the image, the
 * "LV." label and the message from the entry at that position. Each row's click is passed with its
 * entry to the listener from setOnTrainingItemClickListener, once one is set. The context must be
 * an Activity, since both the layout choice and the tablet test read its window manager.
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

import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.Util
import com.facebook.drawee.view.SimpleDraweeView

import kotlin.math.pow
import kotlin.math.sqrt

class TrainingAdapter(private val context: Context) : RecyclerView.Adapter<TrainingAdapter.ViewHolder>(){

    /**
     * Stays unset until setOnTrainingItemClickListener is called; row clicks check isInitialized,
     * so clicks before then do nothing.
     */
    private lateinit var onTrainingItemClickListener: OnTrainingItemClickListener

    private var trainingLevelList : ArrayList<TrainingLevelData> = ArrayList()
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Turns the pixel size into inches with the per-axis dpi and treats a diagonal of 7 inches or
     * more as a tablet; for example, 1200 by 1920 pixels at 240 dpi is 5 by 8 inches, a diagonal
     * of about 9.4, so true.
     */
    private fun isTablet(): Boolean {
        val wm = (context as Activity).windowManager
        val display = wm.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthInches = outMetrics.widthPixels / outMetrics.xdpi
        val heightInches = outMetrics.heightPixels / outMetrics.ydpi
        val diagonal = sqrt(widthInches.toDouble().pow(2.0) + heightInches.toDouble().pow(2.0))
        return diagonal >= 7.0
    }

    /**
     * Looks up its three views once, when the holder is created, so each bind only sets content; a
     * null view throws here.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!){
        var mConvertView : View = convertView!!
        var mImageView : SimpleDraweeView = mConvertView.findViewById(R.id.bounce_list_item_training_image_view)
        var mLevelTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_training_level_text_view)
        var mMessageTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_training_message_text_view)
    }

    /**
     * Positions outside the list give null instead of throwing.
     */
    fun getItem(position: Int) : TrainingLevelData? {
        return if(0 <= position && position < trainingLevelList.size){
            trainingLevelList[position]
        }else{
            null
        }
    }

    override fun getItemCount() = trainingLevelList.size

    override fun getItemId(position: Int) : Long {
        return trainingLevelList[position]?.let {
            0L
        } ?: position.toLong()
    }
    /**
     * Copies the non-null entries into a fresh list, so later changes to the caller's list do not
     * reach the adapter, then rebinds every row.
     */
    fun setData(dataList: ArrayList<TrainingLevelData>){
        trainingLevelList.clear()
        var list : ArrayList<TrainingLevelData> = arrayListOf()
        dataList.forEach {
            if (it == null) return@forEach
            list.add(it)
        }
        trainingLevelList = list
        notifyDataSetChanged()
    }

    interface OnTrainingItemClickListener {
        fun onClick(data: TrainingLevelData?)
    }

    fun setOnTrainingItemClickListener(listener: OnTrainingItemClickListener) {
        onTrainingItemClickListener = listener
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The RecyclerView binds only positions below getItemCount, so the entry is expected to
        // exist; its title must also be non-null.
        getItem(position)!!.let{ data ->
            holder.mImageView.setImageURI(Uri.parse(data.thumbnail))
            holder.mLevelTextView.text = "LV.${data.number}"
            // Both branches set the text, so a recycled holder never keeps the previous row's
            // message.
            if (Util().getTextEmptyCheck(data.title!!)){
                holder.mMessageTextView.text = ""
            }else{
                holder.mMessageTextView.text = data.title
            }

            // Set again on every bind, so a click carries the entry now bound to this holder, not
            // an earlier one.
            holder.mConvertView.setOnClickListener {
                if(::onTrainingItemClickListener.isInitialized){
                    onTrainingItemClickListener.onClick(data)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val metrics = DisplayMetrics()
        val display = (context as Activity).windowManager
        display.defaultDisplay.getMetrics(metrics)

        // Heights below 2050 pixels choose between the tablet and small layouts by the diagonal
        // test, exactly 2500 pixels gets its own layout, and any other height uses the default;
        // for example, a 1920-pixel-high screen with a 9.4-inch diagonal gets the tablet layout.
        if (metrics.heightPixels < 2050) {
            if(isTablet()){
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bounce_list_item_training_tablet, parent, false)
                return ViewHolder(view)
            }else{
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bounce_list_item_training_small, parent, false)
                return ViewHolder(view)
            }

        } else if (metrics.heightPixels == 2500) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.bounce_list_item_training_z_flip, parent, false)
            return ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.bounce_list_item_training, parent, false)
            return ViewHolder(view)
        }
    }
}
