/*
 * Runs a change-password screen. The host activity supplies the callbacks, and the inflated
 * layout's three password fields feed a confirm button. A tap runs local checks, then sends a
 * request through a Volley queue owned by this fragment. Attach must happen before onCreate and
 * onCreateView, because the queue is built from the stored activity and the click handlers call
 * the listener. validateInput stops at the first failing rule with a toast, and only when every
 * rule passes does changePassword send the request, whose success callback stores the encoded new
 * password and asks the host to go back.
 */
package com.dalvato.bounce.Setting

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
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util

class ChangePasswordFragment : BounceFragment() {

    /**
     * Set during attach from the host; being lateinit, reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: OnChangePasswordFragmentListener
    /**
     * Shadows the Fragment's own activity property; it is the Context for every toast, resource
     * lookup, preference read and the request queue.
     */
    private lateinit var activity: Activity
    /**
     * Root of the inflated layout; the onCreateView parameter of the same name hides it there,
     * hence the explicit this.container.
     */
    private lateinit var container: View


    private lateinit var currentPasswordEditText: EditText  //기존 비밀번호 입력.
    private lateinit var newPasswordEditText: EditText      //새 비밀번호 입력.
    private lateinit var newPasswordConfirmEditText: EditText   //새 비밀번호 확인.
    private lateinit var confirmTextView: TextView  //Button

    private lateinit var backImageView: ImageView  //BackButton

    /**
     * Created in onCreate and stopped in onDestroy, so it lives exactly as long as the fragment
     * instance and is passed into every change request.
     */
    private lateinit var requestQueue: RequestQueue

    /**
     * The host must implement this; onBack is called both by the back icon and after a successful
     * change.
     */
    interface OnChangePasswordFragmentListener {
        fun onBack()
        fun onFinish()
    }


    companion object {

        /**
         * The Bundle is empty and nothing in this class reads arguments back.
         */
        fun newInstance(): ChangePasswordFragment {
            val fragment = ChangePasswordFragment()
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }

    }

    //입력값 검증.
    private fun validateInput() {
        //기존 비밀번호 입력.
        if (TextUtils.isEmpty(currentPasswordEditText.text)) {
            Toast.makeText(
                activity, activity.resources.getString(R.string.text_error_input_current_password),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //새 비밀번호를 입력.
        if (TextUtils.isEmpty(newPasswordEditText.text)) {
            Toast.makeText(
                activity, activity.resources.getString(R.string.text_error_input_new_password),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //새 비밀번호 확인.
        if (TextUtils.isEmpty(newPasswordConfirmEditText.text)) {
            Toast.makeText(
                activity, activity.resources.getString(R.string.text_error_input_new_password_confirm),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //정책 8글자이상
        if (newPasswordEditText.text.toString().length < 8
            || newPasswordConfirmEditText.text.toString().length < 8
        ) {
            Toast.makeText(
                activity, activity.resources.getString(R.string.text_error_checked_password_shot_length),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //현재 비밀번호와 유저의 비밀번호가 틀린 경우.
        if (Util().passwordEncoding(currentPasswordEditText.text.toString()) != SharedPreferencesUtil().getUserPassword(
                activity )
        ) {
            Toast.makeText(
                activity,
                activity.resources.getString(R.string.text_error_current_password_different),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        //새 비밀번호와 새 비밀번호 확인이 서로 다른 경우
        if (newPasswordEditText.text.toString() != newPasswordConfirmEditText.text.toString()) {
            Toast.makeText(
                activity, activity.resources.getString(R.string.text_error_new_password_different),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Reached only after all six checks pass in order; each failing check shows one toast and
        // returns.
        changePassword()
    }


    //비밀번호 바꾸기 API 호출 로직
    private fun changePassword() {

        // When getInstance returns null, the tap has no visible effect.
        val bounceManager = BounceManager().getInstance()
        if (bounceManager != null) {
            bounceManager.getChangePassword(
                requestQueue, object : BounceManager.RequestListener<String> {
                    // A message-style failure is only logged, with no toast.
                    override fun onFail(errorMsg: String?) {
                        BounceLog().d("wooks, errorMsg = " + errorMsg)
                    }

                    // A null code or one not listed below matches no branch and shows nothing; the
                    // no-email and database-update codes both show the generic server error.
                    override fun onFail(errorCode: Int?) {
                        //현재 비밀번호가 틀린 경우
                        if (errorCode != null && errorCode == ErrorRequest.CHANGE_PASSWORD_ERROR_REQUEST_CURRENT_PASSWORD_DIFFERENT) {
                            Toast.makeText(
                                activity, activity.resources.getString(R.string.text_error_current_password_different),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        //새 비밀번호가 틀린 경우
                        else if (errorCode != null && errorCode == ErrorRequest.CHANGE_PASSWORD_ERROR_REQUEST_NEW_PASSWORD_DIFFERENT) {
                            Toast.makeText(
                                activity, activity.resources.getString(R.string.text_error_new_password_different),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        //이메일 공백인 경우
                        else if (errorCode != null && errorCode == ErrorRequest.CHANGE_PASSWORD_ERROR_REQUEST_NO_EMAIL) {
                            Toast.makeText(
                                activity, activity.resources.getString(R.string.text_server_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        //업데이트 중 문제가 발생할 경우
                        else if (errorCode != null && errorCode == ErrorRequest.CHANGE_PASSWORD_ERROR_REQUEST_UPDATE_DB_ERROR) {
                            Toast.makeText(
                                activity, activity.resources.getString(R.string.text_server_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // An empty result string is treated as a no-op: no preference update, no
                    // toast, no navigation.
                    override fun onSuccess(resultString: String) {
                        if (TextUtils.isEmpty(resultString)) {
                            return
                        } else {
                            //비밀번호 바뀐거 갱신해야하고
                            SharedPreferencesUtil().setUserPassword(activity, Util().passwordEncoding(newPasswordEditText.text.toString()))

                            Toast.makeText(activity, activity.resources.getString(R.string.text_success_change_password), Toast.LENGTH_SHORT).show()
                            //그담 뒤로 가야하므로.
                            listener.onBack()
                        }
                    }
                }, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email,
                SharedPreferencesUtil().getUserPassword(activity), Util().passwordEncoding(newPasswordEditText.text.toString()),
                Util().passwordEncoding(newPasswordConfirmEditText.text.toString())
            )
        }
    }

    private fun initViews() {

        backImageView = container.findViewById<ImageView>(R.id.bounce_fragment_change_password_back_image_view)
        backImageView.setOnClickListener{
            listener.onBack()
        }

        currentPasswordEditText = container.findViewById<EditText>(R.id.bounce_fragment_change_password_current_password_edit_text)
        //공백 제한.
        currentPasswordEditText.setFilters(arrayOf<InputFilter>(Util().blankSpaceFilter) )
        // All three callbacks are empty, so typing triggers nothing beyond the filter.
        currentPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })



        newPasswordEditText = container.findViewById<EditText>(R.id.bounce_fragment_change_password_new_password_edit_text)
        //공백 제한.
        newPasswordEditText.setFilters(arrayOf<InputFilter>(Util().blankSpaceFilter) )

        newPasswordEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        newPasswordConfirmEditText = container.findViewById<EditText>(R.id.bounce_fragment_change_password_new_password_confirm_edit_text)
        //공백 제한.
        newPasswordConfirmEditText.setFilters(arrayOf<InputFilter>(Util().blankSpaceFilter) )

        newPasswordConfirmEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        confirmTextView = container.findViewById<TextView>(R.id.bounce_fragment_change_password_confirm_text_view)


        //clickListener를 달기.
        confirmTextView.setOnClickListener {
            // The button is the only path into validation and the network request.
            validateInput()
        }
    }


    /**
     * This older Activity overload also stores the activity; below API 23 it runs the listener
     * check as well, while newer versions rely on the Context overload.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }


    /**
     * Throws at attach time when the host does not implement the listener, instead of failing
     * later on the first click.
     */
    protected fun onAttachToContext(context: Context) {
        if (context !is OnChangePasswordFragmentListener) {
            throw RuntimeException(context.toString() + " must implement OnChangePasswordFragmentListener")
        }
        listener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Depends on activity already being set by attach.
        requestQueue = Volley.newRequestQueue(activity)


    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatching when the fragment is destroyed; the queue is not
        // recreated, so this instance cannot send further requests.
        requestQueue.stop()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        this.container = inflater.inflate(R.layout.bounce_fragment_change_password, container, false)

        // Must come after inflation, since initViews looks up every widget in this.container.
        initViews()
        return this.container
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Both activity and listener are set only when the host implements the listener; otherwise
     * this overload leaves both fields untouched.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnChangePasswordFragmentListener) {
            activity = context as Activity
            if (context !is OnChangePasswordFragmentListener) {
                throw RuntimeException(context.toString() + " must implement OnChangePasswordFragmentListener")
            }
            listener = context
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
