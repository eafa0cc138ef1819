/*
 * Interprets the server's JSON reply to an FCM token upload and reports the outcome to the
 * optional RequestListener. Status 1 gives onSuccess with the string "success". Codes 11, 12 and
 * 13 map to ErrorRequest constants, and anything else passes 1 to onFail. Parse errors are
 * forwarded as the exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONException
import org.json.JSONObject

internal class FcmTokenResponseListener(requestListener: RequestListener<String>?) : Response.Listener<JSONObject> {

    private val requestListener: RequestListener<String>?

    init {
        this.requestListener = requestListener
    }

    override fun onResponse(response: JSONObject?) {
        // A null reply returns without notifying the listener.
        if (response == null) return
        BounceLog().d("jdoe, API ========= USER_FCM_TOKEN : $response")
        try {
            val status = response.getInt("status")
            when (status) {
                1 -> {
                    requestListener?.onSuccess("success")
                }
                else -> {
                    // For example, status 12 yields FCM_TOKEN_ERROR_REQUEST_EMPTY_USER_INFO, while
                    // an unlisted code such as 40 falls through and passes 1.
                    requestListener?.onFail(
                            when (status) {
                                11 -> {
                                    ErrorRequest.FCM_TOKEN_ERROR_REQUEST_CONNECT_DB
                                }
                                12 -> {
                                    ErrorRequest.FCM_TOKEN_ERROR_REQUEST_EMPTY_USER_INFO
                                }
                                13 -> {
                                    ErrorRequest.FCM_TOKEN_ERROR_REQUEST_UPDATE
                                }
                                else -> {
                                    1
                                }
                            }
                    )
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Reached when "status" is missing or not numeric.
            requestListener?.onFail(e.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            requestListener?.onFail(e.toString())
        }
    }
}
