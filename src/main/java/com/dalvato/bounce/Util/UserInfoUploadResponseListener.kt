/*
 * Decodes the raw Volley NetworkResponse of a user info upload into JSON and reports the outcome
 * through the optional listener. The body bytes are read with the charset named in the response
 * headers. Status 1 then means success, and other values are mapped to ErrorRequest codes.
 */
package com.dalvato.bounce.Util

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

internal class UserInfoUploadResponseListener(private val requestListener: BounceManager.RequestListener<String>?) : Response.Listener<NetworkResponse> {

    override fun onResponse(response: NetworkResponse?) {
        if(response == null)
            return

        // Logs the NetworkResponse object, not the decoded body text.
        BounceLog().d("jdoe, API ========= INPUT_USER_INFO : $response")

        try{
            // parseCharset falls back to Volley's default when Content-Type names no charset. An
            // unknown name makes Charset.forName throw, which the general catch reports.
            val parseResult = HttpHeaderParser.parseCharset(response.headers)
            val charset = Charset.forName(parseResult)
            val strRespData = String(response.data, charset)

            val jsonResponse = JSONObject(strRespData)
            val status = jsonResponse.getInt("status")
            if (status == 1) {
                requestListener?.onSuccess("success")
            } else {
                val errorRequest: Int

                // Status 2 flags a duplicate nickname, and 11 to 14 flag bad input. Every other
                // non-1 value, for example 99, is reported as SERVER_ERROR.
                if (status == 2)
                    errorRequest = ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_DUPLICATE_NICKNAME
                else if (status == 11)
                    errorRequest = ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_EMPTY_EMAIL
                else if (status == 12)
                    errorRequest = ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_COUNTRY_CODE_INCORRECT
                else if (status == 13)
                    errorRequest = ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_LANGUAGE_CODE_INCORRECT
                else if (status == 14)
                    errorRequest = ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_EMPTY_NICK_NAME
                else
                    errorRequest = ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_SERVER_ERROR

                requestListener?.onFail(errorRequest)
            }
        } catch (jse: JSONException) {
            jse.printStackTrace()

            requestListener?.onFail(jse.toString())
        } catch (e: Exception) {
            e.printStackTrace()

            requestListener?.onFail(e.toString())
        }
    }
}
