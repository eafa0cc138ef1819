/*
 * Runs the email login screen: it checks the typed credentials, sends them with device details
 * through BounceManager on a Volley queue, and on success stores the returned profile and
 * credentials in MAPP.LOGIN_DATA and SharedPreferencesUtil. After a successful login it fetches
 * the Firebase instance token and uploads it, then asks the host to open either the main screen or
 * the user-info screen. The host activity must implement OnLoginFragmentListener and is bound in
 * onAttach. onCreate then builds the queue and loading popup from it, and onCreateView inflates
 * the layout and wires every view, so attach must come before create, and create before any click.
 */
package com.dalvato.bounce.Login

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.Settings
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
import com.dalvato.bounce.Data.LoginData
import com.dalvato.bounce.Dialog.BounceEmailAuthPopup
import com.dalvato.bounce.Dialog.BounceLoadingPopup
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

class LoginFragment : BounceFragment() {

    /**
     * Inflated layout; initViews looks up every widget in it, so it must be assigned before
     * initViews runs.
     */
    private lateinit var rootView: View

    // 이메일
    private lateinit var emailEditText: EditText

    // 비밀번호
    private lateinit var passwordEditText: EditText

    // 자동 로그인 체크 이미지
    private lateinit var checkImageView: ImageView

    // 확인
    private lateinit var confirmTextView: TextView

    // 비밀번호 초기화
    private lateinit var forgotPasswordTextView: TextView

    // 계정생성
    private lateinit var createAccountTextView: TextView

    // 자동 로그인 체크 상태 변수
    private var autoLoginChecked = false

    // 구글 이미지
    private lateinit var googleImageView: ImageView

    // 페이스 북 이미지
    private lateinit var facebookImageView: ImageView

    // 카카오 이미지
    private lateinit var kakaoImageView: ImageView

    // 로딩 팝업
    private lateinit var loadingPopup: BounceLoadingPopup

    // Volley
    private lateinit var requestQueue: RequestQueue

    /**
     * Host activity captured in onAttach; it serves as the context for toasts, popups, preferences
     * and the request queue.
     */
    private lateinit var activity: Activity
    /**
     * Navigation callbacks on the host, assigned in onAttach only when the attached context
     * implements OnLoginFragmentListener.
     */
    private lateinit var listener: OnLoginFragmentListener

    /**
     * Callbacks through which the fragment hands navigation to its host, since the fragment never
     * starts screens itself.
     */
    interface OnLoginFragmentListener {
        fun onResetPassword()

        fun onMainScreen()

        fun onUserInfoScreen()

        fun onEmailSignUpScreen()

        fun onFinish()
    }

    /**
     * Validates input in order (email format, non-empty email, non-empty password, password
     * length) and stops at the first failure with a toast. Only when every check passes does it
     * show the loading popup and start the network request, which dismisses the popup in each
     * callback.
     */
    private fun attemptLogin() {
        // 에러 체크
        val util = Util()
        if (!util.checkEmail(emailEditText.text.toString())) {
            Toast.makeText(activity, activity.getResources().getString(R.string.text_error_checked_email), Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(emailEditText.text.toString())) {
            Toast.makeText(activity, activity.getResources().getString(R.string.text_error_checked_email), Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(passwordEditText.text.toString())) {
            Toast.makeText(activity, activity.getResources().getString(R.string.text_error_checked_password), Toast.LENGTH_SHORT).show()
            return
        }

        // Combined with the 20-character LengthFilter set in initViews, accepted passwords are 8
        // to 20 characters; for example a 7-character entry is rejected here.
        if (passwordEditText.text.toString().length < 8) {
            Toast.makeText(activity, activity.getResources().getString(R.string.text_error_checked_password_shot_length), Toast.LENGTH_SHORT).show()
            return
        }

        loadingPopup.show()
        requestLogin()
    }

    // 단말기 Android ID
    private val androidId: String
        get() {
            // The getter reads Settings.Secure again on every access, so each use queries the
            // content resolver afresh.
            BounceLog().d("jdoe, Android ID = " + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID))
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
        }

    /**
     * Sends the email, the encoded password, the device ID, a device type and a "brand model"
     * string. Nothing is sent when BounceManager().getInstance() returns null, and in that case
     * the loading popup shown by attemptLogin stays up.
     */
    private fun requestLogin(){
        val bounceManager = BounceManager().getInstance()
        if (bounceManager != null) {
            bounceManager.getDoLogin(requestQueue, object : BounceManager.RequestListener<LoginData> {
                override fun onSuccess(resultData: LoginData) {
                    // The popup is dismissed before the null check, so it closes even when no data
                    // comes back.
                    loadingPopup.dismiss()
                    if (resultData == null) {
                        return
                    }

                    MAPP.LOGIN_DATA = resultData
                    if (!getTextEmptyCheck(MAPP.LOGIN_DATA.language)) {
                        // A "US" language code is rewritten to "EN" before it is saved below, so
                        // preferences store "EN" in place of "US".
                        if (MAPP.LOGIN_DATA.language == "US") {
                            MAPP.LOGIN_DATA.language = "EN"
                        }
                    }

                    // Each optional field is written either with its value or with an empty
                    // string, so a value left from an earlier account is overwritten rather than
                    // kept.
                    if (!getTextEmptyCheck(MAPP.LOGIN_DATA.nation)) {
                        SharedPreferencesUtil().setCountryCode(activity, MAPP.LOGIN_DATA.nation)
                    } else {
                        SharedPreferencesUtil().setCountryCode(activity, "")
                    }

                    if (!getTextEmptyCheck(MAPP.LOGIN_DATA.language)) {
                        SharedPreferencesUtil().setSaveLanguage(activity, MAPP.LOGIN_DATA.language)
                    } else {
                        SharedPreferencesUtil().setSaveLanguage(activity, "")
                    }

                    if (!getTextEmptyCheck(MAPP.LOGIN_DATA.nickName)) {
                        SharedPreferencesUtil().setUserNickName(activity, MAPP.LOGIN_DATA.nickName)
                    } else {
                        SharedPreferencesUtil().setUserNickName(activity, "")
                    }
                    SharedPreferencesUtil().setUserPhotoUrl(activity, MAPP.LOGIN_DATA.profileImageUrl)

                    // Saves the email as typed and the password after Util().passwordEncoding,
                    // with the auto-login choice, so later screens can read these credentials.
                    SharedPreferencesUtil().setUserEmail(activity, emailEditText.text.toString())
                    SharedPreferencesUtil().setUserPassword(activity, Util().passwordEncoding(passwordEditText.text.toString()))
                    SharedPreferencesUtil().setAutoLogin(activity, autoLoginChecked)

                    // Runs after the email is saved above, because the token callback only uploads
                    // when a stored user email is present.
                    registerFcmToken()

                    // A stored nickname sends the user to the main screen; an empty one sends them
                    // to the user-info screen to fill in their profile.
                    if (!getTextEmptyCheck(MAPP.LOGIN_DATA.nickName)) {
                        listener.onMainScreen()
                    } else {
                        listener.onUserInfoScreen()
                    }
                }

                override fun onFail(errMsg: String?) {
                    BounceLog().d("jdoe, errorMsg = " + errMsg)
                    showToast(activity, errMsg!!)
                    loadingPopup.dismiss()
                }

                // Maps server error codes to messages. The two server-side codes share one generic
                // message, and the unverified-email code opens the re-send popup instead of a
                // toast. Any other code only dismisses the popup, without a message.
                override fun onFail(errorCode: Int?) {
                    loadingPopup.dismiss()

                    if (errorCode == ErrorRequest.DO_LOGIN_ERROR_REQUEST_CONNECT_DB) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (errorCode == ErrorRequest.DO_LOGIN_ERROR_REQUEST_NOTICE) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (errorCode == ErrorRequest.DO_LOGIN_ERROR_REQUEST_EMPTY_USER_INFO) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text_error_empty_user), Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (errorCode == ErrorRequest.DO_LOGIN_ERROR_REQUEST_INVALID_PASSWORD) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text_error_checked_password_equal), Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (errorCode == ErrorRequest.DO_LOGIN_ERROR_REQUEST_EMAIL) {
                        showEmailAuthPopup()
                    }
                }
            }, emailEditText.text.toString(), Util().passwordEncoding(passwordEditText.text.toString()),
                androidId, if (isTablet(activity)) "TABLET" else "PHONE", Build.BRAND + " " + Build.MODEL)
        }
    }

    // 이메일 재전송
    private fun requestEmailResend(){
        val bounceManager = BounceManager().getInstance()
        if (bounceManager != null) {
            bounceManager.getEmailReSend(requestQueue, object : BounceManager.RequestListener<String> {
                override fun onSuccess(resultData: String) {
                    // The confirmation toast appears only for a non-empty result; an empty success
                    // response shows nothing.
                    if (TextUtils.isEmpty(resultData)) {
                        return
                    }

                    Toast.makeText(activity, activity.getResources().getString(R.string.text_re_send_email), Toast.LENGTH_SHORT).show()
                }

                override fun onFail(errMsg: String?) {
                    BounceLog().d("jdoe, errorMsg = " + errMsg)
                }

                // Only two error codes produce a message; other codes are ignored.
                override fun onFail(errorCode: Int?) {
                    if (errorCode == ErrorRequest.EMAIL_RESEND_UPLOAD_ERROR_REQUEST_EMAIL_SEND) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (errorCode == ErrorRequest.EMAIL_RESEND_UPLOAD_ERROR_REQUEST_NO_DATA) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.text_error_empty_email), Toast.LENGTH_SHORT).show()
                        return
                    }
                }
            }, emailEditText.text.toString())
        }
    }

    /**
     * Fetches the Firebase instance ID asynchronously, so this method returns before the token is
     * known. A failed task or an empty token leaves MAPP.FCM_TOKEN unchanged and uploads nothing.
     */
    private fun registerFcmToken(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    return
                }

                BounceLog().d("jdoe, fcmToken = " + task.result!!.token)
                if (!TextUtils.isEmpty(task.result!!.token)) {
                    // The token is kept in MAPP.FCM_TOKEN so that updateFcmToken can read it
                    // without arguments.
                    MAPP.FCM_TOKEN = task.result!!.token!!
                    if (!TextUtils.isEmpty(SharedPreferencesUtil().getUserEmail(activity))) {
                        updateFcmToken()
                    }
                }
            }
        })
    }

    /**
     * Uploads the stored email, the device ID and MAPP.FCM_TOKEN. Its result is ignored, and only
     * a failure message is logged.
     */
    private fun updateFcmToken(){
        val bounceManager = BounceManager().getInstance()
        if (bounceManager != null) {
            bounceManager.getFcmTokenUpdate(requestQueue, object : BounceManager.RequestListener<String> {
                override fun onSuccess(resultData: String) {}

                override fun onFail(errMsg: String?) {
                    BounceLog().d("jdoe, errorMsg = " + errMsg)
                }

                override fun onFail(errorCode: Int?) {}
            }, SharedPreferencesUtil().getUserEmail(activity), androidId, MAPP.FCM_TOKEN)
        }
    }

    private fun initViews(){
        // 이메일
        emailEditText = rootView.findViewById<View>(R.id.bounce_fragment_login_email_edit_text) as EditText
        // The blank-space filter keeps spaces out of the email as it is typed, before any
        // validation runs.
        emailEditText.filters = arrayOf<InputFilter>(Util().blankSpaceFilter)
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // 비밀번호
        passwordEditText = rootView.findViewById<View>(R.id.bounce_fragment_login_password_edit_text) as EditText
        // Besides blocking spaces, the length filter caps input at 20 characters, which sets the
        // upper bound for the 8-character check in attemptLogin.
        passwordEditText.filters = arrayOf<InputFilter>(Util().blankSpaceFilter, InputFilter.LengthFilter(20))
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        checkImageView = rootView.findViewById<View>(R.id.bounce_fragment_login_check_image_view) as ImageView
        checkImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each tap flips the flag and swaps the drawable: check_box_2 marks the checked
                // state, check_box_1 the unchecked one. The flag is saved only after a successful
                // login.
                autoLoginChecked = !autoLoginChecked
                if (autoLoginChecked) {
                    checkImageView.setImageResource(R.drawable.check_box_2)
                } else {
                    checkImageView.setImageResource(R.drawable.check_box_1)
                }
            }
        })

        confirmTextView = rootView.findViewById<View>(R.id.bounce_fragment_login_confirm_text_view) as TextView
        confirmTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
               attemptLogin()
            }
        })

        forgotPasswordTextView = rootView.findViewById<View>(R.id.bounce_fragment_login_forgot_password_text_view) as TextView
        forgotPasswordTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                listener.onResetPassword()
            }
        })

        createAccountTextView = rootView.findViewById<View>(R.id.bounce_fragment_login_create_account_text_view) as TextView
        createAccountTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // In public test mode account creation is blocked with a message, and the sign-up
                // screen is never opened.
                if (MAPP.IS_PUBLIC_TEST_MODE) {
                    showToast(activity, activity.getResources().getString(R.string.text_message_test_1))
                    return
                }

                listener.onEmailSignUpScreen()
            }
        })

        googleImageView = rootView.findViewById<View>(R.id.bounce_fragment_login_google_image_view) as ImageView
        googleImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(activity, "// TODO: Implement Google Login Screen", Toast.LENGTH_SHORT).show()
            }
        })

        facebookImageView = rootView.findViewById<View>(R.id.bounce_fragment_login_facebook_image_view) as ImageView
        facebookImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(activity, "// TODO: Implement Facebook Login Screen", Toast.LENGTH_SHORT).show()
            }
        })

        kakaoImageView = rootView.findViewById<View>(R.id.bounce_fragment_login_kakao_image_view) as ImageView
        kakaoImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Toast.makeText(activity, "// TODO: Implement Kakao Login Screen", Toast.LENGTH_SHORT).show()
            }
        })

        // Test mode pre-fills the form and switches auto-login on, keeping the checkbox image and
        // the flag in step.
        if (MAPP.IS_PUBLIC_TEST_MODE) {
            emailEditText.setText("publictester@test.example")
            passwordEditText.setText("<TEST_PASSWORD>")
            checkImageView.setImageResource(R.drawable.check_box_2)
            autoLoginChecked = true
        }
    }

    /**
     * Offers to re-send the verification mail. Confirm only closes the popup, while send closes it
     * and then calls requestEmailResend for the current email field.
     */
    private fun showEmailAuthPopup() {
        val popup = BounceEmailAuthPopup(activity)
        popup.setOnBounceEmailAuthPopupListener(object : BounceEmailAuthPopup.OnBounceEmailAuthPopupListener {
            override fun onConfirm() {
                popup.dismiss()
            }

            override fun onSendEmailAuth() {
                popup.dismiss()
                requestEmailResend()
            }
        })

        popup.show()
    }

    /**
     * Covers the deprecated Activity overload: it records the activity and, on devices below API
     * 23 only, binds the listener through onAttachToContext.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    /**
     * Binds the host as the listener, or throws when the context does not implement
     * OnLoginFragmentListener.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is OnLoginFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnLoginFragmentListener")
        }
    }

    /**
     * Relies on onAttach having set activity already, because the Volley queue and the
     * non-cancelable loading popup are both built from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestQueue = Volley.newRequestQueue(activity)
        loadingPopup = BounceLoadingPopup(activity, false)
    }

    /**
     * rootView is assigned before initViews because initViews looks up every widget from it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.bounce_fragment_login, container, false)
        initViews()
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Records the activity and the listener only when the context implements
     * OnLoginFragmentListener; any other context leaves both unassigned here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val canCast = context is OnLoginFragmentListener
        if (canCast) {
            activity = context as Activity
            if (canCast) {
                listener = context as OnLoginFragmentListener
            } else {
                throw RuntimeException(context.toString() + " must implement OnLoginFragmentListener")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle, since the screen takes no
         * parameters.
         */
        fun newInstance(): LoginFragment{
            val args = Bundle()
            val fragment = LoginFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
