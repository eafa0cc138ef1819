/*
 * Handles the raw NetworkResponse from a profile image upload. It decodes the body bytes with the
 * charset named in the headers, parses them as JSON and checks "status". On status 1 the listener
 * receives the new profile URL from data.profileUrl. Other statuses map to ErrorRequest values,
 * and any decoding or parsing failure reaches onFail as the exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

internal class ChangeProfileImageListener(
    private val listener: BounceManager.RequestListener<String>?
) : Response.Listener<NetworkResponse> {

    override fun onResponse(response: NetworkResponse?) {

        // A null response returns without calling the listener.
        if(response == null)
            return

        try {

            // parseCharset reads the charset from the Content-Type header and falls back to
            // Volley's default when there is none. An unknown charset name makes Charset.forName
            // throw, which the generic catch reports.
            val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers))
            BounceLog().d("devuser, API ========= CHANGE_PROFILE_IMAGE : ${String(response.data, charset)}")
            val jsonString = String(response.data, charset)
            val obj = JSONObject(jsonString)
            val resultCode = obj.getInt("status")

            if (resultCode == 1) {
                // A success status still fails through JSONException if "data" or "profileUrl" is
                // missing.
                val data = obj.getJSONObject("data")
                listener?.onSuccess(data.getString("profileUrl"))

            } else {
                // Unlisted statuses here map to USER_INFO_UPLOAD_ERROR_REQUEST_SERVER_ERROR rather
                // than to 1.
                listener?.onFail(
                    when(resultCode){
                        11 -> ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_EMPTY_IMAGE_FILE
                        12 -> ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_IMAGE_FILE_ERROR
                        21 -> ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_NO_EMAIL
                        22 -> ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_UPDATE_DB_ERROR
                        23 -> ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_UPDATE_PROFILE_ERROR
                        else -> ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_SERVER_ERROR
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
