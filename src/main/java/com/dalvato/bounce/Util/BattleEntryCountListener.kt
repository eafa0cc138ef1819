/*
 * Parses the server reply to a battle entry count request and hands the result to an optional
 * callback. onResponse reads the integer status. On 1 it copies totals, and when allowed score
 * figures, from the data array into one BattleEntryCountData and calls onSuccess. Otherwise it
 * maps known statuses to ErrorRequest codes and calls onFail with that int. Exceptions reach
 * onFail as their text, and a null reply returns without any callback.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.dalvato.bounce.Data.BattleEntryCountData

import org.json.JSONException
import org.json.JSONObject

internal class BattleEntryCountListener(
        private val listener: BounceManager.RequestListener<BattleEntryCountData>?)
    : Response.Listener<JSONObject?> {

    override fun onResponse(response: JSONObject?) {

        if (response == null) {
            return
        }

        BounceLog().d("jdoe, API ========= BATTLE_ENTRY_COUNT : " + response)

        try {
            val status = response.getInt("status")
            // Fallback code for statuses other than the four mapped below; for example, status 5
            // ends in onFail(1).
            var error = 1

            if (status == 1) {
                val dataArray = response.getJSONArray("data")
                if (dataArray != null) {
                    val data = BattleEntryCountData()

                    val size = dataArray.length()
                    var i = 0
                    // Every entry writes into the same object, so with two entries the second
                    // one's totals and scores overwrite the first. An empty array still calls
                    // onSuccess with an object no field of which was set here.
                    while (i < size) {
                        val jsonData = dataArray.getJSONObject(i)
                        if (jsonData != null) {
                            data.totalCount = jsonData.getInt("total_count")
                            data.totalUser = jsonData.getInt("total_user")

                            // Score fields are only read when the response carries no null values
                            val responseText = response.toString()
                            // The check scans the text of the whole response. A null anywhere in
                            // it, even in another entry, skips these three reads for every entry
                            // and leaves those fields as they were.
                            if (!responseText.contains("null")) {
                                data.highScore = jsonData.getInt("high")
                                data.lowScore = jsonData.getInt("low")
                                data.average = jsonData.getInt("average")
                            }
                        }
                        i++
                    }

                    if (listener != null) {
                        listener.onSuccess(data)
                    }
                }
            } else {

                when (status) {
                    12 -> error = ErrorRequest.BATTLE_ENTRY_COUNT_ERROR_REQUEST_DB_CONNECT_ERROR
                    21 -> error = ErrorRequest.BATTLE_ENTRY_COUNT_ERROR_REQUEST_NOT_VALID
                    999 -> error = ErrorRequest.BATTLE_ENTRY_COUNT_ERROR_REQUEST_DB_QUERY_ERROR
                    997 -> error = ErrorRequest.BATTLE_ENTRY_COUNT_ERROR_REQUEST_SELECT_ERROR
                }

                if (listener != null) {
                    listener.onFail(error)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            listener?.onFail(e.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onFail(e.toString())
        }

    }
}
