/*
 * Feeds a RecyclerView with training map stage rows. Each row shows an image, a "STAGE" label, a
 * description and a lock overlay, and one row may show the user's position number. setData stores
 * a copy of the non-null entries and rebinds all rows. onBindViewHolder hides the lock for enabled
 * stages and shows the position only where the row's stage matches getMaxClearedStage. Clicks pass
 * the bound entry to the listener from setOnTrainingMapItemClickListener once one is set, and
 * every row uses the same layout whatever the view type.
 */
package com.dalvato.bounce.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Data.TrainingMapSlideBarData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.MAPP
import com.facebook.drawee.view.SimpleDraweeView

import java.util.Collections

class TrainingMapAdapter(private val context: Context) : RecyclerView.Adapter<TrainingMapAdapter.ViewHolder>(){

    /**
     * Unset until setOnTrainingMapItemClickListener runs; the click handler checks isInitialized,
     * so earlier clicks are dropped.
     */
    private lateinit var onTrainingMapItemClickListener: OnTrainingMapItemClickListener

    private var trainingMapSlideBarList : ArrayList<TrainingMapSlideBarData> = ArrayList()
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Finds its five views once at creation, so each bind only updates them; a null view throws
     * here.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!){
        var mConvertView : View = convertView!!
        var mImageView : SimpleDraweeView = mConvertView.findViewById(R.id.bounce_list_item_training_map_image_view)
        var mStageTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_training_map_stage_text_vew)
        var mStageLevelTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_training_map_stage_level_text_vew)
        var mLockView : View = mConvertView.findViewById<LinearLayout>(R.id.bounce_list_item_training_map_stage_lock_view)
        var mLevelPositionTextView : TextView = mConvertView.findViewById(R.id.bounce_list_item_training_map_level_position_text_view)
    }
    /**
     * Positions outside the list give null instead of throwing.
     */
    private fun getItem(position: Int) : TrainingMapSlideBarData?{
        return if(0 <= position && position < trainingMapSlideBarList.size){
            trainingMapSlideBarList[position]
        }else{
            null
        }
    }
    /**
     * Returns the largest stage among the enabled entries. For example, enabled stages 1, 2 and 3
     * with stage 4 disabled give 3. Each enabled entry needs a non-null stage. If no entry is
     * enabled it gives -1, which no stage has, so no row shows the position. The whole list is
     * scanned on every bind.
     */
    private fun getMaxClearedStage() : Int {
        var list : ArrayList<Int> = ArrayList()
        for (i in trainingMapSlideBarList.indices){
            if(trainingMapSlideBarList[i].enable!!){
                list.add(trainingMapSlideBarList[i].stage!!)
            }
        }
        return if (list.isEmpty()) -1 else Collections.max(list)
    }
    override fun getItemCount() = trainingMapSlideBarList.size

    override fun getItemId(position: Int) : Long {
        return trainingMapSlideBarList[position]?.let {
            0L
        } ?: position.toLong()
    }
    /**
     * Copies the non-null entries into a new list, so later edits to the caller's list do not
     * reach the adapter, then rebinds every row.
     */
    fun setData(dataList: ArrayList<TrainingMapSlideBarData>){
        trainingMapSlideBarList.clear()
        var list : ArrayList<TrainingMapSlideBarData> = arrayListOf()
        dataList.forEach {
            if (it == null) return@forEach
            list.add(it)
        }
        trainingMapSlideBarList = list
        notifyDataSetChanged()
    }

    interface OnTrainingMapItemClickListener {
        fun onClick(data: TrainingMapSlideBarData?)
    }

    fun setOnTrainingMapItemClickListener(listener: OnTrainingMapItemClickListener) {
        onTrainingMapItemClickListener = listener
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position with no entry leaves the holder as it was.
        getItem(position)?.let{ data ->
            holder.mImageView.setImageURI(Uri.parse(data.getImageUrl()))
            holder.mStageTextView.text = "STAGE ${data.stage}"
            holder.mStageLevelTextView.text = data.getDesc()

            // Disabled stages show the lock and enabled ones hide it; visibility is only changed
            // when enable is non-null.
            data.enable?.let { if(it){
                holder.mLockView.visibility = View.GONE
            } else {
                holder.mLockView.visibility = View.VISIBLE
            }}

            // Rows whose stage equals the largest enabled stage show the number from
            // MAPP.USER_TRAINING_DATA.userSlNumber. Every other row hides it, so a recycled holder
            // does not keep it, and a null stage never matches.
            if(getMaxClearedStage() == data.stage){
                holder.mLevelPositionTextView.visibility = View.VISIBLE
                holder.mLevelPositionTextView.text = MAPP.USER_TRAINING_DATA.userSlNumber.toString()
            }else{
                holder.mLevelPositionTextView.visibility = View.GONE
            }

            // Reset on each bind, so the click reports the entry now bound to this holder.
            holder.mConvertView.setOnClickListener {
                if(::onTrainingMapItemClickListener.isInitialized){
                    onTrainingMapItemClickListener.onClick(data)
                }
            }
        }

    }

    /**
     * viewType is ignored. The row is inflated without attaching it to parent, so the RecyclerView
     * adds it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.bounce_list_item_training_map, parent, false)
        return ViewHolder(view)
    }
}
