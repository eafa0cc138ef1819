/*
 * Sends jsonRequest as the JSON body through Volley's JsonObjectRequest, which hands the parsed
 * JSONObject reply to responseListener and failures to errorListener, and adds an Authorization
 * header from token.
 */
package com.dalvato.bounce.Util

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.toolbox.JsonObjectRequest
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONObject

class ChangeNationAndLanguageRequest(
    val token:String?,
    val requestJson: JSONObject?,
    val listener: RequestListener<*>?,
    method: Int, url: String, jsonRequest: JSONObject?,
    responseListener: Response.Listener<JSONObject>,
    errorListener: ErrorListener?) : JsonObjectRequest(method, url, jsonRequest, responseListener, errorListener) {

    /**
     * Returns a new map whose only entry is the raw token under Authorization. A null token makes
     * the !! throw when Volley asks for headers.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String>?{
        val params = HashMap<String, String>()
        params["Authorization"] = token!!
        return params
    }
}
