/*
 * Runs the email sign-up screen: onCreateView inflates the layout and initViews wires the fields,
 * the terms checkbox, the terms and policy links and the confirm button. Confirm runs
 * validateAndSignUp, which checks the inputs in a fixed order, shows a loading popup and calls
 * requestMemberJoin to send the join request through the Volley queue made in onCreate. The
 * request's callbacks dismiss the loading popup and then show either the completion popup or a
 * toast for the error. The host activity must implement OnEmailSignUpFragmentListener, which
 * receives all navigation calls; it is captured in onAttach, which must run before onCreate and
 * onCreateView because both read mActivity.
 */
package com.dalvato.bounce.EmailSignUp

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Dialog.BounceCustomPopup
import com.dalvato.bounce.Dialog.BounceLoadingPopup
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util

class EmailSignUpFragment : BounceFragment() {

    /**
     * Set in onAttach; onCreate, initViews and every toast and popup read it, so the fragment must
     * be attached before any of them run.
     */
    private lateinit var mActivity: Activity
    /**
     * Root view inflated in onCreateView; initViews looks up every child view from it.
     */
    private lateinit var mContainer: View
    private lateinit var mEmailEditText: EditText
    private lateinit var mPasswordEditText: EditText
    private lateinit var mPasswordConfirmEditText: EditText
    private lateinit var mCheckImageView: ImageView
    private lateinit var mConfirmTextView: TextView
    private lateinit var mTermsMessage1TextView: TextView
    private lateinit var mTermsMessageKRTextView: TextView

    /**
     * Created in onCreate, so it exists before any click can reach validateAndSignUp.
     */
    private lateinit var mLoadingCustomPopup: BounceLoadingPopup

    /**
     * Flipped by each tap on mCheckImageView and read only by validateAndSignUp; it starts false,
     * so the user must tap once before sign-up can proceed.
     */
    private var isTermsAgreed: Boolean = false

    /**
     * request queue
     */
    private lateinit var mRequestQueue: RequestQueue

    /**
     * Fragment Listener Definition<br></br>
     */
    internal lateinit var mListener: OnEmailSignUpFragmentListener

    /**
     * Implemented by the host activity and captured in onAttach; the completion popups call
     * onUserInfoScreen, onFinish or onLoginScreen, and the terms and policy links call onWebView.
     */
    interface OnEmailSignUpFragmentListener {
        fun onUserInfoScreen()

        fun onWebView(title: String, url: String)

        fun onLoginScreen()

        fun onFinish()
    }

    /**
     * Stops at the first failed check with a toast, in this order: email format or emptiness,
     * empty password, empty confirmation, length under 8 in either field, then terms agreement.
     * Example: a password of 8 characters passes the length check, one of 7 fails. The two
     * passwords are not compared here; a mismatch is reported only through the
     * MEMBER_JOIN_ERROR_REQUEST_NOT_MATCHED_PASSWORD_ERROR code in onFail.
     */
    private fun validateAndSignUp() {

        val util = Util()
        if (!util.checkEmail(mEmailEditText.text.toString())
                || TextUtils.isEmpty(mEmailEditText.text.toString())) {
            Toast.makeText(
                    mActivity,
                    mActivity.resources.getString(R.string.text_error_checked_email),
                    Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (TextUtils.isEmpty(mPasswordEditText.text.toString())) {
            Toast.makeText(
                    mActivity,
                    mActivity.resources.getString(R.string.text_error_checked_password),
                    Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (TextUtils.isEmpty(mPasswordConfirmEditText.text.toString())) {
            Toast.makeText(
                    mActivity,
                    mActivity.resources.getString(R.string.text_error_checked_password_confirm),
                    Toast.LENGTH_SHORT
            ).show()
            return
        } else if (mPasswordEditText.text.toString().length < 8
                || mPasswordConfirmEditText.text.toString().length < 8) {
            Toast.makeText(
                    mActivity,
                    mActivity.resources.getString(R.string.text_error_checked_password_shot_length),
                    Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (!isTermsAgreed) {
            Toast.makeText(
                    mActivity,
                    mActivity.resources.getString(R.string.text_error_checked_terms_and_policy),
                    Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Not cancelable, so the user cannot dismiss it while the request runs. Every callback of
        // the join request dismisses it.
        mLoadingCustomPopup.setCancelable(false)
        mLoadingCustomPopup.show()

        // Reached only after every check above passed and the loading popup is showing.
        requestMemberJoin()

    }

    /**
     * Sends the join request only when bounceManager.getInstance() is non-null. Otherwise nothing is
     * sent.
     */
    private fun requestMemberJoin() {
        val bounceManager = BounceManager()
        val instance = bounceManager.getInstance()
        if (null != instance) {

            // Three callbacks: onSuccess with the response body, onFail with a numeric error code,
            // and onFail with a message string.
            val requestListener = object : BounceManager.RequestListener<String> {
                override fun onSuccess(resultData: String) {
                    mLoadingCustomPopup.dismiss()

                    // An empty response body ends the flow with only the loading popup dismissed:
                    // no completion popup and no toast.
                    if (TextUtils.isEmpty(resultData)) {

                        return
                    }

                    showCompletionEmailAddressPopup()
                }

                // Maps known codes to toasts: a registered email and a password mismatch get their
                // own messages, while the DB query, DB email search, DB save and policy codes
                // share the generic server error text. A null or unlisted code only dismisses the
                // loading popup.
                override fun onFail(errorCode: Int?) {
                    mLoadingCustomPopup.dismiss()
                    if (errorCode == ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_REGISTERED_EMAIL) {
                        val errorMsg = mActivity.resources.getString(R.string.text_error_register_email)
                        showToast(mActivity, errorMsg)
                    } else if (errorCode == ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_DB_QUERY_ERROR) {
                        val errorMsg = mActivity.resources.getString(R.string.text_server_error)
                        showToast(mActivity, errorMsg)
                    } else if (errorCode == ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_DB_SEARCH_EMAIL_ERROR) {
                        val errorMsg = mActivity.resources.getString(R.string.text_server_error)
                        showToast(mActivity, errorMsg)
                    } else if (errorCode == ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_DB_SAVE_ERROR) {
                        val errorMsg = mActivity.resources.getString(R.string.text_server_error)
                        showToast(mActivity, errorMsg)
                    } else if (errorCode == ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_NOT_AGREE_POLICY_ERROR) {
                        val errorMsg = mActivity.resources.getString(R.string.text_server_error)
                        showToast(mActivity, errorMsg)
                    } else if (errorCode == ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_NOT_MATCHED_PASSWORD_ERROR) {
                        val errorMsg = mActivity.resources.getString(R.string.text_error_checked_password_equal)
                        showToast(mActivity, errorMsg)
                    }
                }

                // A string failure (network, timeout) shows its message, so the user can try again.
                override fun onFail(errorMsg: String?) {
                    val bounceLog = BounceLog()

                    bounceLog.d("jdoe, errorMsg = $errorMsg")
                    mLoadingCustomPopup.dismiss()
                    Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show()
                }
            }

            // The email is sent as typed, while both passwords pass through util.passwordEncoding
            // first, so the server receives the encoded values rather than the raw text.
            val email = mEmailEditText.text.toString()
            val util = Util()
            val password = util.passwordEncoding(mPasswordEditText.text.toString())
            val passwordConfirm = util.passwordEncoding(mPasswordConfirmEditText.text.toString())
            instance.getMemberJoin(
                    mRequestQueue, requestListener,
                    email, password,
                    passwordConfirm
            )
        }

    }

    /**
     * Looks up every view from mContainer, so it must run after the inflate in onCreateView; it
     * also sets input filters and click handlers, and picks the terms text by the saved language.
     */
    private fun initViews() {
        mEmailEditText = mContainer.findViewById<View>(R.id.bounce_fragment_email_sign_up_email_edit_text) as EditText

        val util = Util()
        mEmailEditText.filters = arrayOf(util.blankSpaceFilter)
        mEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
            ) {

            }

            override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        mPasswordEditText = mContainer.findViewById<View>(R.id.bounce_fragment_email_sign_up_password_edit_text) as EditText

        // Filters run in array order on each edit; LengthFilter(20) caps the field at 20
        // characters, so together with the 8-character minimum in validateAndSignUp, accepted
        // passwords are 8 to 20 characters long. The confirmation field below gets the same
        // filters.
        mPasswordEditText.filters = arrayOf(
                util.blankSpaceFilter,
                InputFilter.LengthFilter(20)
        )
        mPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
            ) {

            }

            override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        mPasswordConfirmEditText = mContainer
                .findViewById<View>(R.id.bounce_fragment_email_sign_up_password_confirm_edit_text) as EditText

        mPasswordConfirmEditText.filters = arrayOf(
                util.blankSpaceFilter,
                InputFilter.LengthFilter(20)
        )
        mPasswordConfirmEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
            ) {

            }

            override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        mCheckImageView = mContainer.findViewById<View>(R.id.bounce_fragment_email_sign_up_check_image_view) as ImageView
        // Each tap flips isTermsAgreed and swaps the icon: check_box_2 shows agreed, check_box_1
        // not agreed.
        mCheckImageView.setOnClickListener(View.OnClickListener {
            isTermsAgreed = !isTermsAgreed
            if (isTermsAgreed) {
                mCheckImageView.setImageResource(R.drawable.check_box_2)
            } else {
                mCheckImageView.setImageResource(R.drawable.check_box_1)
            }
        })

        mTermsMessage1TextView = mContainer
                .findViewById<View>(R.id.bounce_fragment_email_sign_up_terms_message_1_text_view) as TextView
        mTermsMessageKRTextView = mContainer
                .findViewById<View>(R.id.bounce_fragment_email_sign_up_terms_message_kr_text_view) as TextView

        // Only a saved language equal to "KO" ignoring case, such as "ko", hides the first terms
        // message and shows the Korean one; for any other value the visibility set in the layout
        // stays.
        val sharedPreferencesUtil = SharedPreferencesUtil()
        val language = sharedPreferencesUtil.getSaveLanguage(mActivity)
        if (language.equals("KO", ignoreCase = true)) {
            mTermsMessage1TextView.visibility = View.GONE
            mTermsMessageKRTextView.visibility = View.VISIBLE
        }

        // Both links hand a localized title and a fixed address to the host activity through
        // onWebView; the fragment itself does no navigation.
        mContainer.findViewById<View>(R.id.bounce_fragment_email_sign_up_terms_text_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mListener.onWebView(
                        mActivity.resources.getString(R.string.text_terms),
                        "http://api.app.example:8081/app/config/get/TERMS/"
                )
            }
        })

        mContainer.findViewById<View>(R.id.bounce_fragment_email_sign_up_policy_text_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mListener.onWebView(
                        mActivity.resources.getString(R.string.text_policy),
                        "http://api.app.example:8081/app/config/get/POLICY/"
                )
            }
        })

        // Confirm only starts validation; nothing is sent unless every check in validateAndSignUp
        // passes.
        mConfirmTextView = mContainer.findViewById<View>(R.id.bounce_fragment_email_sign_up_confirm_text_view) as TextView
        mConfirmTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                validateAndSignUp()
            }
        })

    }

    /**
     * Reads the flag stored by newInstance; returns null when the fragment has no arguments
     * bundle, and false when the bundle lacks the key.
     */
    private fun getIsFromLoginScreen(): Boolean? {

        val bundle = arguments
        return bundle?.getBoolean(ARGS_IS_FROM_LOGIN_SCREEN)
    }

    /**
     * Builds the success message by inserting the typed email into the localized format string
     * with String.format, then shows it in a popup of type TYPE_NO_CANCEL.
     */
    private fun showCompletionEmailAddressPopup() {
        val title = mActivity.resources.getString(R.string.text_title_completion_of_sign_up)
        val messageFormat = mActivity.resources.getString(R.string.text_message_completion_of_sign_up)
        val emailAddress = mEmailEditText.text.toString()
        val message = String.format(messageFormat, emailAddress)

        // Declared lateinit before the listener so that onConfirm can refer to the popup; it is
        // assigned below before show(), so it is set by the time the user confirms.
        lateinit var popup: BounceCustomPopup

        val listener = object : BounceCustomPopup.OnBounceCustomPopupListener {
            override fun onCancel() {}

            override fun onConfirm() {

                popup.dismiss()

                // The !! needs the arguments bundle that newInstance sets; a fragment created
                // without it throws here. If the user came from the login screen, the host
                // finishes; otherwise it goes to the login screen.
                if (getIsFromLoginScreen()!!) {
                    mListener.onFinish()
                } else {
                    mListener.onLoginScreen()
                }

            }

            override fun onSendEmailAuth() {}

        }

        popup = BounceCustomPopup(
                mActivity, BounceCustomPopup.TYPE_NO_CANCEL, title, message,
                R.drawable.icon_mail_1
        )
        popup.setOnBounceCustomPopupListener(listener)
        popup.show()
    }

    /**
     * Sets mActivity and mListener only when the context implements OnEmailSignUpFragmentListener;
     * otherwise mListener stays unset here, and the first access to it throws
     * UninitializedPropertyAccessException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnEmailSignUpFragmentListener) {
            mActivity = context as Activity
            if (context !is OnEmailSignUpFragmentListener) {
                throw RuntimeException(context.toString() + " must implement OnEmailSignUpFragmentListener")
            }
            mListener = context
        }
    }

    /**
     * Always stores the activity; below API level M (23) it also goes through onAttachToContext,
     * which throws RuntimeException when the activity does not implement the listener.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) onAttachToContext(activity)
    }

    /**
     * Called when the fragment attaches to the context
     */
    protected fun onAttachToContext(context: Context) {
        if (context !is OnEmailSignUpFragmentListener) {
            throw RuntimeException(context.toString() + " must implement OnEmailSignUpFragmentListener")
        }
        mListener = context
    }

    /**
     * Runs after onAttach, so mActivity is set; one Volley queue and one loading popup are created
     * per fragment instance and reused for every sign-up attempt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mRequestQueue = Volley.newRequestQueue(mActivity)

        mLoadingCustomPopup = BounceLoadingPopup(mActivity, false)
    }

    /**
     * Stops the queue made in onCreate, ending its request dispatching once the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mRequestQueue.stop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContainer = inflater.inflate(
                R.layout.bounce_fragment_email_sign_up, container,
                false
        )

        // Must follow the inflate above, because initViews reads mContainer.
        initViews()

        return mContainer
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        const val ARGS_IS_FROM_LOGIN_SCREEN = "args_is_from_login_screen"

        /**
         * Stores isFromLoginScreen in the arguments bundle under ARGS_IS_FROM_LOGIN_SCREEN; the
         * completion popup's onConfirm reads it with !!, so the fragment should be created through
         * this method.
         */
        fun newInstance(isFromLoginScreen: Boolean): EmailSignUpFragment {
            val args = Bundle()
            val f = EmailSignUpFragment()
            args.putBoolean(ARGS_IS_FROM_LOGIN_SCREEN, isFromLoginScreen)
            f.arguments = args
            return f
        }
    }
}
