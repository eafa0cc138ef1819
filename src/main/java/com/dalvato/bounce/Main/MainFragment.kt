/*
 * Inflates the main layout and binds the host activity as an OnMainFragmentListener, with no views
 * wired, since setupViews is empty. Attach follows the same pattern as BattleFragment:
 * onAttach(Activity) stores the activity and binds the listener below API 23, and
 * onAttach(Context) binds it when the context implements the interface.
 */
package com.dalvato.bounce.Main

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.R

class MainFragment : BounceFragment() {
    private lateinit var mActivity: Activity

    private lateinit var mContainer: View

    private lateinit var mListener: OnMainFragmentListener

    public companion object {
        fun newInstance(): MainFragment {
            val bundle = Bundle()
            val fragment = MainFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    private fun setupViews(){}

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Always stores the activity; listener binding happens here only below API 23.
        mActivity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Assigns mActivity and mListener only when the context implements OnMainFragmentListener;
        // any other context leaves them unset here.
        if (context is OnMainFragmentListener) {
            mActivity = context as Activity
            if (context is OnMainFragmentListener) {
                mListener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnMainFragmentListener")
            }
        }
    }

    /**
     * Throws a RuntimeException when the host does not implement OnMainFragmentListener.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is OnMainFragmentListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnMainFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates without attaching to container; the fragment manager adds the returned view.
        mContainer = inflater.inflate(R.layout.bounce_fragment_main, container, false)

        setupViews()

        return mContainer
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Interface
     */
    interface OnMainFragmentListener {
        fun onFinish()
    }
}
