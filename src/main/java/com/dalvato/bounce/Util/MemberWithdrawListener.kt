/*
 * Turns the server's JSON reply to an account withdrawal into a callback on an optional
 * RequestListener. Status 1 calls onSuccess with "success", and other statuses and parse errors
 * call onFail.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

internal class MemberWithdrawListener(
    private val listener: BounceManager.RequestListener<String>?
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {

        // A null reply returns without notifying the listener.
        if(response == null)
            return

        BounceLog().d("devuser, API ========= MEMBER_WITHDRAW : $response")

        try {
            val resultCode = response.getInt("status")

            if (resultCode == 1) {
                listener?.onSuccess("success")

            } else {
                // Only codes 11 and 21 map to ErrorRequest values. For example, status 22 passes
                // 1.
                listener?.onFail(
                    when(resultCode){
                        11 -> ErrorRequest.MEMBER_WITHDRAW_ERROR_REQUEST_NO_EMAIL
                        21 -> ErrorRequest.MEMBER_WITHDRAW_ERROR_REQUEST_UPDATE_DB_ERROR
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
