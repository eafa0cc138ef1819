/*
 * Shows a dialog with a title, a message, an optional icon and a cancel/confirm button pair, all
 * taken from the constructor. The type constant chooses which parts are hidden and how the buttons
 * are labelled. In onCreate the window is set up untitled, with a transparent background and 90%
 * of the default display's width. The layout is then inflated and init runs. init binds the views,
 * wires the clicks and calls updateViews, which fills in the text and applies the per-type
 * changes. Taps are reported to the listener set through setOnBounceCustomPopupListener, which
 * must be set before the user taps a button because the field is lateinit.
 */
package com.dalvato.bounce.Dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dalvato.bounce.R

import kotlin.properties.Delegates

class BounceCustomPopup (context: Context, type: Int, private var title: String, private var message: String, private var icon: Int) :
    Dialog(context) {

    // Dialog type values passed to the constructor
    companion object {
        /**
         * TYPE_NORMAL has no branch in updateViews, so it keeps the layout's default buttons and
         * labels, as does any other value not matched there.
         */
        const val TYPE_NORMAL = 1
        const val TYPE_NO_CANCEL = 2
        const val TYPE_CHECK_BOX = 3
        const val TYPE_CHECK_SERVER = 4
        const val TYPE_EMAIL_AUTH = 5
        const val TYPE_NO_TITLE = 6
        const val TYPE_BATTLE_SAVE_CONTENTS = 7
    }

    /**
     * Receives button taps. For TYPE_EMAIL_AUTH the cancel button calls onSendEmailAuth instead of
     * onCancel.
     */
    interface OnBounceCustomPopupListener {
        fun onCancel()
        fun onConfirm()
        fun onSendEmailAuth()
    }

    interface OnBounceCustomPopupCheckBoxListener {
        fun onCancel()
        fun onConfirm(isCheck: Boolean)
    }

    /**
     * Delegates.notNull throws if the value is read before it is set. The init block below assigns
     * it from the constructor, so it is always set once construction finishes.
     */
    private var dialogType: Int by Delegates.notNull()
    /**
     * Kept for reading resources and for finding the display size in onCreate.
     */
    private var popupContext: Context = context
    private lateinit var titleTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var titleView: View
    private lateinit var cancelView: View
    private lateinit var iconView: View
    private lateinit var yesTextView: TextView
    private lateinit var checkBoxView: View
    private lateinit var cancelTextView: TextView
    private var checkBoxEnabled: Boolean = false
    private lateinit var checkServerTimeView: View
    private lateinit var checkServerTime : String
    private lateinit var checkServerTimeTextView: TextView
    private lateinit var listener: OnBounceCustomPopupListener
    private lateinit var checkBoxListener: OnBounceCustomPopupCheckBoxListener

    init {
        dialogType = type
    }

    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout.
     * onCreate calls these in that order. Every view that updateViews reads without a null check
     * in the branches it reaches is assigned here first.
     */
    fun init() {
        titleView = findViewById<LinearLayout>(R.id.bounce_custom_dialog_title_view)
        titleTextView = findViewById<TextView>(R.id.bounce_custom_dialog_title_text_view)
        messageTextView = findViewById<TextView>(R.id.bounce_custom_dialog_message_text_view)
        cancelView = findViewById<LinearLayout>(R.id.bounce_custom_dialog_cancel_bottom_view)
        // One click handler serves two roles: for the email-auth type the bottom-left button means
        // "send email", and for every other type it means cancel.
        cancelView?.setOnClickListener {
            if (dialogType == BounceCustomPopup.TYPE_EMAIL_AUTH) {
                listener?.onSendEmailAuth()
            } else {
                listener?.onCancel()
            }
        }
        yesTextView = findViewById<TextView>(R.id.bounce_custom_dialog_confirm_text_view)
        yesTextView?.setOnClickListener {
            listener?.onConfirm()
        }
        iconView = findViewById<LinearLayout>(R.id.bounce_custom_dialog_icon_view)
        iconImageView = findViewById<ImageView>(R.id.bounce_custom_dialog_icon_image_view)
        cancelTextView = findViewById<TextView>(R.id.bounce_custom_dialog_cancel_text_view)
        updateViews()
    }

    fun setOnBounceCustomPopupCheckBoxListener(listener: OnBounceCustomPopupCheckBoxListener) {
        this.checkBoxListener = listener
    }

    fun setOnBounceCustomPopupListener(listener: OnBounceCustomPopupListener) {
        this.listener = listener
    }

    /**
     * Copies the constructor text into the views, then adjusts the layout by type. For example,
     * TYPE_NO_TITLE (6) hides both the title bar and the cancel button and relabels the remaining
     * button as confirm, leaving a single-button dialog.
     */
    private fun updateViews() {
        titleTextView.text = title
        messageTextView.text = message
        // An icon of 0 means no drawable resource, so the icon view is left with whatever
        // visibility the layout gives it.
        if (icon != 0) {
            iconView?.visibility = View.VISIBLE
            iconImageView.setImageResource(icon)
        }
        when (dialogType) {
            BounceCustomPopup.TYPE_NO_CANCEL -> {
                cancelView.visibility = View.GONE
                yesTextView.text = popupContext.resources.getString(R.string.text_confirm)
            }

            BounceCustomPopup.TYPE_CHECK_BOX -> {
                checkBoxView.visibility = View.VISIBLE
                checkBoxEnabled = true
            }

            BounceCustomPopup.TYPE_CHECK_SERVER -> {
                cancelView.visibility = View.GONE
                yesTextView.text = popupContext.resources.getString(R.string.text_confirm)
                checkServerTimeView.visibility = View.VISIBLE
                checkServerTimeTextView.setText(checkServerTime)
            }
            BounceCustomPopup.TYPE_EMAIL_AUTH -> {
                // Relabels and recolors the cancel button. Its click already goes to
                // onSendEmailAuth through the handler set in init.
                cancelTextView.text = context!!.getString(R.string.text_send_email)
                cancelTextView.setTextColor(ContextCompat.getColor(popupContext, R.color.text_color_b80c0c))
            }

            BounceCustomPopup.TYPE_NO_TITLE -> {
                titleView.visibility = View.GONE
                cancelView.visibility = View.GONE
                yesTextView.text = popupContext.resources.getString(R.string.text_confirm)
            }

            // Keeps both buttons but relabels them: cancel becomes "try again" and confirm becomes
            // "save".
            BounceCustomPopup.TYPE_BATTLE_SAVE_CONTENTS -> {
                cancelTextView.text = context!!.resources.getString(R.string.text_try_again_battle)
                yesTextView.text = context!!.getString(R.string.text_save)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, since Android rejects window
        // features requested after the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the layout's own background shape show without the
        // default dialog frame.
        getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        var lpWindow = getWindow()!!.attributes

        val display: Display = (popupContext.applicationContext.getSystemService(Context.WINDOW_SERVICE)
                as WindowManager).defaultDisplay

        // The width is 90% of the default display, truncated to an integer. For example, a
        // 1080-pixel display gives (1080 * 0.9).toInt() = 972.
        lpWindow.width = (display.width * 0.9).toInt()
        getWindow()!!.setAttributes(lpWindow)
        setContentView(R.layout.bounce_custom_dialog)

        init()
    }

    /**
     * Assigned in init together with the other views and read by updateViews when an icon is
     * given.
     */
    private lateinit var iconImageView: ImageView
}
