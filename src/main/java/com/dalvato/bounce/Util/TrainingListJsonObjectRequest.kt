/*
 * Volley JSON request whose headers carry the stored auth token, while method, url, body and
 * listeners go unchanged to JsonObjectRequest.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class TrainingListJsonObjectRequest(private val authToken: String?, jsonRequest: JSONObject?, private val requestListener: BounceManager.RequestListener<*>?, method: Int, url: String, requestBody: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, requestBody, listener, errorListener) {
    private val payload: JSONObject? = jsonRequest

    /**
     * Returns a map holding only Authorization; a null authToken makes the !! throw
     * NullPointerException.
     */
    override fun getHeaders(): MutableMap<String, String>? {
        val headers: MutableMap<String, String> = HashMap()

        headers["Authorization"] = authToken!!
        return headers
    }
}
