package com.dalvato.bounce.Util

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.dalvato.bounce.Util.BounceManager.RequestListener
import kotlin.jvm.internal.Ref

/**
 * The byte refs are read only when the body is built, not here, so callers must fill them before
 * the request is sent.
 */
class BattleResultMultipartRequest(
    val email: String?,
    val biIdx: Int?,
    val token: String?,
    val movieUri: Uri?,
    val movieName: String?,
    val movieBytes: Ref.ObjectRef<ByteArray?>,
    val jsonBytes: Ref.ObjectRef<ByteArray?>,
    val listener: RequestListener<*>?,
    method: Int, url: String, responseListener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener?) : VolleyMultipartRequest(method, url, responseListener, errorListener) {

    override fun getByteData(): Map<String, DataPart>?{
        val params = HashMap<String, DataPart>()

        // Without a movieUri no file parts are sent. With one, both byte refs must be non-null or
        // this throws.
        if(null != movieUri) {
            params["fileMovie"] = DataPart("${movieName}", movieBytes.element!!, "video/mp4")
            params["fileJson"] = DataPart("${movieUri}", jsonBytes.element!!, "application/json")

        }
        return params
    }

    override fun getParams():Map<String,String>{
        val params = HashMap<String, String>()
        params["email"] = email!!
        // A null biIdx is sent as the text "null".
        params["bi_idx"] = "${biIdx}"
        return params
    }


    override fun getHeaders(): Map<String, String>{
        val params = HashMap<String, String>()
        params["Authorization"] = token!!
        return params

    }



}
