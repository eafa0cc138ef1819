/*
 * Turns the JSON reply to an email resend request into a call on the optional listener. Status 1
 * gives onSuccess with the text success, any other status gives an error code for onFail, and a
 * parse error passes the exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response

import org.json.JSONException
import org.json.JSONObject

internal class EmailResendResponseListener(private val requestListener: BounceManager.RequestListener<String>?) : Response.Listener<JSONObject> {

    override fun onResponse(rawResp: JSONObject?) {
        if (rawResp == null)
            return

        BounceLog().d("jdoe, API ========= EMAIL_RESEND : $rawResp")

        try {
            val status = rawResp.getInt("status")

            if (status == 1) {
                requestListener?.onSuccess("success")
            } else {
                // Starts at 1, so a status other than 21 or 11, for example 7, is reported as code
                // 1.
                var errorRequest = 1

                if (status == 21)
                    errorRequest = ErrorRequest.EMAIL_RESEND_UPLOAD_ERROR_REQUEST_NO_DATA
                else if (status == 11)
                    errorRequest = ErrorRequest.EMAIL_RESEND_UPLOAD_ERROR_REQUEST_EMAIL_SEND

                requestListener?.onFail(errorRequest)
            }
        } catch (jse: JSONException) {
            jse.printStackTrace()

            requestListener?.onFail(jse.toString())
        } catch (e: Exception) {
            e.printStackTrace()

            requestListener?.onFail(e.toString())
        }
    }
}
