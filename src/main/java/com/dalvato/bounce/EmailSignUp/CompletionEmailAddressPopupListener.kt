/*
 * Popup listener whose confirm closes popupRef and tells the host of fragment to open the user
 * info screen; both fields must be set before confirm.
 */
package com.dalvato.bounce.EmailSignUp

import com.dalvato.bounce.Dialog.BounceCustomPopup

class CompletionEmailAddressPopupListener : BounceCustomPopup.OnBounceCustomPopupListener {

    lateinit var popupRef: BounceCustomPopup
    lateinit var fragment: EmailSignUpFragment
    override fun onCancel() {
    }

    override fun onConfirm() {
        popupRef.dismiss()
        fragment.mListener.onUserInfoScreen()
    }

    override fun onSendEmailAuth() {
    }
}
