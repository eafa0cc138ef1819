/*
 * Shows an email-verification dialog with a resend button and a confirm button, reporting taps to
 * a listener. In onCreate the window is made untitled and transparent at 90% of the default
 * display's width, the email-auth layout is inflated, and then init runs. init looks up both
 * buttons and wires their clicks. The listener must be set through
 * setOnBounceEmailAuthPopupListener before the first tap, because the field is lateinit.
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
import android.widget.LinearLayout

import com.dalvato.bounce.R

class BounceEmailAuthPopup constructor(context: Context) : Dialog(context) {

    interface OnBounceEmailAuthPopupListener {
        fun onSendEmailAuth()
        fun onConfirm()
    }

    private var context : Context = context
    private lateinit var reSendView : View
    private lateinit var confirmView : View
    private lateinit var listener : OnBounceEmailAuthPopupListener

    /**
     * Works only after setContentView, because both buttons are looked up in the inflated layout.
     * onCreate calls it last for that reason.
     */
    fun init(){
        reSendView = findViewById<LinearLayout>(R.id.bounce_custom_dialog_email_auth_re_send_view)
        reSendView?.setOnClickListener {
            listener?.onSendEmailAuth()
        }
        confirmView = findViewById<LinearLayout>(R.id.bounce_custom_dialog_email_auth_bottom_view)
        confirmView?.setOnClickListener {
            listener?.onConfirm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        var lpWindow = getWindow()!!.attributes

        val display: Display = (context.applicationContext.getSystemService(Context.WINDOW_SERVICE)
                as WindowManager).defaultDisplay

        // For example, a 720-pixel-wide display gives a 648-pixel dialog.
        lpWindow.width = (display.width * 0.9).toInt()
        getWindow()!!.setAttributes(lpWindow)
        setContentView(R.layout.bounce_custom_dialog_email_auth)

        init()
    }

    fun setOnBounceEmailAuthPopupListener(listener: OnBounceEmailAuthPopupListener){
        this.listener = listener
    }
}
