/*
 * Turns a raw Volley network response for a battle result into a BattleResultData object and
 * reports it to the optional RequestListener. onResponse decodes the body bytes with the charset
 * named in the response headers, parses them as JSON and branches on the integer "status". Status
 * 1 fills the data object from the "data" object and its nested "stats" object, then calls
 * onSuccess. Any other status is mapped to an ErrorRequest constant and passed to onFail. Parsing
 * failures are caught and forwarded to onFail as the exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Util.BounceManager.RequestListener
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

internal class BattleResultListener(requestListener: RequestListener<BattleResultData>?) : Response.Listener<NetworkResponse> {

    /**
     * Nullable, and every callback is made through a safe call, so with null the response is still
     * parsed but nobody receives the result.
     */
    private val requestListener: RequestListener<BattleResultData>?

    init {
        this.requestListener = requestListener
    }

    override fun onResponse(response: NetworkResponse?) {
        // A null response returns here without calling either onSuccess or onFail.
        if (response == null) return
        try {
            // parseCharset reads the Content-Type header and falls back to Volley's default
            // charset when the header names none. A name that Charset.forName rejects throws and
            // ends in the generic catch below.
            val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers))
            BounceLog().d("jdoe, API ========= BATTLE_RESULT : " + String(response.data, charset))
            val parsed = String(response.data, charset)
            val responseData = JSONObject(parsed)
            val status = responseData.getInt("status")
            when(status) {
                1 -> {
                    // getJSONObject throws JSONException instead of returning null when "data" is
                    // absent, so a missing object reaches onFail through the catch.
                    val data = responseData.getJSONObject("data")
                    if (data != null) {
                        val battleResultData = BattleResultData()
                        battleResultData.score = data.getInt("score")
                        battleResultData.score1 = data.getInt("score1")
                        battleResultData.score2 = data.getInt("score2")
                        battleResultData.starPoint = data.getInt("starPoint")
                        battleResultData.biIdx = data.getInt("bi_idx")
                        battleResultData.buIdx = data.getInt("bu_idx")
                        battleResultData.rank = data.getInt("rank")
                        // A missing "stats" object or a non-integer field throws before onSuccess
                        // runs. The caller therefore gets either a fully populated object or a
                        // failure, never partial data.
                        val stats = data.getJSONObject("stats")
                        if (stats != null) {
                            battleResultData.totalCount = stats.getInt("totalCount")
                            battleResultData.totalUser = stats.getInt("totalUser")
                            battleResultData.high = stats.getInt("high")
                            battleResultData.low = stats.getInt("low")
                            battleResultData.average = stats.getInt("average")
                        }

                        requestListener?.onSuccess(battleResultData)
                    }
                }
                else -> {
                    // Each listed server code maps to one ErrorRequest constant. For example,
                    // status 32 yields TRAINING_RESULT_ERROR_REQUEST_GET_FILE_NOT_ONE_ERROR, while
                    // an unlisted code such as 5 falls to
                    // USER_INFO_UPLOAD_ERROR_REQUEST_SERVER_ERROR.
                    requestListener?.onFail(
                            when (status) {
                                31 -> {
                                    ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_UPLOAD_ERROR
                                }
                                32 -> {
                                    ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_NOT_ONE_ERROR
                                }
                                33 -> {
                                    ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_FILE_MOVE_ERROR
                                }
                                21 -> {
                                    ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_EMAIL_ERROR
                                }
                                22 -> {
                                    ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_LEVEL_INVERT_INTEGER_ERROR
                                }
                                121 -> {
                                    ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_CURRENT_LEVEL_SELECT_ERROR
                                }
                                122 -> {
                                    ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_RESULT_INSERT_ERROR
                                }
                                123 -> {
                                    ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_UPDATE_ERROR
                                }
                                else -> {
                                    ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_SERVER_ERROR
                                }
                            })

                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Malformed JSON, missing keys and values that are not integers all arrive here and
            // are reported as the exception's string form.
            requestListener?.onFail(e.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            // Catches anything else, such as an unsupported charset name, and reports it the same
            // way.
            requestListener?.onFail(e.toString())
        }
    }
}
