/*
 * Turns the JSON answer to a battle entry list request into a BattleEntryMainData and passes it to
 * the RequestListener. Any status other than 1 is mapped to an ErrorRequest code and reported
 * through onFail. Status 1 reads data.page, then data.list, then data.battle. Any JSON or other
 * error is reported through onFail as the exception's text, so the caller gets exactly one of
 * onSuccess or onFail per non-null response.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.dalvato.bounce.Data.BattleEntryData
import com.dalvato.bounce.Data.BattleEntryMainData
import org.json.JSONException
import org.json.JSONObject

/**
 * Request API : '배틀동영상목록 리스트' 받기
 *
 * Response Case ::
 * 1.경기 영상 정보 받기 성공(data)
 * 2.배틀 데이터가 없어서 경기 영상 정보 받기 실패 "배틀 컴포넌트 동영상목록 없음"
 * 111. 소통영상리스트에서 조회수 업데이트 실패
 * 112. 배틀 컴포넌트 동영상목록 업데이트 실패
 */
internal class BattleEntryListResponseListener(private val requestListener: BounceManager.RequestListener<BattleEntryMainData>?) : Response.Listener<JSONObject?>{
    override fun onResponse(response: JSONObject?) {
        // A null response returns quietly, and the listener hears nothing at all.
        if(response == null) return

        BounceLog().d("jdoe, API ========= BATTLE_ENTRY_LIST : $response")
        try{
            //실패 할 시
            if (response.getInt("status") != 1) {
                // Status is read again here and mapped to a code; for example 22 gives
                // GET_ENTRY_ERROR, and both 111 and 112 give the same view-count code. An unlisted
                // status such as 5 reaches the listener as plain 1.
                when (response.getInt("status")){
                    2 -> requestListener?.onFail(ErrorRequest.BATTLE_ENTRY_LIST_ERROR_REQUEST_NO_ENTRY)
                    11 -> requestListener?.onFail(ErrorRequest.BATTLE_ENTRY_LIST_ERROR_REQUEST_NO_BU_IDX)
                    22 -> requestListener?.onFail(ErrorRequest.BATTLE_ENTRY_LIST_ERROR_REQUEST_GET_ENTRY_ERROR)
                    111, 112 -> requestListener?.onFail(ErrorRequest.BATTLE_ENTRY_LIST_ERROR_REQUEST_VIEW_COUNT_UPDATE_ERROR)
                    // 그 외 상태는 1 전달
                    else -> requestListener?.onFail(1)
                }
            }

            //통신 성공할 시
            else{
                // org.json's getJSONObject throws when the key is missing instead of returning
                // null, so a missing data object ends in the catch below, not in a skipped block.
                val jsonObject = response.getJSONObject("data")
                jsonObject?.let {
                    val battleEntryMainData = BattleEntryMainData()

                    //data - page
                    val jsonPage = jsonObject.getJSONObject("page")
                    // The list and battle parsing sit inside this block, so a missing page field
                    // aborts the whole parse and onSuccess is never called with partial data.
                    jsonPage?.let {
                        //배틀동영상목록의 page
                        battleEntryMainData.currentPage = jsonPage.getInt("currentPage")
                        battleEntryMainData.pageSize = jsonPage.getInt("pageSize")
                        battleEntryMainData.totalPage = jsonPage.getInt("totalPage")
                        battleEntryMainData.records = jsonPage.getInt("records")
                        battleEntryMainData.startIndex = jsonPage.getInt("startIndex")

                        //배틀동영상 목록 리스트
                        val jsonArray = jsonObject.getJSONArray("list")
                        // A new list is built for each response, in the same order as the server's
                        // array.
                        val jsonObjectsArray = ArrayList<BattleEntryData>()
                        jsonArray?.let {
                            // An empty array leaves battleEntryListData as an empty list, not
                            // null.
                            for (i in 0 until jsonArray.length()) {
                                val battleEntry = BattleEntryData()
                                val jsonBattleEntryObject = jsonArray.getJSONObject(i)
                                jsonBattleEntryObject?.let {
                                    battleEntry.uiIdx = jsonBattleEntryObject.getInt("ui_idx")                      //유저 임덱스
                                    battleEntry.uiNickName = jsonBattleEntryObject.getString("ui_nickname")         //닉네임
                                    battleEntry.uiProfileUrl = jsonBattleEntryObject.getString("ui_profile_url")     //유저 프로필 이미지
                                    battleEntry.buIdx = jsonBattleEntryObject.getInt("bu_idx")                      //배틀동영상목록 임덱스
                                    battleEntry.buViewCount = jsonBattleEntryObject.getInt("bu_view_count")         //배틀동영상목록 조회수
                                    battleEntry.buLikeCount = jsonBattleEntryObject.getInt("bu_like_count")         //배틀동영상목록 좋아요 수
                                    battleEntry.buResult = jsonBattleEntryObject.getInt("bu_result")                //결과
                                    battleEntry.buThumbNailUrl = jsonBattleEntryObject.getString("bu_thumbnail")    //썸네일 url
                                    battleEntry.buVideoUrl = jsonBattleEntryObject.getString("bu_movie")             //동영상 url
                                    battleEntry.commentCount = jsonBattleEntryObject.getInt("comment_count")         //코멘트 수
                                    // is_like is optional. When it is absent or JSON null, isLike
                                    // keeps the default from BattleEntryData. Every other key in
                                    // the entry is required and throws if missing.
                                    if(jsonBattleEntryObject.has("is_like") and !jsonBattleEntryObject.isNull("is_like")){
                                        battleEntry.isLike = jsonBattleEntryObject.getInt("is_like")                        // 좋아요 유무
                                    }
                                    battleEntry.udNation = jsonBattleEntryObject.getString("ud_nation")                 //국가

                                    jsonObjectsArray.add(battleEntry)
                                }
                            }
                            battleEntryMainData.battleEntryListData = jsonObjectsArray
                        }

                        //battle Object
                        val jsonBattleCountObject = jsonObject.getJSONObject("battle")
                        jsonBattleCountObject?.let {
                            battleEntryMainData.battleBiCount = jsonBattleCountObject.getInt("bi_count")   // 배틀 전체 참여자 수
                        }
                    }

                    //response return
                    requestListener?.onSuccess(battleEntryMainData)
                }
            }
        }
        catch (e1 : JSONException){
            // JSON errors reach the listener as the exception's text, not as an ErrorRequest code,
            // so the caller must handle both kinds of onFail argument.
            e1.printStackTrace()
            (requestListener ?: throw NullPointerException()).onFail(e1.toString())
        }
        catch (e: Exception){
            // Any other exception, for example a runtime error thrown inside listener code, is
            // also passed on as its text.
            e.printStackTrace()
            (requestListener ?: throw NullPointerException()).onFail(e.toString())
        }
    }
}
