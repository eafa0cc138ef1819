/*
 * Turns the server's JSON reply to a nickname change into a callback on an optional
 * RequestListener. Status 1 calls onSuccess with "success", known failure statuses call onFail
 * with an ErrorRequest value, and parse errors call onFail with the exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

internal class ChangeNicknameListener(
    private val listener: BounceManager.RequestListener<String>?
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {

        // A null reply returns at once, so the listener hears neither success nor failure.
        if(response == null)
            return

        BounceLog().d("devuser, API ========= CHANGE_NICK : $response")

        try {
            val resultCode = response.getInt("status")

            if (resultCode == 1) {
                listener?.onSuccess("success")

            } else {
                // For example, status 12 passes CHANGE_NICK_NAME_ERROR_REQUEST_USE_NICK_NAME, and
                // an unlisted status such as 99 passes 1.
                listener?.onFail(
                    when(resultCode){
                        11 -> ErrorRequest.CHANGE_NICK_NAME_ERROR_REQUEST_SAME_NICK_NAME
                        12 -> ErrorRequest.CHANGE_NICK_NAME_ERROR_REQUEST_USE_NICK_NAME
                        21 -> ErrorRequest.CHANGE_NICK_NAME_ERROR_REQUEST_NOT_EMAIL
                        else -> 1
                    }
                )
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
