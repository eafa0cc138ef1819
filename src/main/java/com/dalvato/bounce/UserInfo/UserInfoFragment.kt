/*
 * Collects a user's profile setup (a gallery photo, a country from the picker, a language from a
 * popup and a nickname), uploads it, then logs in and hands control back to the host activity. The
 * confirm button runs validateAndUpload, then uploadUserInfo; on a successful upload requestLogin
 * runs, and on a successful login the host's onMainScreen is called and fetchFcmToken may push the
 * push-message token to the server. The chosen country is held in mSelectCountryCode, the picked
 * image in mImageUri and mProfileImageBitmap, and the language code in shared preferences;
 * uploadUserInfo reads all three. mActivity must be set in onAttach before onCreate and
 * onCreateView, because both read it.
 */
package com.dalvato.bounce.UserInfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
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
import com.dalvato.bounce.Base.BounceActivity.Companion.INTENT_SELECT_IMAGE_REQUEST_CODE
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.LanguageData
import com.dalvato.bounce.Data.LoginData
import com.dalvato.bounce.Dialog.BounceLoadingPopup
import com.dalvato.bounce.Dialog.BounceSelectLanguageCustomPopup
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.hbb20.CountryCodePicker

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [UserInfoFragment.OnUserInfoFragmentListener] interface
 * to handle interaction events.
 * Use the [UserInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UserInfoFragment : BounceFragment() {

    /**
     * Set in onAttach and read by onCreate, init and every request callback, so attachment must
     * happen before any of them runs.
     */
    private lateinit var mActivity: Activity
    private lateinit var mContainer: View

    private lateinit var mProfileImageView: SimpleDraweeView
    private lateinit var mProfileEditImageView: ImageView

    private lateinit var mCountryView: View
    private lateinit var mCountryCodePicker: CountryCodePicker
    private lateinit var mSelectCountryTextView: TextView

    private lateinit var mLanguageView: View
    private lateinit var mLanguageTextView: TextView

    private lateinit var mNickNameEditText: EditText

    private lateinit var mConfirmTextView: TextView

    /**
     * Last non-null image Uri returned by the gallery pick. A later cancelled or empty result does
     * not clear it, so uploadUserInfo still names this file.
     */
    private var mImageUri: Uri? = null
    /**
     * Decoded and rotated copy of mImageUri, sent with the upload. It stays null until an image
     * has been picked and decoded.
     */
    private var mProfileImageBitmap: Bitmap? = null

    private lateinit var mRequestQueue: RequestQueue

    private lateinit var mBounceLoadingPopup: BounceLoadingPopup

    /**
     * Country name code from the picker, first the picker's default and then each selection.
     * uploadUserInfo sends it as the country.
     */
    private lateinit var mSelectCountryCode: String

    /**
     * Host activity callback, assigned in onAttach only when the host implements
     * OnUserInfoFragmentListener.
     */
    private lateinit var mListener: OnUserInfoFragmentListener

    /** Listener interface for pass event to activity **/
    interface OnUserInfoFragmentListener {
        /**
         * Called once login succeeds after the profile upload.
         */
        fun onMainScreen()
        fun onFinish()
    }

    companion object {

        /**
         * Creates the fragment with an empty argument Bundle; no arguments are read anywhere in
         * this class.
         */
        fun newInstance(): UserInfoFragment {
            val fragment = UserInfoFragment()
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }

    }

    /**
     * Runs after onAttach, so mActivity is set. Fresco is initialized before onCreateView inflates
     * the layout holding the SimpleDraweeView. The single Volley queue made here carries the
     * upload, login and token-update requests.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fresco.initialize(mActivity)
        mRequestQueue = Volley.newRequestQueue(mActivity)
        mBounceLoadingPopup = BounceLoadingPopup(mActivity, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContainer = inflater.inflate(R.layout.bounce_fragment_user_info, container, false)

        init()

        return mContainer
    }

    /**
     * Older onAttach overload. Below API 23 the listener check runs here through
     * onAttachToContext, which throws when the host lacks the interface.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        mActivity = activity

        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity)
        }
    }

    /**
     * Newer overload; it sets mActivity and mListener only when the context implements
     * OnUserInfoFragmentListener, and it does not throw otherwise.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnUserInfoFragmentListener) {
            mActivity = context as Activity
            mListener = context
        }
    }

    /**
     * Fails fast with a RuntimeException naming the context when the host does not implement the
     * listener.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is OnUserInfoFragmentListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnUserInfoFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Looks up every view inside mContainer and wires its listeners, so it must run after the
     * layout is inflated in onCreateView.
     */
    private fun init() {

        mProfileImageView = mContainer.findViewById(R.id.bounce_fragment_user_info_profile_image_view)

        mProfileEditImageView = mContainer.findViewById(R.id.bounce_fragment_user_info_profile_edit_image_view)
        mProfileEditImageView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                // Opens the system image picker; the chosen image comes back to onActivityResult
                // under the same request code.
                val intent: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(intent, INTENT_SELECT_IMAGE_REQUEST_CODE)

            }
        })

        mCountryView = mContainer.findViewById(R.id.bounce_fragment_user_info_select_country_view)
        mCountryCodePicker = mContainer.findViewById(R.id.bounce_fragment_user_info_select_country_picker)
        mCountryCodePicker.setBackgroundResource(R.drawable.bg_dialog_radius)
        // Each country selection overwrites mSelectCountryCode, so the last pick before confirm is
        // the one uploaded.
        mCountryCodePicker.setOnCountryChangeListener(object: CountryCodePicker.OnCountryChangeListener {
            override fun onCountrySelected() {
                BounceLog().d("wooks, country Code = " + mCountryCodePicker.getSelectedCountryNameCode())
                BounceLog().d("wooks, country Name = " + getCountryName(mCountryCodePicker.getSelectedCountryNameCode()))
                BounceLog().d("wooks, country imageViewFlag = " + mCountryCodePicker.getImageViewFlag())
                BounceLog().d("wooks, country imageViewFlag selectedCountryCodeAsInt = " + mCountryCodePicker.getSelectedCountryCodeAsInt())
                BounceLog().d("wooks, country imageViewFlag selectedCountryEnglishName = " + mCountryCodePicker.getSelectedCountryEnglishName())

                mSelectCountryCode = mCountryCodePicker.getSelectedCountryNameCode()
            }
        })

        BounceLog().d("wooks, ========================== country imageViewFlag defaultCountryName = " + mCountryCodePicker.getSelectedCountryNameCode())

        /**
         * Pre-define value from the picker's default country.
         * User can select country in after.
         */
        mSelectCountryCode = mCountryCodePicker.getSelectedCountryNameCode()
        mSelectCountryTextView = mContainer.findViewById(R.id.bounce_fragment_user_info_select_country_text_view)

        mLanguageView = mContainer.findViewById(R.id.bounce_fragment_user_info_language_view)
        // Opens the language popup. Confirming saves the chosen code to preferences and updates
        // the label, and uploadUserInfo later reads that saved code.
        mLanguageView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                val popup = BounceSelectLanguageCustomPopup(mActivity)
                popup.setOnBounceSelectLanguageCustomPopupListener(object: BounceSelectLanguageCustomPopup.OnBounceSelectLanguageCustomPopupListener {
                    override fun onCancel() {
                        popup.dismiss()
                    }

                    // Compares the chosen display name, ignoring case, with the Korean, English
                    // and Spanish resource strings and saves KO, EN or ES. A name matching none
                    // saves nothing and leaves the label as it was. The popup is dismissed in
                    // every case, even after an exception.
                    override fun onConfirm(data: LanguageData) {
                        try {
                            if (data.language.equals(mActivity.resources.getString(R.string.text_korean), true)) {
                                SharedPreferencesUtil().setSaveLanguage(mActivity, "KO")

                                mLanguageTextView.setText(mActivity.resources.getString(R.string.text_korean))
                            } else if (data.language.equals(mActivity.resources.getString(R.string.text_english), true)) {
                                SharedPreferencesUtil().setSaveLanguage(mActivity, "EN")

                                mLanguageTextView.setText(mActivity.resources.getString(R.string.text_english))
                            } else if (data.language.equals(mActivity.resources.getString(R.string.text_spanish), true)) {
                                SharedPreferencesUtil().setSaveLanguage(mActivity, "ES")

                                mLanguageTextView.setText(mActivity.resources.getString(R.string.text_spanish))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        popup.dismiss()
                    }
                })
                popup.show()

            }
        })

        // The popup listener above refers to this view too, but it only runs on a click, after
        // this assignment.
        mLanguageTextView = mContainer.findViewById(R.id.bounce_fragment_user_info_select_language_text_view)
        BounceLog().e("wooks, SharedPreferencesUtil().getSaveLanguage(mActivity) = " + SharedPreferencesUtil().getSaveLanguage(mActivity))
        // With no saved language the device locale picks one; otherwise the saved code picks the
        // label. For example, a saved "en" matches "EN" ignoring case and shows the English label.
        if (TextUtils.isEmpty(SharedPreferencesUtil().getSaveLanguage(mActivity))) {

            setDefaultLanguage()

        } else {

            if (SharedPreferencesUtil().getSaveLanguage(mActivity).equals("KO", true)) {
                mLanguageTextView.setText(mActivity.resources.getString(R.string.text_korean))
            } else if (SharedPreferencesUtil().getSaveLanguage(mActivity).equals("EN", true)) {
                mLanguageTextView.setText(mActivity.resources.getString(R.string.text_english))
            } else if (SharedPreferencesUtil().getSaveLanguage(mActivity).equals("ES", true)) {
                mLanguageTextView.setText(mActivity.resources.getString(R.string.text_spanish))
            }

        }

        mNickNameEditText = mContainer.findViewById(R.id.bounce_fragment_user_info_nick_name_edit_text)
        // Input passes blankSpaceFilter and is cut at 8 characters; typed or pasted text beyond
        // 8 is dropped.
        mNickNameEditText.filters = arrayOf(Util().blankSpaceFilter, InputFilter.LengthFilter(8))
        // Watcher with empty callbacks; the nickname is read only when confirm is pressed.
        mNickNameEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        mConfirmTextView = mContainer.findViewById(R.id.bounce_fragment_user_info_confirm_text_view)
        // Confirm is the only trigger for validation, upload and the login that follows.
        mConfirmTextView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                validateAndUpload()

            }
        })

    }

    /**
     * Maps the device locale's language to a saved code, then sets the label from the saved value.
     * Locale "ko" saves KO and shows Korean. A locale such as "fr" saves nothing, so the
     * preference stays empty and the next init tries the locale again.
     */
    private fun setDefaultLanguage() {
        if (mActivity.resources.configuration.locale.language.equals("KO", true)) {
            SharedPreferencesUtil().setSaveLanguage(mActivity, "KO")
        } else if (mActivity.resources.configuration.locale.language.equals("EN", true)) {
            SharedPreferencesUtil().setSaveLanguage(mActivity, "EN")
        } else if (mActivity.resources.configuration.locale.language.equals("ES", true)) {
            SharedPreferencesUtil().setSaveLanguage(mActivity, "ES")
        }

        if (SharedPreferencesUtil().getSaveLanguage(mActivity).equals("KO", true)) {
            mLanguageTextView.setText(mActivity.resources.getString(R.string.text_korean))
        } else if (SharedPreferencesUtil().getSaveLanguage(mActivity).equals("EN", true)) {
            mLanguageTextView.setText(mActivity.resources.getString(R.string.text_english))
        } else if (SharedPreferencesUtil().getSaveLanguage(mActivity).equals("ES", true)) {
            mLanguageTextView.setText(mActivity.resources.getString(R.string.text_spanish))
        }
    }

    /**
     * Only a successful result for the image-pick request code is handled; a cancelled pick leaves
     * the current image and bitmap unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == INTENT_SELECT_IMAGE_REQUEST_CODE) {
            loadProfileImage(data?.data)
        }
    }

    /**
     * An empty nickname stops here with a toast, and no request is sent. Otherwise a
     * non-cancelable loading popup blocks the screen until one of the upload callbacks dismisses
     * it.
     */
    private fun validateAndUpload() {
        if (TextUtils.isEmpty(mNickNameEditText.text.toString())) {
            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_error_input_nick_name), Toast.LENGTH_SHORT).show()

            return
        }

        mBounceLoadingPopup.setCancelable(false)
        mBounceLoadingPopup.show()

        uploadUserInfo()
    }

    /**
     * Shows the Uri in the profile view first, then decodes the full image through the content
     * resolver and rotates it from the file's orientation metadata, so the upload matches what the
     * user sees upright.
     */
    private fun loadProfileImage(currentImageUri: Uri?) {
        BounceLog().d("wooks, imageUri = " + currentImageUri)

        mProfileImageView.setImageURI(currentImageUri)

        // A null Uri keeps the previously picked image as the one to decode and upload. With none
        // picked yet there is nothing to decode.
        if (currentImageUri != null) {
            mImageUri = currentImageUri
        }
        if (mImageUri == null) {
            return
        }

        /** Set profile bitmap for sending server **/
        mProfileImageBitmap = MediaStore.Images.Media.getBitmap(mActivity.contentResolver, mImageUri)
        // Resolves the Uri to a file path and logs that file's orientation. The same lookup is
        // repeated below to pick the rotation.
        BounceLog().d("wooks, Image  = " + Util().getOrientationOfImage(Util().getFilePath(mActivity, mImageUri!!)))
        if (mProfileImageBitmap != null) {
            // An orientation of 90, 180 or 270 rotates the bitmap by those degrees; any other value
            // leaves it as decoded.
            mProfileImageBitmap = Util().getRotatedBitmap(mProfileImageBitmap, Util().getOrientationOfImage(Util().getFilePath(mActivity, mImageUri!!)))
        }

    }

    /**
     * Reads the device's Settings.Secure ANDROID_ID. The token update sends this value, while
     * login sends MAPP.DEVICE_ANDROID_ID instead.
     */
    private fun getAndroidId(): String {
        BounceLog().d("wooks, Android ID = " + Settings.Secure.getString(mActivity.contentResolver, Settings.Secure.ANDROID_ID))
        val deviceId = Settings.Secure.getString(mActivity.contentResolver, Settings.Secure.ANDROID_ID)

        return deviceId
    }

    /**
     * get Request Login
     */
    private fun requestLogin() {
        // When no manager instance is returned, no login request is sent and the loading flow
        // simply ends.
        val bounceManager = BounceManager().getInstance()

        if (bounceManager != null) {
            val requestListener = object: BounceManager.RequestListener<LoginData> {
                override fun onSuccess(resultData: LoginData) {
                    if (resultData == null) {
                        return
                    }

                    // Stores the login result in the shared MAPP.LOGIN_DATA. A server language of
                    // US is rewritten to EN, the reverse of the EN-to-US mapping in
                    // uploadUserInfo, so preferences hold the code that init and the popup compare
                    // against.
                    MAPP.LOGIN_DATA = resultData

                    if (!getTextEmptyCheck(MAPP.LOGIN_DATA.language)) {
                        if (MAPP.LOGIN_DATA.language.equals("US")) {
                            MAPP.LOGIN_DATA.language = "EN"
                        }
                    }

                    // Persists nickname, photo URL, language, nation and email so they are
                    // available in later sessions without this screen.
                    SharedPreferencesUtil().setUserNickName(mActivity, MAPP.LOGIN_DATA.nickName)
                    SharedPreferencesUtil().setUserPhotoUrl(mActivity, MAPP.LOGIN_DATA.profileImageUrl)
                    SharedPreferencesUtil().setSaveLanguage(mActivity, MAPP.LOGIN_DATA.language)
                    SharedPreferencesUtil().setCountryCode(mActivity, MAPP.LOGIN_DATA.nation)
                    SharedPreferencesUtil().setUserEmail(mActivity, MAPP.LOGIN_DATA.email)

                    /** Success Login then start main screen **/
                    mListener.onMainScreen()

                    // Token fetch starts after the host has been told to move to the main screen;
                    // its completion runs asynchronously.
                    fetchFcmToken()

                }

                // Only the four listed codes show a toast; any other code, or null, fails without
                // a message.
                override fun onFail(errorCode: Int?) {
                    when (errorCode) {
                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_CONNECT_DB -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                        }
                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_NOTICE -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                        }
                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_INVALID_PASSWORD -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_error_checked_password_equal), Toast.LENGTH_SHORT).show()
                        }
                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_EMPTY_USER_INFO -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_error_empty_user), Toast.LENGTH_SHORT).show()
                        }

                    }
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("wooks, errorMsg = " + errorMsg)
                    // The message is forced non-null before it is shown.
                    showToast(mActivity, errorMsg!!)
                }
            }

            // Credentials come from shared preferences, not from this screen. deviceType is TABLET
            // or PHONE from isTablet, and deviceModel joins brand and model with a space, e.g.
            // "acme" and "X1" give "acme X1".
            var userId: String? = SharedPreferencesUtil().getUserEmail(mActivity)
            var userPassword: String? = SharedPreferencesUtil().getUserPassword(mActivity)
            var androidId: String = MAPP.DEVICE_ANDROID_ID
            var deviceType: String = if (isTablet(mActivity)) "TABLET" else "PHONE"
            var deviceModel: String = Build.BRAND + " " + Build.MODEL

            bounceManager.getDoLogin(mRequestQueue, requestListener, userId, userPassword, androidId, deviceType, deviceModel)

        }
    }

    /**
     * get Request to FCM TOKEN
     */
    private fun fetchFcmToken() {
        // Asynchronous: a failed task returns silently. A non-empty token is stored in
        // MAPP.FCM_TOKEN and is sent to the server only when a user email is saved and the
        // auto-login flag is true.
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId.addOnCompleteListener(object: OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    return

                } else {
                    BounceLog().d("wooks, fcmToken = " + task.result!!.token)

                    /** for Server FCM Token Update **/
                    if (!TextUtils.isEmpty(task.result!!.token)) {
                        MAPP.FCM_TOKEN = task.result!!.token

                        if (!TextUtils.isEmpty(SharedPreferencesUtil().getUserEmail(mActivity)) && SharedPreferencesUtil().getAutoLogin(mActivity)!!) {
                            getFcmTokenUpdate()
                        }
                    }

                }
            }
        })
    }

    /**
     * Native FCM Token 환경을
     * server DB 에 적용
     */
    private fun getFcmTokenUpdate() {
        /*****************************
         * firebase token 업데이트
         */
        val bounceManager = BounceManager().getInstance()

        // Fire-and-forget update; success and error-code results are ignored, and only a string
        // error is logged.
        if (bounceManager != null) {
            val requestListener = object: BounceManager.RequestListener<String> {
                override fun onSuccess(resultData: String) {
                }

                override fun onFail(errorCode: Int?) {

                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("wooks, errorMsg = " + errorMsg)
                }
            }

            // Sends the saved email, the device ANDROID_ID and the token stored by fetchFcmToken.
            bounceManager.getFcmTokenUpdate(mRequestQueue, requestListener, SharedPreferencesUtil().getUserEmail(mActivity), getAndroidId(), MAPP.FCM_TOKEN)

        }

    }

    /**
     * For a content Uri, reads the DISPLAY_NAME column of the first row. For any other scheme, or
     * when no row or name comes back, it takes the text after the last slash of the Uri path.
     * Either result is URL-decoded.
     */
    private fun getFileName(currentImageUri: Uri): String? {
        var result: String? = null
        if (currentImageUri.scheme.equals("content")) {
            val cursor = mActivity.contentResolver.query(currentImageUri, null, null, null, null)
            cursor.use {
                if (it != null && it.moveToFirst()) {
                    result = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                } else {
                    result = null
                }
            }
        }

        // Example: path "/pics/a%20b.jpg" is cut to "a%20b.jpg" and decoded to "a b.jpg". A path
        // with no slash is used whole.
        if (result == null) {
            result = currentImageUri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)

            }
        }

        BounceLog().d("wooks, Select File Name = " + Uri.decode(result))

        return Uri.decode(result)
    }

    /**
     * All upload to server and also including country code, language code
     */
    private fun uploadUserInfo() {
        // Country comes from the picker and language from preferences. The name and bitmap stay
        // empty and null when no image has been picked.
        val country = mSelectCountryCode
        var language =  SharedPreferencesUtil().getSaveLanguage(mActivity)

        var imageFileName = ""
        if (mImageUri != null) {
            imageFileName = getFileName(mImageUri!!).toString()
        }

        // Saved EN is sent as US, ignoring case; KO and ES are sent as saved.
        if (language.equals("EN", true)) {
            language = "US"
        }

        val bounceManager = BounceManager().getInstance()

        if (bounceManager != null) {
            val requestListener = object: BounceManager.RequestListener<String> {
                // The loading popup is dismissed before login starts, so the login request runs
                // without it.
                override fun onSuccess(resultData: String) {
                    mBounceLoadingPopup.dismiss()

                    if (resultData == null) {
                        return
                    }

                    /** Upload successfully end => server request login **/
                    requestLogin()

                }

                // Every error code dismisses the popup. The country and language code errors, and
                // any unlisted code, show no message.
                override fun onFail(errorCode: Int?) {
                    mBounceLoadingPopup.dismiss()

                    when (errorCode) {
                        ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_DUPLICATE_NICKNAME -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_error_nick_name_duplicated), Toast.LENGTH_SHORT).show()
                        }
                        ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_EMPTY_EMAIL -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_error_empty_email), Toast.LENGTH_SHORT).show()
                        }
                        ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_EMPTY_NICK_NAME -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_error_input_nick_name), Toast.LENGTH_SHORT).show()
                        }
                        ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_COUNTRY_CODE_INCORRECT -> {

                        }
                        ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_LANGUAGE_CODE_INCORRECT -> {

                        }
                        ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_SERVER_ERROR -> {
                            Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // A string failure only logs and dismisses the popup, with nothing shown to the
                // user.
                override fun onFail(errorMsg: String?) {
                    BounceLog().d("wooks, errorMsg = " + errorMsg)

                    mBounceLoadingPopup.dismiss()
                }
            }

            // webToken and email come from MAPP.LOGIN_DATA as it stands when confirm is pressed;
            // the nickname comes from the edit field, already limited to 8 characters by its
            // filters.
            var webToken: String? = MAPP.LOGIN_DATA.webToken
            var email: String? = MAPP.LOGIN_DATA.email
            var nickName: String? = mNickNameEditText.text.toString()

            bounceManager.getUserInfoUpload(mRequestQueue, requestListener, webToken, email, country, language, nickName!!, imageFileName, mProfileImageBitmap)

        }

    }

}
