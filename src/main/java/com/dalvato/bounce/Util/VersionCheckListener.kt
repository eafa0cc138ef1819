/*
 * Extracts the server's current app version from a version-check JSON reply and hands it to the
 * optional RequestListener. Status 1 reads "currentVersion" from the first element of the "data"
 * array and calls onSuccess only when that string is non-empty. Status 11 and status 0 map to
 * ErrorRequest constants, and any other status passes 1 to onFail. Exceptions are only printed, so
 * a malformed reply gives no callback at all.
 */
package com.dalvato.bounce.Util

import android.text.TextUtils
import com.android.volley.Response
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONException
import org.json.JSONObject

internal class VersionCheckListener(requestListener: RequestListener<String>?) : Response.Listener<JSONObject> {

    private val requestListener: RequestListener<String>?

    init {
        this.requestListener = requestListener
    }

    override fun onResponse(response: JSONObject?) {
        if (response == null) return
        BounceLog().d("jdoe, API ========= VERSION_CHECK : $response")
        try {

            val status = response.getInt("status")
            when(status) {
                1 -> {
                    // getJSONArray throws when "data" is missing, and getJSONObject(0) throws when
                    // the array is empty. Both end in the catch below rather than in onFail.
                    val data = response.getJSONArray("data")
                    if (data != null) {
                        val json = data.getJSONObject(0)
                        if (json != null) {
                            val currentVersion = json.getString("currentVersion")
                            // An empty version string ends the call with neither onSuccess nor
                            // onFail.
                            if (!TextUtils.isEmpty(currentVersion)) {
                                requestListener?.onSuccess(currentVersion)
                            }
                        }
                    }
                }
                else -> {
                    requestListener?.onFail(
                            when (status) {
                                11 -> {
                                    ErrorRequest.VERSION_CHECK_ERROR_REQUEST_OS_EMPTY_DATA
                                }
                                0 -> {
                                    ErrorRequest.VERSION_CHECK_ERROR_REQUEST_ERROR
                                }
                                else -> {
                                    1
                                }
                            })
                }
            }
        } catch (e: JSONException) {
            // These catches only print the stack trace and never call onFail, so the caller must
            // not rely on receiving a callback for every reply.
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
