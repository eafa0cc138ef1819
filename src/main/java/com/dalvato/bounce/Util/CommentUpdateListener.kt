/*
 * Turns the server reply to a comment update request into one callback. Status 1 gives
 * onSuccess("success"), and statuses 12, 20 and 21 give onFail with an ErrorRequest code. Any
 * other status gives onFail(1), and onFail gets the exception text when reading the status throws.
 * With a null listener the reply is only logged, and a null reply is ignored.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response

import org.json.JSONException
import org.json.JSONObject

internal class CommentUpdateListener(
        private val listener: BounceManager.RequestListener<String>?)
    : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {

        if (response == null) {
            return
        }

        BounceLog().d("jdoe, API ========= COMMENT_UPDATE : " + response)

        try {
            val status = response.getInt("status")
            // Stays 1 unless the status is 12, 20 or 21.
            var error = 1

            if (status == 1) {
                if (listener != null) {
                    listener.onSuccess("success")
                }
            } else {

                when (status) {
                    12 -> error = ErrorRequest.COMMENT_UPDATE_ERROR_REQUEST_UPDATE_ERROR
                    21 -> error = ErrorRequest.COMMENT_UPDATE_ERROR_REQUEST_EMAIL_ERROR
                    20 -> error = ErrorRequest.COMMENT_UPDATE_ERROR_REQUEST_EMPTY_COMMENT
                }

                if (listener != null) {
                    listener.onFail(error)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            listener?.onFail(e.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onFail(e.toString())
        }

    }
}
