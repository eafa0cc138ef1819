/*
 * Volley JSON request that sends jsonRequest as its body and the caller's token as the
 * Authorization header, and passes the parsed reply to responseListener.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.toolbox.JsonObjectRequest
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONObject

class RankingListAllRequest(
        val token:String?,
        val requestJson: JSONObject?,
        val listener: RequestListener<*>?,
        method: Int, url: String, jsonRequest: JSONObject?,
        responseListener: Response.Listener<JSONObject>,
        errorListener: ErrorListener?) : JsonObjectRequest(method, url, jsonRequest, responseListener, errorListener) {
    /**
     * A new map is created on each call with the token, unchanged, as its sole entry. A null token
     * makes this throw during header lookup.
     */
    override fun getHeaders(): Map<String, String>? {
        val params = HashMap<String, String>()
        params["Authorization"] = token!!
        return params
    }
}
