/*
 * Turns the server's JSON reply to a sign-up request into a callback on an optional
 * RequestListener. Status 1 calls onSuccess with "success", the six known failure codes map to
 * ErrorRequest values, and parse errors reach onFail as the exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

internal class MemberJoinListener(
    private val listener: BounceManager.RequestListener<String>?
) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {

        // A null reply returns without calling the listener.
        if(response == null)
            return

        BounceLog().d("devuser, API ========= MEMBER_JOIN : $response")

        try {
            // A missing or non-numeric "status" makes getInt throw JSONException, which is
            // reported through onFail.
            val resultCode = response.getInt("status")

            if (resultCode == 1) {
                listener?.onSuccess("success")

            } else {
                // For example, status 41 passes MEMBER_JOIN_ERROR_REQUEST_NOT_AGREE_POLICY_ERROR,
                // 51 passes the password mismatch value, and any unlisted status passes 1.
                listener?.onFail(
                    when(resultCode){
                        11 -> ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_REGISTERED_EMAIL
                        12 -> ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_DB_QUERY_ERROR
                        21 -> ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_DB_SEARCH_EMAIL_ERROR
                        22 -> ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_DB_SAVE_ERROR
                        41 -> ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_NOT_AGREE_POLICY_ERROR
                        51 -> ErrorRequest.MEMBER_JOIN_ERROR_REQUEST_NOT_MATCHED_PASSWORD_ERROR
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
