/*
 * Displays the title and message of one NotificationData, with a back button that reports to the
 * host through OnNotificationDetailFragmentListener. newInstance stores the data as a Serializable
 * argument, and bindViews reads it back from the arguments each time it fills a text view. The
 * attach methods capture the host as listener; below SDK level M, onAttachToContext also throws
 * when the host lacks the interface.
 */
package com.dalvato.bounce.Notification

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.NotificationData
import com.dalvato.bounce.R

class NotificationDetailFragment : BounceFragment() {
    private lateinit var activity: Activity
    private lateinit var container: View

    /**
     * Host callbacks; this fragment's code invokes only onBack.
     */
    interface OnNotificationDetailFragmentListener {
        fun onFinish()

        fun onBack()
    }

    private lateinit var listener: OnNotificationDetailFragmentListener

    private lateinit var backImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var messageTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The container parameter is the parent ViewGroup; attachToRoot is false because the
        // fragment manager adds the returned view.
        this.container = inflater.inflate(R.layout.bounce_fragment_notification_detail, container, false)
        // Runs after this.container is assigned, because bindViews looks up its views inside it.
        bindViews()
        return this.container
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    protected fun onAttachToContext(context: Context) {
        if (context !is OnNotificationDetailFragmentListener) {
            throw RuntimeException("${context.toString()} must implement OnNotificationDetailFragmentListener")
        }
        listener = context
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnNotificationDetailFragmentListener) {
            // The cast throws ClassCastException if the context implements the listener but is not
            // an Activity.
            this.activity = context as Activity

            if (context is OnNotificationDetailFragmentListener) {
                listener = context
            } else {
                throw RuntimeException("${context.toString()} must implement OnNotificationDetailFragmentListener")
            }
        }
    }

    companion object {
        /**
         * Bundle key shared by newInstance, which writes the data, and getNotificationData, which
         * reads it.
         */
        const val ARGS_NOTIFICATION_DATA = "args_notification_data"

        fun newInstance(data: NotificationData): NotificationDetailFragment {
            val args = Bundle()
            val fragment = NotificationDetailFragment()
            args.putSerializable(ARGS_NOTIFICATION_DATA, data)
            fragment.arguments = args
            return fragment
        }
    }

    private fun getNotificationData(): NotificationData? {
        // Yields null when there are no arguments or no entry under the key; an entry of another
        // type makes the cast throw.
        return arguments?.getSerializable(ARGS_NOTIFICATION_DATA) as NotificationData?
    }

    private fun bindViews() {
        backImageView = container.findViewById(R.id.bounce_fragment_notification_detail_back_image_view)
        // The back tap goes to the host, which turns it into a back press.
        backImageView.setOnClickListener { listener.onBack() }
        titleTextView = container.findViewById(R.id.bounce_fragment_notification_detail_title_text_view)
        // TextUtils.isEmpty is true for both null and "", so a missing notification or an empty
        // title leaves the layout's own text in place.
        if (!TextUtils.isEmpty(getNotificationData()?.title)) {
            titleTextView.text = getNotificationData()?.title
        }
        messageTextView = container.findViewById(R.id.bounce_fragment_notification_detail_message_text_view)
        // Same rule as for the title: for example, a message of "" keeps the layout's default
        // text.
        if (!TextUtils.isEmpty(getNotificationData()?.message)) {
            messageTextView.text = getNotificationData()?.message
        }
    }


}
