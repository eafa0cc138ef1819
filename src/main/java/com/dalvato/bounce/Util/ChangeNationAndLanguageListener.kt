/*
 * Handles the JSON reply to a nation-and-language change and turns its "status" into a success or
 * failure callback on the optional RequestListener. Status 1 reports the fixed string "success".
 * Codes 11, 12, 21 and 22 map to ErrorRequest constants, and any other code passes the literal 1
 * to onFail. A missing or non-integer "status" is caught and reported as the exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONException
import org.json.JSONObject

internal class ChangeNationAndLanguageListener(requestListener: RequestListener<String>?) : Response.Listener<JSONObject> {

    private val requestListener: RequestListener<String>?

    init {
        this.requestListener = requestListener
    }

    override fun onResponse(response: JSONObject?) {
        // A null reply ends here with no callback, so the caller hears nothing.
        if (response == null) return
        BounceLog().d("jdoe, API ========= CHANGE_NATION_AND_LANGUAGE : $response")
        try {
            val status = response.getInt("status")
            when(status) {
                1 -> {
                    requestListener?.onSuccess("success")
                }
                else -> {
                    // For example, status 21 yields
                    // CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_NOT_EMAIL, while an unlisted
                    // status such as 99 reaches the else branch and passes 1.
                    requestListener?.onFail(
                            when (status) {
                                11 -> {
                                    ErrorRequest.CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_MODE_ERROR
                                }
                                12 -> {
                                    ErrorRequest.CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_LENGTH_ERROR
                                }
                                21 -> {
                                    ErrorRequest.CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_NOT_EMAIL
                                }
                                22 -> {
                                    ErrorRequest.CHANGE_NATION_AND_LANGUAGE_UPLOAD_ERROR_REQUEST_DB_ERROR
                                }
                                else -> {
                                    1
                                }
                            })
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // getInt throws here when "status" is absent or cannot be read as an int.
            requestListener?.onFail(e.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            requestListener?.onFail(e.toString())
        }
    }
}
