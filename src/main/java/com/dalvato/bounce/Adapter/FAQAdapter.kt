/*
 * Shows FAQ entries as an accordion list in a RecyclerView, where tapping a row expands its
 * message and collapses whichever row was open. setData replaces the list and redraws every row.
 * onBindViewHolder fills each ViewHolder and gives it a click callback that updates the shared
 * selectedItems and selectedPosition state, then asks RecyclerView to rebind the old and new rows.
 * Each rebind runs the holder's height animation toward the expanded or collapsed state read from
 * selectedItems.
 */
package com.dalvato.bounce.Adapter

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvato.bounce.Data.FAQData
import com.dalvato.bounce.R

class FAQAdapter(private val context : Context) : RecyclerView.Adapter<FAQAdapter.ViewHolder>() {
    private var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var faqList: ArrayList<FAQData>? = ArrayList()
    /**
     * Positions that are currently expanded. The click handler keeps at most one true entry, so
     * this works as a one-slot set keyed by adapter position.
     */
    private val selectedItems: SparseBooleanArray = SparseBooleanArray()
    /**
     * Last tapped position, or -1 before any tap. It can still name a row that a second tap
     * collapsed, and deleting that row's entry later is then a no-op.
     */
    private var selectedPosition: Int = -1
    private var faqItemClickListener: OnFAQItemClickListener? = null

    interface OnFAQItemClickListener {
        fun onClick(data:FAQData?)
    }

    interface OnViewHolderItemClickListener {
        fun onViewHolderItemClick()
    }

    override fun getItemId(position: Int): Long {return if(faqList?.get(position) != null) { 0 } else position.toLong() }

    override fun getItemCount() = faqList?.size ?: 0

    /**
     * Returns null instead of throwing for a negative or out-of-range position or a null list.
     */
    fun getItem(position: Int): FAQData? {
        return if(faqList != null && position >= 0 && position < faqList!!.size) faqList!![position] else null
    }

    /**
     * Builds a fresh list, swaps it in, then notifyDataSetChanged rebinds every row. selectedItems
     * is left as it is, so an expanded position stays expanded for whatever item now sits there.
     */
    fun setData(dataList: ArrayList<FAQData>) {
        faqList?.clear()

        val addList = ArrayList<FAQData>()
        dataList.let { list ->
            for (data in list) {
                if (data != null) {
                    addList.add(data)
                }
            }
        }
        faqList = addList
        notifyDataSetChanged()
    }

    fun setOnFAQItemClickListener(listener: OnFAQItemClickListener) { this.faqItemClickListener = listener }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position must be inside the list, because getItem returns null otherwise and the !!
        // throws.
        getItem(position)!!.let {
            holder.onBind(it, position, selectedItems)
            // The listener captures this bind's position and is replaced each time the holder is
            // rebound.
            holder.setOnViewHolderItemClickListener(object : OnViewHolderItemClickListener{
                override fun onViewHolderItemClick(){
                    // Example: row 2 is open and row 5 is tapped, so entry 2 is deleted, 5 is put,
                    // rows 2 and 5 are rebound, and selectedPosition becomes 5. Tapping row 5
                    // again deletes 5 and rebinds only row 5, since selectedPosition is also 5.
                    if (selectedItems.get(position)) {
                        selectedItems.delete(position)
                    } else {
                        selectedItems.delete(selectedPosition)
                        selectedItems.put(position, true)
                    }
                    // Both the old and the new row are rebound so each one animates. While
                    // selectedPosition is -1, only the tapped row is rebound.
                    if (selectedPosition != -1) notifyItemChanged(selectedPosition)
                    notifyItemChanged(position)
                    selectedPosition = position
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_faq, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        /**
         * onBindViewHolder sets this on every bind. A click before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var mOnViewHolderItemClickListener: OnViewHolderItemClickListener
        var mConvertView: View = convertView!!
        var mTitleTextView: TextView = itemView.findViewById(R.id.bounce_list_item_faq_title_text_view)
        var mExpandableView: View = itemView.findViewById(R.id.bounce_list_item_faq_expandable_view)
        var mExpandableMessageTextView: TextView = itemView.findViewById(R.id.bounce_list_item_faq_expandable_message_text_view)
        var mExpandableLineView: View = itemView.findViewById(R.id.bounce_list_item_faq_expandable_line_view)

        init {
            mConvertView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mOnViewHolderItemClickListener.onViewHolderItemClick()
                }
            })
        }

        fun onBind(data: FAQData, position: Int, selectedItems: SparseBooleanArray) {
            if(!TextUtils.isEmpty(data.title)) { mTitleTextView.text = data.title }
            // An empty title or message leaves the TextView's current text in place.
            if(!TextUtils.isEmpty(data.message)) { mExpandableMessageTextView.text = data.message }

            // Missing keys read as false, so every row not in selectedItems binds collapsed.
            val isExpanded = selectedItems.get(position)
            animateExpand(isExpanded, data, position)
        }

        private fun animateExpand(isExpanded: Boolean, data: FAQData, position: Int) {
            // This runs on every bind, not only when the state changes. Height goes from 0 to 300
            // pixels when expanded and from 300 to 0 when collapsed, over 500 ms.
            val valueAnimator = if (isExpanded) {
                ValueAnimator.ofInt(0, 300)
            } else {
                ValueAnimator.ofInt(300, 0)
            }
            valueAnimator.duration = 500
            valueAnimator.addUpdateListener { animation ->
                mExpandableView.layoutParams.height = animation.animatedValue as Int
                mExpandableView.requestLayout()
                // Visibility is set from isExpanded on every frame, so a collapsing row turns GONE
                // on the first frame instead of visibly shrinking.
                mExpandableView.visibility = if (isExpanded) View.VISIBLE else View.GONE
                mExpandableLineView.visibility = if (isExpanded) View.VISIBLE else View.GONE
            }
            valueAnimator.start()
        }

        fun setOnViewHolderItemClickListener(listener: OnViewHolderItemClickListener) {
            this.mOnViewHolderItemClickListener = listener
        }
    }
}
