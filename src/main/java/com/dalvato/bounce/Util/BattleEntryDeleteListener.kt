/*
 * Handles the server reply to a battle entry delete request with one callback. Status 1 calls
 * onSuccess with the fixed text "success", and statuses 12 and 31 call onFail with their
 * ErrorRequest code. Any other status calls onFail(1), and a JSON or other exception calls onFail
 * with the exception text. A null reply is dropped without any callback.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response

import org.json.JSONException
import org.json.JSONObject

internal class BattleEntryDeleteListener(
        private val listener: BounceManager.RequestListener<String>?)
    : Response.Listener<JSONObject?> {

    override fun onResponse(response: JSONObject?) {

        if (response == null) {
            return
        }

        BounceLog().d("jdoe, API ========= BATTLE_ENTRY_DELETE : " + response)

        try {
            val status = response.getInt("status")
            // Stays 1 for every status other than 12 and 31.
            var error = 1

            if (status == 1) {
                if (listener != null) {
                    listener.onSuccess("success")
                }
            } else {

                when (status) {
                    12 -> error = ErrorRequest.BATTLE_ENTRY_DELETE_ERROR_REQUEST_DELETE_ERROR
                    31 -> error = ErrorRequest.BATTLE_ENTRY_DELETE_ERROR_REQUEST_EMAIL_ERROR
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
