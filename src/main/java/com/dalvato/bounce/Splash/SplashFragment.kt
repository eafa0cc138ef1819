/*
 * Runs the app's startup sequence on the splash screen and reports each outcome to the hosting
 * activity through OnSplashFragmentListener. If onCreateView finds a network connection,
 * setupLanguage applies a locale and the storage permissions are checked. The server version is
 * then compared with the installed one: a newer server version shows an update popup, and
 * otherwise moveToNextScreen waits three seconds and either logs in with stored credentials or
 * sends the user to the intro screen. A successful login copies the response into MAPP.LOGIN_DATA
 * and shared preferences, routes to the user info or main screen, and then fetches and uploads the
 * FCM token. The activity, listener and requestQueue fields are set in onAttach and onCreate, and
 * every later step uses them, so those callbacks must run first.
 */
package com.dalvato.bounce.Splash

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.LoginData
import com.dalvato.bounce.Dialog.BounceCustomPopup
import com.dalvato.bounce.Dialog.BounceEmailAuthPopup
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.NetworkUtil
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import java.io.File
import java.util.Locale

class SplashFragment : BounceFragment() {
    /**
     * Set in onAttach and used as the context for every popup, toast, preference access and
     * request queue, so it must be assigned before onCreate runs.
     */
    private lateinit var activity: Activity
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var container: View
    /**
     * The hosting activity, assigned only when the context implements the interface; every screen
     * change and every finish goes through it.
     */
    private lateinit var listener: OnSplashFragmentListener
    /**
     * Created in onCreate and shared by the version check, login, email resend and token update
     * requests.
     */
    private lateinit var requestQueue: RequestQueue
    /**
     * Matched in onRequestPermissionsResult to recognise the storage permission request.
     */
    private val permissionRequestCode = 3

    /**
     * Shown when login fails with the email error code. Confirming finishes through the listener,
     * and the resend button closes the popup and asks the server to send the authentication email
     * again.
     */
    private fun showEmailAuthPopup() {
        val popup = BounceEmailAuthPopup(activity)
        popup.setOnBounceEmailAuthPopupListener(object : BounceEmailAuthPopup.OnBounceEmailAuthPopupListener {
            override fun onConfirm() {
                popup.dismiss()
                listener.onFinish()
            }

            override fun onSendEmailAuth() {
                popup.dismiss()
                requestEmailResend()
            }
        })

        popup.show()
    }

    /**
     * Removes a previously downloaded Bounce.apk from the public Download folder, if it exists, at
     * the start of each version check.
     */
    private fun deleteDownloadedApk() {
        val downloadPath: String? =
            Environment.getExternalStorageDirectory().absolutePath + "/Download/Bounce.apk"
        val file = File(downloadPath)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * On API 23 and above, asks for both storage permissions when either is missing and leaves
     * onRequestPermissionsResult to continue. When both are already held, or on older versions, it
     * goes straight to checkVersion.
     */
    private fun requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            // 저장소 접근 성공 여부 확인해서 false 일떈 다시 요청함
            if (ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), permissionRequestCode)
            } else {
                checkVersion()
            }
        } else {
            checkVersion()
        }
    }

    private fun checkAppVersion(version: String) {
        val pi: PackageInfo? = try {
            val pm = activity.packageManager
            pm.getPackageInfo(activity.packageName, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val versionName = pi!!.versionName
        // The update popup appears only when the server version is after the installed
        // versionName, compared part by part as numbers (1.10 is after 1.9, 1.0.0 equals 1.0).
        // Otherwise the flow goes on to login.
        val serverParts = version.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val installedParts = versionName.split(".").map { it.trim().toIntOrNull() ?: 0 }
        // Pads the shorter list with zeros and takes the first non-zero comparison. For [2,1]
        // against [2,0,5], index 0 gives 0 and index 1 gives 1, so order is 1 and the update popup
        // opens.
        val order = (0 until maxOf(serverParts.size, installedParts.size))
            .map { serverParts.getOrElse(it) { 0 }.compareTo(installedParts.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
        if (order > 0) {
            // 업데이트 팝업
            BounceLog().e("jdoe, version = $version")
            showUpdatePopup()
        } else {
            // 로그인 화면 생성
            moveToNextScreen()
        }
    }

    /**
     * Each call reads ANDROID_ID again and overwrites MAPP.DEVICE_ANDROID_ID before returning it.
     */
    private fun getDeviceAndroidId(): String? {
        MAPP.DEVICE_ANDROID_ID =
            Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        return MAPP.DEVICE_ANDROID_ID
    }

    /**
     * Logs in with the email and password stored in shared preferences, together with the device
     * id, a TABLET or PHONE type chosen by isTablet, and the brand and model joined by a space.
     */
    private fun requestLogin() {
        BounceLog().d("jdoe, getAndroidID = ${getDeviceAndroidId()}")

        val requestManager = BounceManager().getInstance()
        requestManager?.getDoLogin(
            requestQueue,
            object : BounceManager.RequestListener<LoginData> {
                override fun onFail(errorCode: Int?) {
                    // Database and notice errors only show a toast. An unknown user or a wrong
                    // password also returns to the intro screen, the email code opens the
                    // authentication popup, and any other code is ignored.
                    when (errorCode) {
                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_CONNECT_DB -> {
                            Toast.makeText(activity, activity.resources.getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                        }

                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_NOTICE -> {
                            Toast.makeText(activity, activity.resources.getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                        }

                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_EMPTY_USER_INFO -> {
                            Toast.makeText(
                                activity, activity.resources.getString(R.string.text_error_empty_user), Toast.LENGTH_SHORT
                            ).show()
                            listener.onIntroScreen()
                        }

                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_INVALID_PASSWORD -> {
                            Toast.makeText(
                                activity, activity.resources.getString(R.string.text_error_checked_password_equal), Toast.LENGTH_SHORT
                            ).show()
                            listener.onIntroScreen()
                        }

                        ErrorRequest.DO_LOGIN_ERROR_REQUEST_EMAIL -> {
                            showEmailAuthPopup()
                        }
                        else -> {

                        }
                    }
                }

                // A failed request (no connection, timeout, HTTP error) shows its message and, like
                // the server-side failures, leaves the splash on screen.
                override fun onFail(errorMsg: String?) {
                    BounceLog().d("jdoe, errorMsg = $errorMsg")
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(resultData: LoginData) {
                    if (resultData == null) {
                        return
                    }
                    MAPP.LOGIN_DATA = resultData

                    // A language of US is rewritten to EN before it is saved, so the stored code
                    // is one that setupLanguage matches directly.
                    if (!getTextEmptyCheck(MAPP.LOGIN_DATA?.language)) {
                        if (MAPP.LOGIN_DATA?.language == "US") {
                            MAPP.LOGIN_DATA?.language = "EN"
                        }
                    }

                    // Persists the profile for later starts; setAutoLogin(true) makes
                    // moveToNextScreen attempt login on the next launch.
                    SharedPreferencesUtil().setUserNickName(activity, MAPP.LOGIN_DATA?.nickName)
                    SharedPreferencesUtil().setUserPhotoUrl(activity, MAPP.LOGIN_DATA?.profileImageUrl)
                    SharedPreferencesUtil().setSaveLanguage(activity, MAPP.LOGIN_DATA?.language)
                    SharedPreferencesUtil().setCountryCode(activity, MAPP.LOGIN_DATA?.nation)
                    SharedPreferencesUtil().setUserEmail(activity, MAPP.LOGIN_DATA?.email)
                    SharedPreferencesUtil().setAutoLogin(activity, true)

                    // An empty nickname sends the user to the user info screen; otherwise the user
                    // goes to the main screen.
                    if (TextUtils.isEmpty(MAPP.LOGIN_DATA?.nickName)) {
                        listener.onUserInfoScreen()
                    } else {
                        listener.onMainScreen()
                    }

                    // Started after navigation has been requested; the token result arrives
                    // asynchronously in fetchFcmToken's listener.
                    fetchFcmToken()
                }
            },
            SharedPreferencesUtil().getUserEmail(activity),
            SharedPreferencesUtil().getUserPassword(activity),
            getDeviceAndroidId(),
            if (isTablet(activity)) "TABLET" else "PHONE",
            Build.BRAND + " " + Build.MODEL
        )
    }

    /**
     * Sends the stored email address, which must be non-null, to the resend request; failures are
     * only logged.
     */
    private fun requestEmailResend() {
        val requestManager = BounceManager().getInstance()
        requestManager?.getEmailReSend(requestQueue, object : BounceManager.RequestListener<String> {
            override fun onFail(errorCode: Int?) {}

            override fun onFail(errorMsg: String?) {
                BounceLog().d("jdoe, errorMsg = $errorMsg")
            }

            override fun onSuccess(resultData: String) {
                // An empty reply shows no confirmation.
                if (TextUtils.isEmpty(resultData)) {
                    return
                }

                // The confirmation toast appears one second (1000 ms) after the reply.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        Toast.makeText(activity, activity.resources.getString(R.string.text_re_send_email), Toast.LENGTH_SHORT).show()
                    }
                }, 1000)
            }
        },
        SharedPreferencesUtil().getUserEmail(activity)!!
        )
    }

    // fcm token init
    private fun fetchFcmToken() {
        // Fetches the Firebase instance ID token asynchronously, and a failed task is dropped
        // without any message.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object :
            OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    return
                }

                BounceLog().d("jdoe, fcmToken = ${task.result!!.token}")
                // A non-empty token is kept in MAPP.FCM_TOKEN. It is uploaded only when an email
                // is stored and auto login is on, both of which the login success path has just
                // saved.
                if (!TextUtils.isEmpty(task.result!!.token)) {
                    MAPP.FCM_TOKEN = task.result!!.token
                    if (!TextUtils.isEmpty(SharedPreferencesUtil().getUserEmail(activity))) {
                        if (SharedPreferencesUtil().getAutoLogin(activity)!!) {
                            updateFcmToken()
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends the stored email, the device id and MAPP.FCM_TOKEN, with FcmTokenUpdateListener
     * handling the reply.
     */
    private fun updateFcmToken() {
        val requestManager = BounceManager().getInstance()
        requestManager?.getFcmTokenUpdate(
            requestQueue,
            FcmTokenUpdateListener(),
            SharedPreferencesUtil().getUserEmail(activity),
            getDeviceAndroidId(),
            MAPP.FCM_TOKEN
        )
    }

    /**
     * Deletes any downloaded APK and then asks the server for the current version. Only a
     * non-empty reply reaches checkAppVersion, and errors leave the flow stopped on the splash
     * screen.
     */
    private fun checkVersion() {
        deleteDownloadedApk()

        val requestManager = BounceManager().getInstance()

        requestManager?.getVersionCheck(requestQueue, object : BounceManager.RequestListener<String> {
            // A failed check shows why, as the login failures do, and leaves the splash on screen.
            override fun onFail(errorCode: Int?) {
                // Error codes other than these two show nothing.
                when (errorCode) {
                    ErrorRequest.VERSION_CHECK_ERROR_REQUEST_OS_EMPTY_DATA -> {
                        Toast.makeText(activity, activity.resources.getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                    }

                    ErrorRequest.VERSION_CHECK_ERROR_REQUEST_ERROR -> {
                        Toast.makeText(activity, activity.resources.getString(R.string.text_server_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFail(errorMsg: String?) {
                BounceLog().d("jdoe, errorMsg = $errorMsg")
                Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess(resultData: String) {
                if (TextUtils.isEmpty(resultData)) {
                    return
                }
                BounceLog().d("jdoe, getVersionCheck = $resultData")
                checkAppVersion(resultData)
            }
        })
    }

    /**
     * Waits 3000 ms on the splash screen before deciding where to go.
     */
    private fun moveToNextScreen() {
        android.os.Handler().postDelayed(object : Runnable {
            override fun run() {
                // In public test mode, the fixed test account's email, encoded password and
                // nickname overwrite the stored values, and login is attempted regardless of the
                // auto login flag.
                if (MAPP.IS_PUBLIC_TEST_MODE) {
                    SharedPreferencesUtil().setUserEmail(activity, "publictester@mail.example")
                    SharedPreferencesUtil().setUserPassword(activity, Util().passwordEncoding("TEST_ACCOUNT_PASSWORD"))
                    SharedPreferencesUtil().setUserNickName(activity, "한류테스터")
                    requestLogin()
                    return
                }

                val userEmail = SharedPreferencesUtil().getUserEmail(activity)
                val userPassword = SharedPreferencesUtil().getUserPassword(activity)
                val nickname = SharedPreferencesUtil().getUserNickName(activity)
                // Login is tried only when auto login is on and both email and password are
                // stored; every other case goes to the intro screen. The nickname read above plays
                // no part in this decision.
                val autoLogin = SharedPreferencesUtil().getAutoLogin(activity)!!

                if (autoLogin) {
                    if (!TextUtils.isEmpty(userEmail) && !TextUtils.isEmpty(userPassword)) {
                        requestLogin()
                    } else {
                        listener.onIntroScreen()
                    }
                } else {
                    listener.onIntroScreen()
                }
            }
        }, 3000)
    }

    /**
     * Maps a saved code of KO, EN or ES, in any case, to Korean, English or Spanish (Spain), and
     * any other saved code to English. With nothing saved, the device locale is used as is, and
     * its language is saved only when it is one of those three.
     */
    private fun setupLanguage() {
        val locale = if (!getTextEmptyCheck(SharedPreferencesUtil().getSaveLanguage(activity))) {
            if (SharedPreferencesUtil().getSaveLanguage(activity).equals("KO", true)) {
                Locale.KOREA
            } else if (SharedPreferencesUtil().getSaveLanguage(activity).equals("EN", true)) {
                Locale.ENGLISH
            } else if (SharedPreferencesUtil().getSaveLanguage(activity).equals("ES", true)) {
                Locale("es", "ES")
            } else {
                Locale.ENGLISH
            }
        } else {
            val deviceLocale = activity.resources.configuration.locale
            val language = deviceLocale.language
            if (language.equals("KO", true)) {
                SharedPreferencesUtil().setSaveLanguage(activity,"KO")
            } else if (language.equals("EN", true)) {
                SharedPreferencesUtil().setSaveLanguage(activity,"EN")
            } else if (language.equals("ES", true)) {
                SharedPreferencesUtil().setSaveLanguage(activity,"ES")
            }
            deviceLocale
        }

        // The locale is reported and applied before the permission and version steps begin.
        listener.onSetLanguage(locale)
        setLanguage(activity, locale)

        requestStoragePermissions()
    }

    /**
     * Cancelling finishes through the listener. Confirming opens the app's store page through a
     * market URI, falls back to the web store page when no activity handles that URI, and does not
     * call the listener.
     */
    private fun showUpdatePopup() {
        val title = activity.resources.getString(R.string.tex_update)
        var message = activity.resources.getString(R.string.text_message_update)

        val popup = BounceCustomPopup(activity, BounceCustomPopup.TYPE_NORMAL, title, message, R.drawable.icon_talk_2)
        popup.setOnBounceCustomPopupListener(object : BounceCustomPopup.OnBounceCustomPopupListener {
            override fun onCancel() {
                // 취소
                listener.onFinish()
                popup.dismiss()
            }

            override fun onConfirm() {
                val packageName = activity.packageName
                if (!TextUtils.isEmpty(packageName)) {
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                            )
                        )
                    }
                }
                popup.dismiss()
            }

            override fun onSendEmailAuth() {

            }
        })
        popup.show()
    }

    /**
     * Stores the activity and, below API 23, resolves the listener through onAttachToContext,
     * which throws if the activity does not implement OnSplashFragmentListener.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity)
        }
    }

    /**
     * Assigns both activity and listener only when the context implements
     * OnSplashFragmentListener; otherwise nothing is assigned here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnSplashFragmentListener) {
            activity = context as Activity
            listener = context
        }
    }

    /**
     * Called when the fragment attaches to the context.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is OnSplashFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnSplashFragmentListener")
        }
    }

    /**
     * Builds the request queue from the activity stored in onAttach, then logs a screen view event
     * named after this class.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestQueue = Volley.newRequestQueue(activity)

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(activity)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, this::class.java.name)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this::class.java.name)
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * Without a network connection, shows a popup that the back button cannot dismiss, and both of
     * its buttons finish through the listener. With a connection, the startup sequence begins with
     * setupLanguage.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        this.container = inflater.inflate(R.layout.bounce_fragment_splash, container, false)

        // 네트워크 연결 여부 확인
        if (!NetworkUtil.isNetworkConnected(activity)) {
            // 네트워크 연결 없는 경우

            val title = activity.resources.getString(R.string.text_error_network_disconnect)
            val message = activity.resources.getString(R.string.text_error_message_network_disconnect)

            val popup = BounceCustomPopup(activity, BounceCustomPopup.TYPE_NO_CANCEL, title, message, 0)
            popup.setCancelable(false)
            popup.setOnBounceCustomPopupListener(object : BounceCustomPopup.OnBounceCustomPopupListener {
                override fun onCancel() {
                    popup.dismiss()
                    listener.onFinish()
                }

                override fun onConfirm() {
                    popup.dismiss()
                    listener.onFinish()
                }

                override fun onSendEmailAuth() {

                }

            })
            popup.show()
        } else {
            setupLanguage()
        }

        return this.container
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Moves on to the version check only when both storage permissions were granted; a denial
        // or fewer than two results finishes through the listener.
        if (requestCode == permissionRequestCode) {
            // An interrupted request delivers empty results
            if (grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                checkVersion()
            } else {
                listener.onFinish()
            }
        }
    }

    /**
     * Implemented by the hosting activity, which the fragment calls for locale changes, navigation
     * and finishing.
     */
    interface OnSplashFragmentListener {
        fun onSetLanguage(locale: Locale?)
        fun onIntroScreen()
        fun onLoginScreen()
        fun onMainScreen()
        fun onUserInfoScreen()
        fun onFinish()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment SplashFragment.
         */
        fun newInstance(): SplashFragment {
            // Sets an empty arguments bundle; this class reads nothing from it.
            val fragment = SplashFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
