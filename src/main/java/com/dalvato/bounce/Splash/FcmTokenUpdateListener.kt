/*
 * Receives the result of an FCM token upload request, logging text failure messages and ignoring
 * error codes and successful results.
 */
package com.dalvato.bounce.Splash

import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager

class FcmTokenUpdateListener internal constructor() : BounceManager.RequestListener<String> {
    override fun onFail(errorCode: Int?) {

    }

    override fun onFail(errorMsg: String?) {
        BounceLog().d("jdoe, errorMsg = $errorMsg")
    }

    override fun onSuccess(resultData: String) {

    }
}
