/*
 * Shows a dialog listing language names from a string-array resource in a vertical list, one row
 * per entry in array order. onCreate sets the window to 90% of the screen width, inflates the
 * layout, creates the adapter and then calls setUpViews, which wires the row click and fills the
 * list. Tapping a row passes its LanguageData to the registered listener's onConfirm and closes
 * the dialog. The saved language code is mapped to a display name, and the row whose text equals
 * that name starts checked.
 */
package com.dalvato.bounce.Dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Display
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Adapter.SelectLanguageAdapter
import com.dalvato.bounce.Data.LanguageData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.SharedPreferencesUtil

class BounceSelectLanguageCustomPopup(context: Context): Dialog(context) {
    private lateinit var recyclerView: RecyclerView
    private lateinit var languageAdapter: SelectLanguageAdapter
    private lateinit var listener: OnBounceSelectLanguageCustomPopupListener
    private lateinit var mContext: Context

    init {
        this.mContext = context
    }

    private fun setUpViews() {
        findViewById<TextView>(R.id.bounce_custom_dialog_select_language_title_text_view).text = context.resources.getString(R.string.text_title_select_language)

        recyclerView = findViewById(R.id.bounce_custom_dialog_select_language_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)

        // The click handler reads the lateinit listener, so
        // setOnBounceSelectLanguageCustomPopupListener must be called before any row is tapped or
        // the access throws.
        languageAdapter.setOnSelectLanguageAdapterItemClickListener(object : SelectLanguageAdapter.OnSelectLanguageAdapterItemClickListener {
            override fun onClick(data: LanguageData?) {
                listener.onConfirm(data!!)
                dismiss()
            }
        })

        recyclerView.recycledViewPool.setMaxRecycledViews(0, 25)
        recyclerView.adapter = languageAdapter

        populateLanguages()
    }

    private fun populateLanguages() {
        // Each array entry becomes one LanguageData, and the index i is shared between languages
        // and beforeSelectedLanguageList, so both stay aligned.
        val languages = mContext.resources.getStringArray(R.array.language_name)
        val data = ArrayList<LanguageData>()
        val beforeSelectedLanguageList = mutableListOf<String>()

        for (i in languages.indices) {
            val languageData = LanguageData()
            beforeSelectedLanguageList.add(languages[i])
            languageData.language = languages[i]

            try {
                var beforeSelectedLanguage = ""

                // Mark the entry matching the saved language code as checked
                if (!TextUtils.isEmpty(SharedPreferencesUtil().getSaveLanguage(mContext))) {
                    // Codes are compared ignoring case, so a saved "en" still selects the English
                    // name.
                    if (SharedPreferencesUtil().getSaveLanguage(mContext).equals("KO", true)) {
                        beforeSelectedLanguage = mContext.resources.getString(R.string.text_korean)

                    } else if (SharedPreferencesUtil().getSaveLanguage(mContext).equals("EN", true)) {
                        beforeSelectedLanguage = mContext.resources.getString(R.string.text_english)

                    } else if (SharedPreferencesUtil().getSaveLanguage(mContext).equals("ES", true)) {
                        beforeSelectedLanguage = mContext.resources.getString(R.string.text_spanish)

                    }

                    // Matching is by exact display text, so a row is checked only if its array
                    // entry is identical to the corresponding string resource.
                    if (beforeSelectedLanguage == beforeSelectedLanguageList[i]) {
                        languageData.isChecked = true
                    }
                }
            } catch (e: Exception) {
                // A failure here is only logged; the entry is still added, unchecked.
                e.printStackTrace()
            }

            data.add(languageData)
        }

        // The adapter receives the whole list in one call after every entry is built.
        languageAdapter.setData(data)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val layoutParams = window!!.attributes
        val display: Display = (mContext.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val deviceWidth = display.width
        // For example, a 1080 px wide display gives a dialog width of 972 px.
        layoutParams.width = (deviceWidth * 0.9).toInt()

        window!!.attributes = layoutParams
        // setUpViews looks up views by id, so the layout must be inflated before it runs.
        setContentView(R.layout.bounce_custom_dialog_select_language)

        // The adapter is created before setUpViews because that method registers the click
        // listener on it and attaches it to the list.
        languageAdapter = SelectLanguageAdapter(mContext)

        setUpViews()
    }

    fun setOnBounceSelectLanguageCustomPopupListener(listener: OnBounceSelectLanguageCustomPopupListener) {
        this.listener = listener
    }

    /**
     * onConfirm always receives a non-null LanguageData, because the row click asserts the
     * adapter's value with !! before forwarding it.
     */
    interface OnBounceSelectLanguageCustomPopupListener {
        fun onConfirm(data: LanguageData)
        fun onCancel()
    }
}
