/*
 * Reads the status of a logout reply and notifies the optional RequestListener. Status 1 gives
 * onSuccess with "success", status 21 gives a dedicated ErrorRequest constant, and every other
 * status passes 1 to onFail. JSON errors are reported as the exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONException
import org.json.JSONObject

internal class LogoutResponseListener(requestListener: RequestListener<String>?) : Response.Listener<JSONObject> {

    private val requestListener: RequestListener<String>?

    init {
        this.requestListener = requestListener
    }

    override fun onResponse(response: JSONObject?) {
        // A null reply produces no callback.
        if (response == null) return
        BounceLog().d("jdoe, API ========= LOGOUT : $response")
        try {
            val status = response.getInt("status")
            when(status) {
                1 -> {
                    requestListener?.onSuccess("success")
                }
                else -> {
                    // Only status 21 has its own constant, so any other non-1 value, such as 11,
                    // passes 1.
                    requestListener?.onFail(
                            when (status) {
                                21 -> {
                                    ErrorRequest.LOGOUT_ERROR_REQUEST_CURRENT_NO_EMAIL
                                }
                                else -> {
                                    1
                                }
                            })
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Covers a missing or non-integer "status" key.
            requestListener?.onFail(e.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            requestListener?.onFail(e.toString())
        }
    }
}
