/*
 * JsonObjectRequest subclass that passes method, url, request body and listeners straight to
 * Volley and keeps jsonRequest and requestListener without overriding any request behavior.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class VersionCheckJsonObjectRequest(jsonRequest: JSONObject?, private val requestListener: BounceManager.RequestListener<*>?, method: Int, url: String, requestBody: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, requestBody, listener, errorListener) {
    private val payload: JSONObject? = jsonRequest

}
