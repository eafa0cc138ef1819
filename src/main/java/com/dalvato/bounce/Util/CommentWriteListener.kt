/*
 * Turns the server reply to a comment write request into one callback on the optional listener.
 * Status 1 gives onSuccess("success"), other statuses give onFail with an int code, and parse
 * failures give onFail with the exception text. A null reply is ignored.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response

import org.json.JSONException
import org.json.JSONObject

internal class CommentWriteListener(
        private val listener: BounceManager.RequestListener<String>?)
    : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {

        if (response == null) {
            return
        }

        BounceLog().d("jdoe, API ========= COMMENT_WRITE : " + response)

        try {
            val status = response.getInt("status")
            // Fallback passed to onFail for any status not among the seven listed below.
            var error = 1

            if (status == 1) {
                if (listener != null) {
                    listener.onSuccess("success")
                }
            } else {

                when (status) {
                    12 -> error = ErrorRequest.COMMENT_WRITE_ERROR_REQUEST_DB_ERROR
                    21 -> error = ErrorRequest.COMMENT_WRITE_ERROR_REQUEST_EMAIL_ERROR
                    20 -> error = ErrorRequest.COMMENT_WRITE_ERROR_REQUEST_EMPTY_COMMENT
                    // Statuses 211, 212, 221 and 222 map to COMMENT_LIST codes, while 12, 20 and
                    // 21 map to COMMENT_WRITE codes.
                    211 -> error = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_ADD_COUNT_ERROR
                    212 -> error = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_INSERT_COMMENT_ERROR
                    221 -> error = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_USER_ADD_COUNT_ERROR
                    222 -> error = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_INDEX_ERROR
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
