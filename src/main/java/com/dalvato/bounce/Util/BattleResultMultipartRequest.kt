/*
 * Builds a multipart upload that sends the email and bi_idx as text fields and an Authorization
 * header from token. When movieUri is set, it also sends an MP4 part and a JSON part. Each
 * override builds a fresh map on every call.
 */
package com.dalvato.bounce.Util

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.dalvato.bounce.Util.BounceManager.RequestListener

class BattleResultMultipartRequest(
    val email: String?,
    val biIdx: Int?,
    val token: String?,
    val movieUri: Uri?,
    val movieName: String?,
    val movieBytes: ByteArray?,
    val jsonBytes: ByteArray?,
    val listener: RequestListener<*>?,
    method: Int, url: String, responseListener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener?) : VolleyMultipartRequest(method, url, responseListener, errorListener) {

    override fun getByteData(): Map<String, DataPart>?{
        val params = HashMap<String, DataPart>()

        // Without a movieUri no file parts are sent. With one, both byte arrays must be non-null or
        // this throws.
        if(null != movieUri) {
            // The part name comes from a string template, so a null movieName becomes the file
            // name "null" rather than failing.
            params["fileMovie"] = DataPart("${movieName}", movieBytes!!, "video/mp4")
            params["fileJson"] = DataPart("${movieUri}", jsonBytes!!, "application/json")

        }
        return params
    }

    /**
     * email must be non-null or this throws. biIdx also goes through a template, so 5 is sent as
     * "5" and null as the text "null".
     */
    override fun getParams():Map<String,String>{
        val params = HashMap<String, String>()
        params["email"] = email!!
        params["bi_idx"] = "${biIdx}"
        return params
    }


    /**
     * The token is used unchanged as the Authorization value, and a null token throws here.
     */
    override fun getHeaders(): Map<String, String>{
        val params = HashMap<String, String>()
        params["Authorization"] = token!!
        return params

    }



}
