/*
 * Wraps a Volley JSON request for deleting a battle entry and adds the token as the Authorization
 * header. Volley asks for headers when it sends, so a null token fails at that point and not at
 * construction.
 */
package com.dalvato.bounce.Util

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * Request API : BattleEntryDelete
 */
class BattleEntryDeleteRequest(private val token: String?,
                               private val requestBody: JSONObject?,
                               private val requestListener: BounceManager.RequestListener<*>?,
                               method: Int,
                               url: String?,
                               jsonRequest: JSONObject?,
                               listener: Response.Listener<JSONObject?>,
                               errorListener: Response.ErrorListener
): JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {
    /**
     * Volley calls this on each attempt. It builds a new single-entry map, so no other custom
     * headers are sent with this request.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            // A null token throws NullPointerException here, and the request is never sent without
            // authorization.
            put("Authorization", token ?: throw NullPointerException())
        }
    }
}
