/*
 * Wraps a Volley JSON request so that every send carries the session token as its Authorization
 * header. Volley calls getHeaders when it builds the request, so the token must be non-null by
 * then.
 */
package com.dalvato.bounce.Util

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * Request API : 토큰'token'전송해 '배틀동영상목록 Count' 받기
 */
class BattleEntryCountRequest(private val token: String?,
                              private val requestBody: JSONObject?,
                              private val requestListener: BounceManager.RequestListener<*>?,
                              method: Int,
                              url: String?,
                              jsonRequest: JSONObject?,
                              listener: Response.Listener<JSONObject?>,
                              errorListener: Response.ErrorListener
): JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * Volley calls this on each attempt. It returns a fresh map holding only the Authorization
     * entry, and the token is sent as given with no scheme prefix added.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            // A null token makes this throw NullPointerException instead of sending the header
            // with no value.
            put("Authorization", token ?: throw NullPointerException())
        }
    }

}
