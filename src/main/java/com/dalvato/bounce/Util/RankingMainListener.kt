/*
 * Parses the server reply to the ranking main request into a BattleMainData that holds paging
 * fields and a list of BattleData, then passes it to an optional callback. On status 1 it reads
 * data.page and then data.list entry by entry, parsing each entry's battle_info string as a JSON
 * object of its own. A missing key or wrong type throws, and the catch blocks turn that into
 * onFail with the exception text, so one bad entry fails the whole reply and no partial list
 * reaches onSuccess. Other statuses go to onFail with an ErrorRequest code, or 1 when unmapped,
 * and a null reply is ignored.
 */
package com.dalvato.bounce.Util

import android.text.TextUtils

import com.android.volley.Response
import com.dalvato.bounce.Data.BattleData
import com.dalvato.bounce.Data.BattleMainData

import org.json.JSONException
import org.json.JSONObject

internal class RankingMainListener(
        private val listener: BounceManager.RequestListener<BattleMainData>?)
    : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {

        if (response == null) {
            return
        }

        BounceLog().d("jdoe, API ========= RANKING_MAIN : " + response)

        try {
            val status = response.getInt("status")
            // Fallback for statuses other than 11, 12, 13 and 21.
            var error = 1

            if (status == 1) {
                val dataObject = response.getJSONObject("data")
                if (dataObject != null) {
                    val data = BattleMainData()

                    // A missing page key makes getJSONObject throw, so the list below is read only
                    // after all five paging fields were read.
                    val pageObject = dataObject.getJSONObject("page")
                    if (pageObject != null) {
                        data.currentPage = pageObject.getInt("currentPage")
                        data.pageSize = pageObject.getInt("pageSize")
                        data.totalPage = pageObject.getInt("totalPage")
                        data.records = pageObject.getInt("records")
                        data.startIndex = pageObject.getInt("startIndex")

                        val battleDataArray = dataObject.getJSONArray("list")
                        // Built fresh for each reply and assigned to data only after every entry
                        // parsed; entries keep the order the server sent.
                        val battleDataList = ArrayList<BattleData>()
                        if (battleDataArray != null) {
                            val battleDataSize = battleDataArray.length()

                            for (i in 0 until battleDataSize) {
                                val battleData = BattleData()

                                val dataBattleObject = battleDataArray.getJSONObject(i)
                                if (dataBattleObject != null) {

                                    battleData.biIdx = dataBattleObject.getInt("bi_idx")
                                    battleData.blTitle = dataBattleObject.getString("bl_title")
                                    battleData.blDesc = dataBattleObject.getString("bl_desc")
                                    battleData.biStart = dataBattleObject.getString("bi_start")
                                    battleData.biEnd = dataBattleObject.getString("bi_end")
                                    battleData.biCount = dataBattleObject.getInt("bi_count")
                                    battleData.slIdx = dataBattleObject.getInt("sl_idx")
                                    battleData.slNumber = dataBattleObject.getInt("sl_number")
                                    battleData.slThumbNail = dataBattleObject.getString("sl_thumbnail")
                                    battleData.slIcon = dataBattleObject.getString("sl_icon")
                                    battleData.slVideoUrl = dataBattleObject.getString("sl_movie")
                                    battleData.slVideoJsonUrl = dataBattleObject.getString("sl_json")
                                    battleData.slTime = dataBattleObject.getInt("sl_time")
                                    battleData.enable = dataBattleObject.getInt("enable")

                                    // battle_info holds a nested JSON document as a string
                                    val battleInfo = dataBattleObject.getString("battle_info")
                                    if (!TextUtils.isEmpty(battleInfo)) {
                                        // A non-empty string that is not JSON object text makes
                                        // this constructor throw and fails the whole reply. An
                                        // empty string skips the block and leaves userTotal and
                                        // userUnique untouched.
                                        val battleInfoObject = JSONObject(battleInfo)
                                        battleData.userTotal = battleInfoObject.getInt("user_total")
                                        battleData.userUnique = battleInfoObject.getInt("user_unique")
                                    }

                                    battleDataList.add(battleData)
                                }
                            }
                            data.battleListData = battleDataList
                        }
                    }

                    // onSuccess runs inside the try, so an exception thrown by the callback itself
                    // is also caught and reported back to the same listener through onFail.
                    if (listener != null) {
                        listener.onSuccess(data)
                    }
                }
            } else {

                when (status) {
                    // Each mapped status yields a BATTLE_MAIN_LIST code; for example, status 13
                    // gives the query error code and status 14 keeps the fallback 1.
                    11 -> error = ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_PAGE_NUMBER_ERROR
                    12 -> error = ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_DB_ERROR
                    13 -> error = ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_QUERY_ERROR
                    21 -> error = ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_GET_BATTLE_INFO_ERROR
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
