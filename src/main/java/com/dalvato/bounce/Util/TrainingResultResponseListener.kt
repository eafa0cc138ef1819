/*
 * Handles the raw NetworkResponse of a training-level result upload. It decodes the body bytes
 * with the charset named in the headers and parses them as JSON. Statuses 1, 2 and 3 all count as
 * success and yield a TrainingResultData that keeps the status, so the caller can tell them apart.
 * Other statuses map to ErrorRequest codes, and decoding or parsing errors reach onFail as
 * exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingResultData
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * Request API : Training_Level_Result
 *
 * Response Case ::
 * 3.레벨업 실패(data)
 * 2.레벨업 성공(data)
 * 1.레벨업 해도 되고 안해도 되는 상태(data)
 * 22.범위가 아닌 level 값을 입력하였습니다.
 * 21.유저 기본 정보가 없습니다.
 * 31.영상파일 업로드 실패
 * 121.dr_user_info에서 sl_level 얻어오는데 실패하였습니다.
 * 122.dr_user_training_level_result에 훈련 결과값을 '저장'하는데 실패하였습니다.
 * 123.dr_user_training_level 'update'에 실패하였습니다.
 * 32.업로드된 파일이 존재하지 않거나 한개가 아닙니다.
 *
 * 33.파일을 이동시키는데 실패하였습니다.
 */
internal class TrainingResultResponseListener(private val requestListener: BounceManager.RequestListener<TrainingResultData>?) : Response.Listener<NetworkResponse>{
    /**
     * A null response returns without notifying the listener.
     */
    override fun onResponse(response: NetworkResponse?) {
        if(response == null) return

        try{
            // Volley's parseCharset takes the charset from Content-Type and falls back to
            // ISO-8859-1 when none is given. An unknown name makes Charset.forName throw, which
            // lands in the generic catch.
            val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers))
            // The body is decoded once for this log and again for parsing, each with the same
            // charset.
            BounceLog().d("jdoe, API ========= TRAINING_RESULT : " + String(response.data, charset))

            // 결과 받아오기
            val resultResponse = JSONObject(String(response.data, charset))
            // 성공
            if (resultResponse.getInt("status") == 1 || resultResponse.getInt("status") == 2
                || resultResponse.getInt("status") == 3) {
                // The data object is required for all three success statuses. If it is missing,
                // getJSONObject throws and the result goes to onFail.
                val jsonObject = resultResponse.getJSONObject("data")
                jsonObject?.let {
                    //현재 레벨 결과값
                    val trainingResultData = TrainingResultData()
                    // The status is copied from the outer object, not from data, so a result of 2
                    // keeps the value 2 here.
                    trainingResultData.status = resultResponse.getInt("status")
                    trainingResultData.score = jsonObject.getInt("score")
                    trainingResultData.level = jsonObject.getInt("level")
                    trainingResultData.levelUp = jsonObject.getInt("levelUp")
                    trainingResultData.levelDesc = jsonObject.getString("levelDesc")
                    trainingResultData.score1 = jsonObject.getInt("score1")
                    trainingResultData.score2 = jsonObject.getInt("score2")
                    // The JSON key starPoint is read into the field startPoint.
                    trainingResultData.startPoint = jsonObject.getInt("starPoint")

                    //suggest level
                    val jsonArray = jsonObject.getJSONArray("suggestLevels")
                    val jsonObjectsLevelArray = ArrayList<TrainingLevelData>()
                    // Each suggested level needs all five sl_ keys. One missing key aborts the
                    // whole result.
                    for (l in 0 until jsonArray.length()) {
                        val trainingLevel = TrainingLevelData()
                        val jsonLevelObject = jsonArray.getJSONObject(l)
                        jsonLevelObject?.let {
                            trainingLevel.number = jsonLevelObject.getInt("sl_number")
                            trainingLevel.title = jsonLevelObject.getString("sl_title")
                            trainingLevel.thumbnail = jsonLevelObject.getString("sl_thumbnail")
                            trainingLevel.videoUrl = jsonLevelObject.getString("sl_movie")
                            trainingLevel.videoJson = jsonLevelObject.getString("sl_json")

                            jsonObjectsLevelArray.add(trainingLevel)
                        }
                    }

                    //suggest level array data
                    trainingResultData.levelListData = jsonObjectsLevelArray

                    //response return
                    requestListener?.onSuccess(trainingResultData)
                }
            }
            // 실패
            else {
                // For example, 32 gives GET_FILE_NOT_ONE_ERROR. An unlisted status such as 99
                // falls to USER_INFO_UPLOAD_ERROR_REQUEST_SERVER_ERROR instead of a plain 1.
                when (resultResponse.getInt("status")){
                    21 -> requestListener?.onFail(ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_EMAIL_ERROR)
                    22 -> requestListener?.onFail(ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_LEVEL_INVERT_INTEGER_ERROR)
                    31 -> requestListener?.onFail(ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_UPLOAD_ERROR)
                    32 -> requestListener?.onFail(ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_NOT_ONE_ERROR)
                    33 -> requestListener?.onFail(ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_FILE_MOVE_ERROR)
                    121 -> requestListener?.onFail(ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_CURRENT_LEVEL_SELECT_ERROR)
                    122 -> requestListener?.onFail(ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_RESULT_INSERT_ERROR)
                    123 -> requestListener?.onFail(ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_UPDATE_ERROR)
                    else -> requestListener?.onFail(ErrorRequest.USER_INFO_UPLOAD_ERROR_REQUEST_SERVER_ERROR)
                }
            }

        }
        catch (e1 : JSONException){
            // A JSON error, including a body that is not valid JSON, goes to onFail as the
            // exception's text.
            e1.printStackTrace()
            (requestListener ?: throw NullPointerException()).onFail(e1.toString())
        }
        catch (e: Exception){
            // Other exceptions, such as an unsupported charset name, are also reported as their
            // text.
            e.printStackTrace()
            (requestListener ?: throw NullPointerException()).onFail(e.toString())
        }
    }
}
