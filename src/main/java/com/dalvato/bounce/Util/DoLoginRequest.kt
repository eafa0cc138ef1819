/*
 * Plain Volley JSON request: jsonRequest is sent as the body, and the parsed reply goes to
 * responseListener or the error to errorListener.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.toolbox.JsonObjectRequest
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONObject

/**
 * With no getHeaders override, Volley's default empty header map is used, so no Authorization
 * header is sent.
 */
class DoLoginRequest(
    val requestJson: JSONObject?,
    val listener: RequestListener<*>?,
    method: Int, url: String, jsonRequest: JSONObject?,
    responseListener: Response.Listener<JSONObject>,
    errorListener: ErrorListener?) : JsonObjectRequest(method, url, jsonRequest, responseListener, errorListener) {

}
