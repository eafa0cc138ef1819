/*
 * Shows a selectable list of LanguageData entries, each a language name with a check image that
 * reflects its isChecked flag. setData copies the non-null entries and redraws. onBindViewHolder
 * sets the name and check mark and forwards taps to the OnSelectLanguageAdapterItemClickListener.
 * The adapter never changes isChecked itself, so a new selection appears only after the caller
 * updates the entries and calls setData again.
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
import com.dalvato.bounce.Data.LanguageData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.SharedPreferencesUtil

class SelectLanguageAdapter(private var context: Context) : RecyclerView.Adapter<SelectLanguageAdapter.ViewHolder>() {
    private var items: ArrayList<LanguageData> = ArrayList()
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var onItemClickListener: OnSelectLanguageAdapterItemClickListener? = null

    /**
     * A null row view fails at the !!; the name and check views are found once per holder.
     */
    class ViewHolder(convertView: View?) : RecyclerView.ViewHolder(convertView!!) {
        var mConvertView: View = convertView!!
        var mLanguageTextView: TextView = mConvertView.findViewById(R.id.bounce_list_item_select_language_text_view)
        var mCheckImageView: ImageView = mConvertView.findViewById(R.id.bounce_list_item_select_language_check_image_view)
    }

    override fun getItemCount(): Int = items.size

    private fun getItem(position: Int): LanguageData? {
        if(position in items.indices) {
            return items[position]
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        if(items[position] != null) {
            return 0
        }
        return position.toLong()
    }

    /**
     * Stores a new list of just the non-null entries, so later changes to dataList are not seen
     * until the next call.
     */
    fun setData(dataList: ArrayList<LanguageData>) {
        this.items.clear()

        val lists = ArrayList<LanguageData>()
        for (item in dataList) {
            if (item == null) {
                continue
            }
            lists.add(item)
        }
        this.items = lists
        notifyDataSetChanged()
    }

    fun setOnSelectLanguageAdapterItemClickListener(listener: OnSelectLanguageAdapterItemClickListener) {
        onItemClickListener = listener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.mLanguageTextView.text = item?.language
        // isChecked true shows btn_check_1 and false shows btn_check; a missing item or a null
        // flag reaches the null branch and throws NullPointerException, so every bound entry needs
        // a non-null isChecked.
        when(item?.isChecked) {
            true -> {
                holder.mCheckImageView.setImageResource(R.drawable.btn_check_1)
            }
            false -> {
                holder.mCheckImageView.setImageResource(R.drawable.btn_check)
            }
            null -> {
                throw NullPointerException()
            }
        }
        holder.mConvertView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val util = SharedPreferencesUtil()
                // A tap is forwarded only while SharedPreferencesUtil returns a saved language;
                // TextUtils.isEmpty treats both null and a zero-length value as empty, so until a
                // language is saved, taps do nothing.
                if(!TextUtils.isEmpty(util.getSaveLanguage(context))) {
                    onItemClickListener?.onClick(item)
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bounce_list_item_select_language, parent, false)
        return ViewHolder(view)
    }

    interface OnSelectLanguageAdapterItemClickListener {
        fun onClick(item: LanguageData?)
    }
}
