/*
 * Builds the settings screen and turns taps on it into account changes. Stored preferences and the
 * shared LOGIN_DATA fill the widgets. Changes go to BounceManager on a Volley queue. On success
 * the fragment writes the new value back to preferences and LOGIN_DATA, then tells the host
 * through OnSettingFragmentListener. Setup order matters: onAttach sets activity and listener,
 * onCreate builds the queue from activity, and onCreateView inflates and wires the views. Under
 * IS_PUBLIC_TEST_MODE, profile, country and language changes are replaced by a toast.
 */
package com.dalvato.bounce.Setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.LanguageData
import com.dalvato.bounce.Dialog.BounceCustomPopup
import com.dalvato.bounce.Dialog.BounceSelectLanguageCustomPopup
import com.dalvato.bounce.Main.MainActivity
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP.Companion.IS_PUBLIC_TEST_MODE
import com.dalvato.bounce.Util.MAPP.Companion.IS_SKELETON_VISIBLE_MODE
import com.dalvato.bounce.Util.MAPP.Companion.LOGIN_DATA
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.github.angads25.toggle.interfaces.OnToggledListener
import com.github.angads25.toggle.model.ToggleableView
import com.github.angads25.toggle.widget.LabeledSwitch
import com.hbb20.CountryCodePicker

import java.util.Locale

/**
 * Every lateinit view field is assigned in bindViews, so reading one before onCreateView throws
 * UninitializedPropertyAccessException.
 */
class SettingFragment : BounceFragment()
{
    /**
     * The host activity must implement these callbacks. The fragment only reports what happened,
     * and the host decides navigation, web views and what follows logout or withdrawal.
     */
    interface OnSettingFragmentListener
    {
        fun onFinish()
        fun onLogout()
        fun onWithdrawal()
        fun onChangeNickNameScreen()
        fun onChangePasswordScreen()
        fun onSetLanguage(locale: Locale?)
        // isTerms is true for the terms and policy entries and false for contact and FAQ.
        fun onWebView(title: String, url: String, isTerms: Boolean)
    }

    /**
     * Set by both onAttach overloads. It serves as the Context for preferences, resources, Volley,
     * popups and the restart intent.
     */
    private lateinit var activity: Activity
    /**
     * Assigned during attach. A callback that fires before attach would throw because the property
     * is still uninitialized.
     */
    private lateinit var listener: OnSettingFragmentListener
    private lateinit var container: View
    // Header Layout
    private lateinit var backImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var idTextView: TextView
    // Content Layout
    private lateinit var nickNameView: View
    private lateinit var nickNameTextView: TextView
    private lateinit var changePasswordView: View
    private lateinit var countryCodePicker: CountryCodePicker
    private lateinit var languageView: View
    private lateinit var languageTextView: TextView
    private lateinit var notificationSwitch: LabeledSwitch
    private lateinit var versionTextView: TextView
    private lateinit var contactView: View
    private lateinit var faqView: View
    private lateinit var termsView: View
    private lateinit var termsMarkImageView: ImageView
    private lateinit var policyView: View
    private lateinit var policyMarkImageView: ImageView
    // Footer
    private lateinit var logoutView: View
    private lateinit var withdrawalView: View
    /**
     * Counts taps on the title and stops at 15. Reaching 15 opens the second counter.
     */
    private var hiddenKeyCount = 0
    /**
     * Gates hiddenKey2Count. Taps on the id line count only after this becomes true.
     */
    private var hiddenKeyUnlocked = false
    /**
     * Counts taps on the id line once hiddenKeyUnlocked is set, and sets IS_SKELETON_VISIBLE_MODE
     * at 15. These counters live in the fragment instance and restart at 0 for a new instance, but
     * the global flag keeps its value.
     */
    private var hiddenKey2Count = 0
    // VolleyRequest
    private lateinit var requestQueue: RequestQueue

    /**
     * This older overload stores the activity. On API levels below 23 it also runs the listener
     * check through onAttachToContext, which throws if the activity does not implement
     * OnSettingFragmentListener.
     */
    override fun onAttach(activity: Activity)
    {
        super.onAttach(activity)

        this.activity = activity

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            onAttachToContext(this.activity)
        }
    }

    /**
     * Assigns listener when the context implements the interface. Otherwise it throws a
     * RuntimeException whose message names the context.
     */
    protected fun onAttachToContext(context: Context)
    {
        if (context is OnSettingFragmentListener)
        {
            listener = context
        }
        else
        {
            throw RuntimeException(context.toString() + " must implement OnSettingFragmentListener")
        }
    }

    companion object
    {
        // Takes no parameters and sets an empty Bundle as arguments. Everything the screen shows
        // comes from preferences and LOGIN_DATA instead.
        fun newInstance(): SettingFragment
        {
            val args = Bundle()

            val fragment = SettingFragment()

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * The request queue is built from activity, so attach must already have run. The queue is
     * stopped in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Volley Create
        requestQueue = Volley.newRequestQueue(activity)
    }

    /**
     * Inflates without attaching to the parent. The parameter named container shadows the field,
     * which is why the field is written as this.container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        this.container = inflater.inflate(R.layout.bounce_fragment_setting, container, false)

        bindViews()

        return this.container
    }

    /**
     * Looks up each view, fills in starting values from preferences or LOGIN_DATA, and attaches
     * the handlers. It runs on every onCreateView, so a recreated view gets fresh handlers.
     */
    private fun bindViews()
    {
        /**
         * Header 섹션
         */
        titleTextView = this.container.findViewById(R.id.bounce_fragment_setting_title_text_view)
        titleTextView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // Once the count has reached 15, further taps return early, so it neither grows
                // nor logs again.
                if (hiddenKeyCount >= 15)
                {
                    return
                }

                hiddenKeyCount++

                BounceLog().d("devuser, mHiddenKey = " + hiddenKeyCount)

                // Only the tap that makes the count exactly 15 unlocks. For example, after 14 taps
                // the next one sets hiddenKeyUnlocked, and tap 16 is ignored above.
                if (hiddenKeyCount == 15)
                {
                    hiddenKeyUnlocked = true
                }
            }
        })

        backImageView = this.container.findViewById(R.id.bounce_fragment_setting_back_image_view)
        backImageView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                listener.onFinish()
            }
        })

        idTextView = this.container.findViewById(R.id.bounce_fragment_setting_id_text_view)
        // Shows the logged-in email from LOGIN_DATA. The same view also serves as the second
        // hidden tap target.
        idTextView.text = LOGIN_DATA.email
        idTextView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                if (hiddenKey2Count >= 15)
                {
                    return
                }

                // Taps before the unlock are not counted. Three taps here followed by 15 title
                // taps leave hiddenKey2Count at 0.
                if (hiddenKeyUnlocked)
                {
                    hiddenKey2Count++

                    BounceLog().d("devuser, mHiddenKey2 = " + hiddenKey2Count)

                    if (hiddenKey2Count == 15)
                    {
                        // Sets the global flag. Nothing in this class resets it.
                        IS_SKELETON_VISIBLE_MODE = true
                    }
                }
            }
        })

        /**
         * Content 섹션
         */
        nickNameView = this.container.findViewById(R.id.bounce_fragment_setting_nick_name_view)
        nickNameView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // In public test mode the tap shows a toast and never navigates. The password,
                // country and language handlers below use the same guard.
                if (IS_PUBLIC_TEST_MODE)
                {
                    showToast(activity, activity.resources.getString(R.string.text_message_test_2))
                }
                else
                {
                    listener.onChangeNickNameScreen()
                }
            }
        })
        nickNameTextView = this.container.findViewById(R.id.bounce_fragment_setting_nick_name_text_view)
        // This is the stored nickname. onResume replaces it with LOGIN_DATA.nickName, so this
        // value is visible only until the fragment resumes.
        nickNameTextView.text = SharedPreferencesUtil().getUserNickName(activity)
        changePasswordView = this.container.findViewById(R.id.bounce_fragment_setting_change_password_view)
        changePasswordView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                if (IS_PUBLIC_TEST_MODE)
                {
                    showToast(activity, activity.resources.getString(R.string.text_message_test_2))
                }
                else
                {
                    listener.onChangePasswordScreen()
                }
            }
        })

        countryCodePicker = this.container.findViewById(R.id.bounce_fragment_setting_country_picker)
        // Preselects the picker with the stored two-letter country code.
        countryCodePicker.setCountryForNameCode(SharedPreferencesUtil().getCountryCode(activity))
        countryCodePicker.setOnCountryChangeListener(object : CountryCodePicker.OnCountryChangeListener
        {
            // Runs when the user picks a country. After logging the selection, it sends the
            // picker's name code as a NATION change. Preferences and LOGIN_DATA are updated only
            // in the success callback of requestChangeNationAndLanguage.
            override fun onCountrySelected()
            {
                BounceLog().d("devuser, country Code = " + countryCodePicker.selectedCountryNameCode)
                BounceLog().d("devuser, country Name = " + getCountryName(countryCodePicker.selectedCountryNameCode))
                BounceLog().d("devuser, country imageViewFlag = " + countryCodePicker.imageViewFlag)
                BounceLog().d("devuser, country imageViewFlag selectedCountryCodeAsInt = " + countryCodePicker.selectedCountryCodeAsInt)
                BounceLog().d("devuser, country imageViewFlag selectedCountryEnglishName = " + countryCodePicker.selectedCountryEnglishName)

                if (IS_PUBLIC_TEST_MODE)
                {
                    showToast(activity, activity.resources.getString(R.string.text_message_test_2))
                }
                else
                {
                    requestChangeNationAndLanguage(true, countryCodePicker.selectedCountryNameCode)
                }
            }
        })

        languageTextView = this.container.findViewById(R.id.bounce_fragment_setting_language_text_view)
        // Maps the stored language code to its display name, ignoring case. KO gives Korean, EN
        // gives English, ES gives Spanish, and any other stored value also shows English.
        if (SharedPreferencesUtil().getSaveLanguage(activity).equals("KO", true))
        {
            languageTextView.text = activity.resources.getString(R.string.text_korean)
        }
        else if (SharedPreferencesUtil().getSaveLanguage(activity).equals("EN", true))
        {
            languageTextView.text = activity.resources.getString(R.string.text_english)
        }
        else if (SharedPreferencesUtil().getSaveLanguage(activity).equals("ES", true))
        {
            languageTextView.text = activity.resources.getString(R.string.text_spanish)
        }
        else
        {
            languageTextView.text = activity.resources.getString(R.string.text_english)
        }
        languageView = this.container.findViewById(R.id.bounce_fragment_setting_language_view)
        languageView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // A new popup is created for every tap, with its own listener bound to that
                // instance.
                val languageCustomPopup = BounceSelectLanguageCustomPopup(activity)
                languageCustomPopup.setOnBounceSelectLanguageCustomPopupListener(object : BounceSelectLanguageCustomPopup.OnBounceSelectLanguageCustomPopupListener
                {
                    override fun onCancel()
                    {
                        languageCustomPopup.dismiss()
                    }

                    override fun onConfirm(data: LanguageData)
                    {
                        if (IS_PUBLIC_TEST_MODE)
                        {
                            showToast(activity, activity.resources.getString(R.string.text_message_test_2))
                        }
                        else
                        {
                            // Turns the chosen display name back into a code by comparing it,
                            // ignoring case, with the current locale's string resources. If no
                            // name matches, the request is still sent with language as initialized
                            // here.
                            var language = ""

                            // Any exception during matching is printed, and the request below is
                            // still made.
                            try
                            {
                                if (data.language.equals(activity.resources.getString(R.string.text_korean), true))
                                {
                                    language = "KO"
                                }
                                else if (data.language.equals(activity.resources.getString(R.string.text_english), true))
                                {
                                    language = "EN"
                                }
                                else if (data.language.equals(activity.resources.getString(R.string.text_spanish), true))
                                {
                                    language = "ES"
                                }
                            }
                            catch (e: Exception)
                            {
                                e.printStackTrace()
                            }

                            // Passing false selects the LANG field on the server. A successful
                            // reply restarts MainActivity in the new locale.
                            requestChangeNationAndLanguage(false, language)
                        }
                    }
                })
                languageCustomPopup.show()
            }
        })

        notificationSwitch = this.container.findViewById(R.id.bounce_fragment_setting_notification_switch_view)
        // getNotification returns a nullable Boolean, and the !! below asserts that a value is
        // stored.
        val isNotification = SharedPreferencesUtil().getNotification(activity)
        notificationSwitch.isOn = isNotification!!
        notificationSwitch.setOnToggledListener(object : OnToggledListener
        {
            // Every toggle sends a request. The preference is written only when the server replies
            // with a non-empty result.
            override fun onSwitched(labeledSwitch: ToggleableView?, isOn: Boolean)
            {
                requestChangePush(isOn)
            }
        })

        versionTextView = this.container.findViewById(R.id.bounce_fragment_setting_version_text_view)
        // Shows versionName from the package info. If the lookup throws or the name is empty, the
        // text keeps whatever the layout gave it.
        try
        {
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)

            if (info != null)
            {
                val version = info.versionName

                if (!TextUtils.isEmpty(version))
                {
                    versionTextView.text = version
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        contactView = this.container.findViewById(R.id.bounce_fragment_setting_contact_view)
        contactView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // Builds the contact page path from the user's email, encoded with Uri.encode,
                // followed by the saved language code.
                listener.onWebView(activity.resources.getString(R.string.text_contact), "http://api.example:8081/app/config/question/list/" + Uri.encode(LOGIN_DATA.email) + "/" + SharedPreferencesUtil().getSaveLanguage(activity), false)
            }
        })

        faqView = this.container.findViewById(R.id.bounce_fragment_setting_faq_view)
        faqView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // The FAQ opens only when getTextEmptyCheck returns false for the saved language.
                // A saved code of EN in any case becomes US, and others pass through unchanged, so
                // "en" gives US and "ES" gives ES.
                if (!getTextEmptyCheck(SharedPreferencesUtil().getSaveLanguage(activity)))
                {
                    val language = (if (SharedPreferencesUtil().getSaveLanguage(activity)!!.equals("EN", true))
                    {
                        "US"
                    }
                    else
                    {
                        SharedPreferencesUtil().getSaveLanguage(activity)!!
                    })

                    listener.onWebView(activity.resources.getString(R.string.text_faq), "http://api.example:8081/app/faq/" + language, false)
                }
            }
        })

        termsView = this.container.findViewById(R.id.bounce_fragment_setting_terms_view)
        termsView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // Terms and policy use fixed paths that carry no user data, and pass isTerms as
                // true.
                listener.onWebView(activity.resources.getString(R.string.text_terms), "http://api.example:8081/app/config/get/TERMS/", true)
            }
        })
        termsMarkImageView = this.container.findViewById(R.id.bounce_fragment_setting_terms_mark_image_view)

        policyView = this.container.findViewById(R.id.bounce_fragment_setting_policy_view)
        policyView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                listener.onWebView(activity.resources.getString(R.string.text_policy), "http://api.example:8081/app/config/get/POLICY/", true)
            }
        })
        policyMarkImageView = this.container.findViewById(R.id.bounce_fragment_setting_policy_mark_image_view)

        /**
         * Footer 섹션
         */
        logoutView = this.container.findViewById(R.id.bounce_fragment_setting_logout_view)
        logoutView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // Asks for confirmation first. Confirm dismisses the popup and then calls
                // requestLogout. onSendEmailAuth is an empty implementation that the listener
                // interface requires.
                val popup = BounceCustomPopup(activity, BounceCustomPopup.TYPE_NORMAL, activity.resources.getString(R.string.text_logout), activity.resources.getString(R.string.text_message_logout), R.drawable.icon_talk_2)
                popup.setOnBounceCustomPopupListener(object : BounceCustomPopup.OnBounceCustomPopupListener
                {
                    override fun onCancel()
                    {
                        popup.dismiss()
                    }

                    override fun onConfirm()
                    {
                        popup.dismiss()

                        requestLogout()
                    }

                    override fun onSendEmailAuth()
                    {

                    }
                })
                popup.show()
            }
        })

        withdrawalView = this.container.findViewById(R.id.bounce_fragment_setting_withdrawal_view)
        withdrawalView.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // Same confirmation flow as logout, with its own text and icon. Confirm dismisses
                // the popup and calls requestWithdraw.
                val popup = BounceCustomPopup(activity, BounceCustomPopup.TYPE_NORMAL, activity.resources.getString(R.string.text_withdrawal), activity.resources.getString(R.string.text_message_withdrawal), R.drawable.icon_del_1)
                popup.setOnBounceCustomPopupListener(object : BounceCustomPopup.OnBounceCustomPopupListener
                {
                    override fun onCancel()
                    {
                        popup.dismiss()
                    }

                    override fun onConfirm()
                    {
                        popup.dismiss()

                        requestWithdraw()
                    }

                    override fun onSendEmailAuth()
                    {

                    }
                })
                popup.show()
            }
        })
    }

    /**
     * Assigns activity (by cast) and listener only when the context implements
     * OnSettingFragmentListener. For any other context this overload leaves both fields as they
     * were.
     */
    override fun onAttach(context: Context)
    {
        super.onAttach(context)

        if (context is OnSettingFragmentListener)
        {
            activity = context as Activity

            this.listener = if (context is OnSettingFragmentListener)
            {
                context
            }
            else
            {
                throw RuntimeException(context.toString() + " must implement OnSettingFragmentListener")
            }
        }
    }

    override fun onDetach()
    {
        super.onDetach()
    }

    /**
     * Refreshes the nickname from LOGIN_DATA each time the screen resumes, so a change made on the
     * nickname screen shows up on return.
     */
    override fun onResume()
    {
        super.onResume()

        nickNameTextView.text = LOGIN_DATA.nickName
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    /**
     * Stopping the Volley queue halts its dispatchers, so queued requests are no longer processed
     * after the fragment is destroyed.
     */
    override fun onDestroy()
    {
        super.onDestroy()

        requestQueue.stop()
    }

    /**
     * isNation selects the field sent to the server, NATION or LANG, and name is the code. Both go
     * out with LOGIN_DATA's webToken and email. Local state changes only in onSuccess.
     */
    private fun requestChangeNationAndLanguage(isNation: Boolean, name: String)
    {
        val bounceManager = BounceManager().getInstance()

        bounceManager?.getChangeNationAndLanguage(requestQueue, object : BounceManager.RequestListener<String>
        {
            override fun onSuccess(returnResult: String)
            {
                // An empty reply counts as no change, so nothing is stored and the screen stays as
                // it is.
                if (TextUtils.isEmpty(returnResult))
                {
                    return
                }

                // A country change updates the preference and LOGIN_DATA.nation only. There is no
                // restart and no label change.
                if (isNation)
                {
                    SharedPreferencesUtil().setCountryCode(activity, name)

                    LOGIN_DATA.nation = name
                }
                else
                {
                    // A language change saves the code and maps it to a Locale: KO to
                    // Locale.KOREA, EN to Locale.ENGLISH, ES to Spanish in Spain. It then makes
                    // that locale the default and pushes it into the activity's resource
                    // configuration.
                    SharedPreferencesUtil().setSaveLanguage(activity, name)

                    LOGIN_DATA.language = name

                    var locale: Locale? = null

                    if (name.equals("KO", true))
                    {
                        languageTextView.text = activity.resources.getString(R.string.text_korean)
                        locale = Locale.KOREA
                    }
                    else if (name.equals("EN", true))
                    {
                        languageTextView.text = activity.resources.getString(R.string.text_english)
                        locale = Locale.ENGLISH
                    }
                    else if (name.equals("ES", true))
                    {
                        languageTextView.text = activity.resources.getString(R.string.text_spanish)
                        locale = Locale("es", "ES")
                    }

                    Locale.setDefault(locale)

                    var config: Configuration = activity.resources.configuration

                    config.locale = locale

                    activity.resources.updateConfiguration(config, activity.resources.displayMetrics)

                    // Starts MainActivity with CLEAR_TOP and finishes this activity, so the
                    // screens are rebuilt and load their strings in the new locale.
                    val refresh = Intent(activity, MainActivity::class.java)
                    refresh.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(refresh)
                    activity.finish()
                    // Passing 0, 0 suppresses the transition animation for the restart. The toast
                    // after it reads the already updated resources, so its message appears in the
                    // new language.
                    activity.overridePendingTransition(0, 0)

                    // 언어설정이 변경되었습니다.
                    showToast(activity, activity.resources.getString(R.string.text_message_chagne_language))
                }
            }

            // A string failure is only logged, and the user sees nothing.
            override fun onFail(errorMsg: String?)
            {
                BounceLog().d("devuser, errorMsg = " + errorMsg)


            }

            // The mode and length error codes are deliberately silent. The missing-email and
            // database codes show a toast, and any other code or null is ignored.
            override fun onFail(errorCode: Int?)
            {
                if (errorCode != null && errorCode == ErrorRequest.CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_MODE_ERROR)
                {
                    ;
                }
                else if (errorCode != null && errorCode == ErrorRequest.CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_LENGTH_ERROR)
                {
                    ;
                }
                else if (errorCode != null && errorCode == ErrorRequest.CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_NOT_EMAIL)
                {
                    showToast(activity, activity.resources.getString(R.string.text_error_change_nation_and_language_empty_email))
                }
                else if (errorCode != null && errorCode == ErrorRequest.CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_DB_ERROR)
                {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                }
            }
        }, LOGIN_DATA.webToken, LOGIN_DATA.email, if (isNation)
        {
            "NATION"
        }
        else
        {
            "LANG"
        }, name)
    }

    /**
     * Sends 1 when the switch is on and 2 when it is off. On a non-empty reply the notification
     * preference is stored to match.
     */
    private fun requestChangePush(isPush: Boolean)
    {
        val bounceManager = BounceManager().getInstance()

        bounceManager?.getChangePush(requestQueue, object : BounceManager.RequestListener<String>
        {
            override fun onSuccess(returnResult: String)
            {
                if (TextUtils.isEmpty(returnResult))
                {
                    return
                }

                SharedPreferencesUtil().setNotification(activity, isPush)
            }

            override fun onFail(errorMsg: String?)
            {
                BounceLog().d("devuser, errorMsg = " + errorMsg)


            }

            // The send-error code shows the server error toast, and the missing-email code shows
            // the empty-email message. Other codes do nothing.
            override fun onFail(errorCode: Int?)
            {
                if (errorCode != null && errorCode == ErrorRequest.CHANGE_PUSH_ERROR_REQUEST_PUSH_SEND_ERROR)
                {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                }
                else if (errorCode != null && errorCode == ErrorRequest.CHANGE_PUSH_ERROR_REQUEST_NOT_EMAIL)
                {
                    showToast(activity, activity.resources.getString(R.string.text_error_change_nation_and_language_empty_email))
                }
            }
        }, LOGIN_DATA.webToken, LOGIN_DATA.email, if (isPush)
        {
            1
        }
        else
        {
            2
        })
    }

    /**
     * On a non-empty reply this clears the stored nickname, email, password, photo URL, language
     * and country. It turns off notification and auto-login, then calls onLogout. The preferences
     * are cleared before the callback, so the host already sees the emptied state.
     */
    private fun requestLogout()
    {
        val bounceManager = BounceManager().getInstance()

        bounceManager?.getLogout(requestQueue, object : BounceManager.RequestListener<String>
        {
            override fun onSuccess(returnResult: String)
            {
                if (TextUtils.isEmpty(returnResult))
                {
                    return
                }

                SharedPreferencesUtil().setUserNickName(activity, "")
                SharedPreferencesUtil().setUserEmail(activity, "")
                SharedPreferencesUtil().setUserPassword(activity, "")
                SharedPreferencesUtil().setUserPhotoUrl(activity, "")
                SharedPreferencesUtil().setSaveLanguage(activity, "")
                SharedPreferencesUtil().setCountryCode(activity, "")
                SharedPreferencesUtil().setNotification(activity, false)
                SharedPreferencesUtil().setAutoLogin(activity, false)

                listener.onLogout()
            }

            override fun onFail(errorMsg: String?)
            {
                BounceLog().d("devuser, errorMsg = " + errorMsg)


            }

            // Only the missing-email code gets a toast. Every other failure leaves the user logged
            // in with no message.
            override fun onFail(errorCode: Int?)
            {
                if (errorCode != null && errorCode == ErrorRequest.LOGOUT_ERROR_REQUEST_CURRENT_NO_EMAIL)
                {
                    showToast(activity, activity.resources.getString(R.string.text_error_change_nation_and_language_empty_email))
                }
            }
        }, LOGIN_DATA.webToken, LOGIN_DATA.email)
    }

    /**
     * Mirrors requestLogout. It sends the withdraw request and, on a non-empty reply, clears the
     * same preferences before calling onWithdrawal.
     */
    private fun requestWithdraw()
    {
        val bounceManager = BounceManager().getInstance()

        bounceManager?.getMemberWithdraw(requestQueue, object : BounceManager.RequestListener<String>
        {
            override fun onSuccess(returnResult: String)
            {
                if (TextUtils.isEmpty(returnResult))
                {
                    return
                }

                SharedPreferencesUtil().setUserNickName(activity, "")
                SharedPreferencesUtil().setUserEmail(activity, "")
                SharedPreferencesUtil().setUserPassword(activity, "")
                SharedPreferencesUtil().setUserPhotoUrl(activity, "")
                SharedPreferencesUtil().setSaveLanguage(activity, "")
                SharedPreferencesUtil().setCountryCode(activity, "")
                SharedPreferencesUtil().setNotification(activity, false)
                SharedPreferencesUtil().setAutoLogin(activity, false)

                listener.onWithdrawal()
            }

            override fun onFail(errorMsg: String?)
            {
                BounceLog().d("devuser, errorMsg = " + errorMsg)


            }

            // The missing-email code and the database update code each show a toast. Other codes
            // are ignored and local data is kept.
            override fun onFail(errorCode: Int?)
            {
                if (errorCode != null && errorCode == ErrorRequest.MEMBER_WITHDRAW_ERROR_REQUEST_NO_EMAIL)
                {
                    showToast(activity, activity.resources.getString(R.string.text_error_change_nation_and_language_empty_email))
                }
                else if (errorCode != null && errorCode == ErrorRequest.MEMBER_WITHDRAW_ERROR_REQUEST_UPDATE_DB_ERROR)
                {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                }
            }
        }, LOGIN_DATA.webToken, LOGIN_DATA.email)
    }
}
