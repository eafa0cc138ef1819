/*
 * Maps the status of a contents click reply to calls on a RequestListener<String>. Status 1 yields
 * the fixed text "success", four other known values map to ErrorRequest codes, and any other value
 * gives error code 1. JSON and other exceptions are printed and passed on as their text, and a
 * null reply returns with no callback.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * apiPath, the path the click was sent to, names the reply in the log.
 */
internal class ContentsClickListener(private val apiPath: String, private val listener: BounceManager.RequestListener<String>?) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        if (response == null) return

        BounceLog().d("devuser, API ========= $apiPath : $response")
        try {
            when (response.getInt("status")) {
                1 -> {
                    // Nothing beyond status is read on success, so the rest of the reply only
                    // reaches the log.
                    listener?.onSuccess("success")
                }
                12 -> {
                    listener?.onFail(ErrorRequest.CONTENTS_CLICK_ERROR_REQUEST_QUERY)
                }
                11 -> {
                    listener?.onFail(ErrorRequest.CONTENTS_CLICK_ERROR_REQUEST_MY_SQL)
                }
                21 -> {
                    listener?.onFail(ErrorRequest.CONTENTS_CLICK_ERROR_REQUEST_NO_EMAIL)
                }
                31 -> {
                    listener?.onFail(ErrorRequest.CONTENTS_CLICK_ERROR_REQUEST_PARAM)
                }
                else -> {
                    // any other status is reported as error code 1
                    listener?.onFail(1)
                }
            }
        } catch (je: JSONException) {
            je.printStackTrace()
            listener?.onFail(je.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onFail(e.toString())
        }
    }
}
