/*
 * Posts jsonRequest through Volley's JsonObjectRequest, sends token as Authorization, and delivers
 * the parsed JSONObject to responseListener.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.toolbox.JsonObjectRequest
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONObject

class RankingListCountryRequest(
    val token:String?,
    val requestJson: JSONObject?,
    val listener: RequestListener<*>?,
    method: Int, url: String, jsonRequest: JSONObject?,
    responseListener: Response.Listener<JSONObject>,
    errorListener: ErrorListener?) : JsonObjectRequest(method, url, jsonRequest, responseListener, errorListener) {
    /**
     * Only Authorization is set, and the token is used as given. Because of the !!, a null token
     * throws here instead of omitting the header.
     */
    override fun getHeaders(): Map<String, String>? {
        val params = HashMap<String, String>()
        params["Authorization"] = token!!
        return params
    }
}
