/*
 * Turns the server's JSON reply to a battle-entry like request into calls on a
 * RequestListener<Int>. The reply's status field picks the path: status 1 delivers the like counts
 * found in data, four known status values map to ErrorRequest codes, and any other status ends in
 * onFail with code 1. A null reply or a null listener ends with no callback.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

internal class BattleEntryLikeListener(private val listener: BounceManager.RequestListener<Int>?) : Response.Listener<JSONObject?> {
    override fun onResponse(response: JSONObject?) {
        if (response == null) return

        BounceLog().d("devuser, API ========= BATTLE_ENTRY_LIKE : $response")
        try {
            // getInt throws JSONException when status is missing or not a number, and that lands
            // in the catch below.
            when (response.getInt("status")) {
                1 -> {
                    val jsonDataArray = response.getJSONArray("data")
                    jsonDataArray?.let {
                        val cnt = jsonDataArray.length()
                        // onSuccess runs once per array element, so a data array with two entries
                        // reports two counts, and an empty array reports neither success nor
                        // failure.
                        for (k in 0 until cnt) {
                            val data = jsonDataArray.getJSONObject(k)
                            data?.let {
                                val goodCount = data.getInt("bu_like_count")
                                listener?.onSuccess(goodCount)
                            }
                        }
                    }
                }
                31 -> {
                    listener?.onFail(ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_QUERY_ERROR)
                }
                32 -> {
                    listener?.onFail(ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_UPDATE_COUNT_ERROR)
                }
                33 -> {
                    listener?.onFail(ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_SELECT_USER_ERROR)
                }
                12 -> {
                    listener?.onFail(ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_DB_CONNECTION_ERROR)
                }
                else -> {
                    // any other status is reported as error code 1
                    listener?.onFail(1)
                }
            }
        } catch (je: JSONException) {
            je.printStackTrace()
            // The exception's text is passed on in place of a numeric code, after the stack trace
            // is printed.
            listener?.onFail(je.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onFail(e.toString())
        }
    }
}
