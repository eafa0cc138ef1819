/*
 * Lets the user enter a new nickname and submits it to the server through BounceManager. The entry
 * must not be empty and goes through the Util blank-space filter and an 8-character limit. A
 * Volley queue is created in onCreate and stopped in onDestroy. On success the nickname is saved
 * to shared preferences and copied into MAPP.LOGIN_DATA, a toast is shown and the host is told to
 * go back. The host activity must implement the listener interface, and onAttach must set
 * hostActivity before onCreate builds the queue from it.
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

class ChangeNickNameFragment : BounceFragment() {

	/**
	 * The host activity supplies these callbacks; both the back arrow and a successful change call
	 * onBack.
	 */
	interface OnChangeNickNameFragmentListener {
		fun onFinish()
		fun onBack()
	}

	private lateinit var listener: OnChangeNickNameFragmentListener

	private lateinit var rootView: View

	private lateinit var nickNameEditText: EditText
	private lateinit var confirmTextView: TextView

	private lateinit var backImageView: ImageView

	/**
	 * Assigned in onAttach and then used for the queue, toasts, string resources and preferences;
	 * the fragment lifecycle runs onAttach before onCreate, so it is set in time.
	 */
	private lateinit var hostActivity: Activity

	private lateinit var requestQueue: RequestQueue

	companion object {

		/**
		 * The arguments bundle is empty, and the fragment reads nothing from it.
		 */
		fun newInstance(): ChangeNickNameFragment {
			val args = Bundle()
			val fragment = ChangeNickNameFragment()
			fragment.arguments = args
			return fragment
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		requestQueue = Volley.newRequestQueue(hostActivity)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Stopping the queue halts the dispatch of any requests still pending once the fragment is
		// destroyed.
		requestQueue.stop()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		rootView = inflater.inflate(R.layout.bounce_fragment_change_nick_name, container, false)

		initViews()

		return rootView
	}

	/**
	 * Below API level M, the listener is bound through onAttachToContext, which throws when the
	 * activity does not implement the interface.
	 */
	override fun onAttach(activity: Activity) {
		super.onAttach(activity)

		hostActivity = activity

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContext(activity)
		}
	}

	/**
	 * Binds only when the context implements the listener; any other context leaves hostActivity
	 * and listener as the other overload set them.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)

		if (context is OnChangeNickNameFragmentListener) {
			hostActivity = context as Activity
			if (context !is OnChangeNickNameFragmentListener) {
				throw RuntimeException(context.toString() + " must implement OnChangeNickNameFragmentListener")
			}
			listener = context
		}
	}

	protected fun onAttachToContext(context: Context) {
		if (context !is OnChangeNickNameFragmentListener) {
			throw RuntimeException(context.toString() + " must implement OnChangeNickNameFragmentListener")
		}
		listener = context
	}

	override fun onDetach() {
		super.onDetach()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	private fun initViews() {

		backImageView = rootView.findViewById(R.id.bounce_fragment_change_nick_name_back_image_view)
		backImageView.setOnClickListener { listener.onBack() }

		nickNameEditText = rootView.findViewById(R.id.bounce_fragment_change_nick_name_current_password_edit_text)
		// The filters apply in order, first the Util blank-space filter and then a cap at 8
		// characters, so longer typed or pasted input is cut to 8.
		nickNameEditText.filters = arrayOf<InputFilter>(Util().blankSpaceFilter, InputFilter.LengthFilter(8))
		nickNameEditText.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

			}

			override fun afterTextChanged(s: Editable?) {

			}
		})

		confirmTextView = rootView.findViewById(R.id.bounce_fragment_change_nick_name_confirm_text_view)
		confirmTextView.setOnClickListener {
			validateNickName()
		}
	}

	private fun validateNickName() {
		// isEmpty is true for null or zero-length text, so the request is never sent with an empty
		// field.
		if (TextUtils.isEmpty(nickNameEditText.text)) {
			Toast.makeText(hostActivity, hostActivity.resources.getString(R.string.text_error_empty_nick_name), Toast.LENGTH_SHORT).show()
			return
		}

		requestNickNameChange()
	}

	private fun requestNickNameChange() {

		val bounceManager = BounceManager().getInstance()

		// If getInstance returns null, no request is sent and the user gets no feedback. The
		// arguments are the queue, the callbacks, the web token, the email and the new nickname.
		bounceManager?.getChangeNick(requestQueue, object : BounceManager.RequestListener<String> {
			override fun onSuccess(resultData: String) {
				if (resultData == null) return

				// The field is read again when the response arrives, and that value is the one
				// saved.
				SharedPreferencesUtil().setUserNickName(hostActivity, nickNameEditText.text.toString())
				// The saved value is read back so the in-memory login data matches preferences;
				// the !! throws if the getter returns null.
				MAPP.LOGIN_DATA.nickName = SharedPreferencesUtil().getUserNickName(hostActivity)!!

				showToast(hostActivity, hostActivity.resources.getString(R.string.text_success_change_nick_name))
				listener.onBack()
			}

			override fun onFail(errorMsg: String?) {
				BounceLog().d("dev, errorMsg = $errorMsg")
			}

			override fun onFail(errorCode: Int?) {
				// Any error code not listed here, including null, shows no message.
				when (errorCode) {
					ErrorRequest.CHANGE_NICK_NAME_ERROR_REQUEST_SAME_NICK_NAME ->
						showToast(hostActivity, hostActivity.resources.getString(R.string.text_error_same_current_nick_name))

					ErrorRequest.CHANGE_NICK_NAME_ERROR_REQUEST_USE_NICK_NAME ->
						showToast(hostActivity, hostActivity.resources.getString(R.string.text_error_nick_name_duplicated))

					ErrorRequest.CHANGE_NICK_NAME_ERROR_REQUEST_NOT_EMAIL ->
						showToast(hostActivity, hostActivity.resources.getString(R.string.text_error_change_nation_and_language_empty_email))
				}
			}
		}, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email, nickNameEditText.text.toString())
	}
}
