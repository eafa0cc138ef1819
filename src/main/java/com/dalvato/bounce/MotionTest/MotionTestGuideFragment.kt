/*
 * Shows the motion test guide screen and reports a tap on its close view to the host through
 * OnMotionTestGuideFragmentListener. The host becomes the listener during attach:
 * onAttach(Context) stores it when the context implements the interface, and below SDK 23
 * onAttach(Activity) also checks it through onAttachToContext, which throws if the interface is
 * missing. onCreateView inflates the layout and then wires the close click, so the listener must
 * already be assigned when a tap arrives.
 */
package com.dalvato.bounce.MotionTest

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.R

class MotionTestGuideFragment : BounceFragment() {
    private lateinit var activity: Activity
    /**
     * Root view inflated in onCreateView; bindCloseView looks up the close view inside it.
     */
    private lateinit var container: View

    /**
     * Host callbacks; this fragment's code invokes only onClose.
     */
    interface OnMotionTestGuideFragmentListener {
        fun onFinish()
        fun onClose()
    }

    private lateinit var listener: OnMotionTestGuideFragmentListener

    private lateinit var closeView: View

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
        // The container parameter here is the parent ViewGroup; attachToRoot is false because the
        // fragment manager adds the returned view itself.
        this.container = inflater.inflate(R.layout.bounce_fragment_motion_recognition_guide, container, false)
        // Must follow the assignment above, since bindCloseView reads this.container.
        bindCloseView()
        return this.container
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        // 23 equals Build.VERSION_CODES.M, the constant the detail fragment compares with.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity)
        }
    }

    protected fun onAttachToContext(context: Context) {
        if (context !is OnMotionTestGuideFragmentListener) {
            throw RuntimeException("${context.toString()} must implement " +
                    "OnMotionTestGuideFragmentListener")
        }
        listener = context
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnMotionTestGuideFragmentListener) {
            // The cast throws ClassCastException if the context implements the listener but is not
            // an Activity.
            this.activity = context as Activity

            if (context is OnMotionTestGuideFragmentListener) {
                listener = context
            } else {
                throw RuntimeException("${context.toString()} must implement " +
                        "OnMotionTestGuideFragmentListener")
            }
        }
    }

    private fun bindCloseView() {
        this.closeView = container.findViewById<LinearLayout>(R.id.bounce_fragment_motion_recognition_guide_close_view)
        closeView.setOnClickListener { listener.onClose() }
    }

    companion object {
        fun newInstance(): MotionTestGuideFragment {
            val args = Bundle()
            val fragment = MotionTestGuideFragment()
            // The argument bundle is left empty.
            fragment.arguments = args
            return fragment
        }
    }
}
