/*
 * Parses the battle main list response from Volley into a BattleMainData and reports it through
 * the optional BounceManager.RequestListener. onResponse reads status first. Status 1 leads to the
 * page fields and each list record being copied into BattleData objects, and any other value
 * becomes an ErrorRequest code for onFail. Every parse error, including one in a single record,
 * ends in onFail with the exception text, so onSuccess is only reached after the whole list has
 * parsed.
 */
package com.dalvato.bounce.Util

import android.text.TextUtils

import com.android.volley.Response
import com.dalvato.bounce.Data.BattleData
import com.dalvato.bounce.Data.BattleMainData

import org.json.JSONException
import org.json.JSONObject

internal class BattleMainListResponseListener(private val requestListener: BounceManager.RequestListener<BattleMainData>?) : Response.Listener<JSONObject?> {

    /**
     * A null response returns at once, and the listener hears nothing.
     */
    override fun onResponse(rawResp: JSONObject?) {
        if (rawResp == null)
            return

        BounceLog().d("jdoe, API ========= BATTLE_MAIN_LIST : $rawResp")

        try {
            val status = rawResp.getInt("status")

            // Only status 1 counts as success. Its data object must hold page and list, because
            // org.json getJSONObject and getJSONArray throw JSONException for a missing key rather
            // than returning null.
            if (status == 1) {
                val dataObject = rawResp.getJSONObject("data")
                if (dataObject != null) {
                    val battleMainData = BattleMainData()

                    val pageObject = dataObject.getJSONObject("page")
                    if (pageObject != null) {
                        battleMainData.currentPage = pageObject.getInt("currentPage")
                        battleMainData.pageSize = pageObject.getInt("pageSize")
                        battleMainData.totalPage = pageObject.getInt("totalPage")
                        battleMainData.records = pageObject.getInt("records")
                        battleMainData.startIndex = pageObject.getInt("startIndex")

                        val listArray = dataObject.getJSONArray("list")
                        // The list is built in full before it is stored, so a record that throws
                        // partway through leaves battleMainData without a list and skips
                        // onSuccess.
                        val battleDataList = ArrayList<BattleData>()
                        if (listArray != null) {
                            val battleListLength = listArray.length()

                            for (i in 0 until battleListLength) {
                                val battleData = BattleData()

                                val slObject = listArray.getJSONObject(i)
                                if (slObject != null) {
                                    battleData.biIdx = slObject.getInt("bi_idx")
                                    battleData.blTitle = slObject.getString("bl_title")
                                    battleData.blDesc = slObject.getString("bl_desc")
                                    battleData.biStart = slObject.getString("bi_start")
                                    battleData.biEnd = slObject.getString("bi_end")
                                    battleData.biCount = slObject.getInt("bi_count")
                                    battleData.slIdx = slObject.getInt("sl_idx")
                                    battleData.slNumber = slObject.getInt("sl_number")
                                    battleData.slThumbNail = slObject.getString("sl_thumbnail")
                                    battleData.slIcon = slObject.getString("sl_icon")
                                    battleData.slVideoUrl = slObject.getString("sl_movie")
                                    battleData.slVideoJsonUrl = slObject.getString("sl_json")

                                    battleData.slTime = slObject.getInt("sl_time")
                                    battleData.enable = slObject.getInt("enable")

                                    // battle_info holds a nested JSON object encoded as a string
                                    val battleInfoString = slObject.getString("battle_info")
                                    // An empty battle_info string skips the counts, leaving
                                    // userTotal and userUnique as BattleData holds them. Non-empty
                                    // text that is not valid JSON throws and fails the whole
                                    // response.
                                    if (!TextUtils.isEmpty(battleInfoString)) {
                                        val battleInfoObject = JSONObject(battleInfoString)

                                        battleData.userTotal = battleInfoObject.getInt("user_total")
                                        battleData.userUnique = battleInfoObject.getInt("user_unique")
                                    }

                                    battleDataList.add(battleData)
                                }
                            }

                            battleMainData.battleListData = battleDataList
                        }
                    }

                    // Called once, after all records are parsed; the listener gets battleListData
                    // in the server's list order.
                    requestListener?.onSuccess(battleMainData)
                }
            } else {
                // Known failure codes map to ErrorRequest constants; for example, status 12 gives
                // BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_DB_ERROR. Any other value, such as 5,
                // falls through to the plain code 1.
                val errorRequest = if (status == 21)
                    ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_GET_BATTLE_INFO_ERROR
                else if (status == 11)
                    ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_PAGE_NUMBER_ERROR
                else if (status == 12)
                    ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_DB_ERROR
                else if (status == 13)
                    ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_QUERY_ERROR
                else
                    1

                requestListener?.onFail(errorRequest)
            }
        } catch (jse: JSONException) {
            // Both handlers pass the exception's toString text to onFail instead of an
            // ErrorRequest code.
            jse.printStackTrace()

            requestListener?.onFail(jse.toString())
        } catch (e: Exception) {
            e.printStackTrace()

            requestListener?.onFail(e.toString())
        }

    }
}
