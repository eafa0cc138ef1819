/*
 * Multipart Volley request that sends email and level as form fields, an optional JSON file part,
 * and the auth token as the Authorization header.
 */
package com.dalvato.bounce.Util

import android.net.Uri

import com.android.volley.NetworkResponse
import com.android.volley.Response

class TrainingResultMultipartRequest(private val email: String?, private val level: Int?, private val authToken: String?, fUri: Uri?, byte: ByteArray?, private val requestListener: BounceManager.RequestListener<*>?, method: Int, url: String, listener: Response.Listener<NetworkResponse>, errorListener: Response.ErrorListener) : VolleyMultipartRequest(method, url, listener, errorListener) {

    private val fileUri = fUri
    private val fileBytes = byte

    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()

        headers["Authorization"] = authToken!!
        return headers
    }

    /**
     * Adds the fileJson part only when fileUri is set, named by the Uri's string form. In that
     * case fileBytes must be non-null, or the !! throws.
     */
    override fun getByteData(): MutableMap<String, VolleyMultipartRequest.DataPart>? {
        val params: MutableMap<String, VolleyMultipartRequest.DataPart> = HashMap()

        if(fileUri != null)
        {
            params["fileJson"] = VolleyMultipartRequest.DataPart(fileUri.toString(), fileBytes!!, "application/json")
        }

        return params
    }

    /**
     * Both values are required, since a null email or level throws NullPointerException; level 3
     * is sent as the text 3.
     */
    override fun getParams(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["email"] = email!!
        params["level"] = level!!.toString()

        return params
    }
}
