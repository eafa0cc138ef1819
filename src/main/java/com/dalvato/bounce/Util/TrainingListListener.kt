/*
 * Builds a TrainingMainData from a training list reply and delivers it to a
 * RequestListener<TrainingMainData>. On status 1 the data object is read in three parts: the
 * user's numbers, title and description, the stage's texts, and a levels array that becomes a list
 * of TrainingLevelData. Status 11 and 21 map to ErrorRequest codes and any other status to code 1.
 * Any exception while reading stops the build and reports its text instead, and a null reply ends
 * with no callback.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingMainData
import org.json.JSONException
import org.json.JSONObject

internal class TrainingListListener(private val listener: BounceManager.RequestListener<TrainingMainData>?) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        if (response == null) return

        BounceLog().d("devuser, API ========= TRAINING_LIST_DATA : $response")
        try {
            when (response.getInt("status")) {
                1 -> {
                    // Each getInt and getString below throws when its key is missing, so one
                    // absent field drops the whole result and the listener gets only onFail.
                    val data = response.getJSONObject("data")
                    val tmData = TrainingMainData()
                    tmData.currentStage = data.getInt("currentStage")
                    // The user object and the stage object both carry si_number, and the two
                    // values go into separate fields.
                    val userData = data.getJSONObject("user")
                    tmData.userSiNumber = userData.getInt("si_number")
                    tmData.userSlNumber = userData.getInt("sl_number")
                    tmData.userTitle    = userData.getString("ld_title")
                    tmData.userDesc     = userData.getString("ld_desc")
                    val stageData = data.getJSONObject("stage")
                    tmData.siNumber     = stageData.getInt("si_number")
                    tmData.siTitle      = stageData.getString("si_title")
                    tmData.siSubTitle   = stageData.getString("si_sub_title")
                    tmData.siDesc       = stageData.getString("si_desc")
                    val levelsData = data.getJSONArray("levels")
                    val tlDataList = ArrayList<TrainingLevelData>()
                    // Levels keep the order of the array, so with three entries the list holds
                    // entries 0, 1 and 2 in that order.
                    for (k in 0 until levelsData.length()) {
                        val tlData = TrainingLevelData()
                        val sinData = levelsData.getJSONObject(k)
                        // An entry that comes back null is skipped, so the list can be shorter
                        // than the array.
                        if (sinData != null) {
                            tlData.IDX          = sinData.getInt("sl_idx")
                            tlData.number       = sinData.getInt("sl_number")
                            tlData.title        = sinData.getString("sl_title")
                            tlData.desc         = sinData.getString("sl_desc")
                            tlData.thumbnail    = sinData.getString("sl_thumbnail")
                            tlData.videoUrl     = sinData.getString("sl_movie")
                            // sl_json and sl_guide are stored as raw strings and are not parsed
                            // here.
                            tlData.videoJson    = sinData.getString("sl_json")
                            tlData.videoGuide   = sinData.getString("sl_guide")
                            tlData.time         = sinData.getInt("sl_time")
                            tlData.limit        = sinData.getInt("sl_limit")

                            tlDataList.add(tlData)
                        }
                    }
                    tmData.levelListData = tlDataList
                    // onSuccess runs once, and only after every level has been read.
                    listener?.onSuccess(tmData)
                }
                11 -> {
                    listener?.onFail(ErrorRequest.TRAINING_LIST_DATA_ERROR_REQUEST_USER_ERROR)
                }
                21 -> {
                    listener?.onFail(ErrorRequest.TRAINING_LIST_DATA_ERROR_REQUEST_NO_EMAIL)
                }
                else -> {
                    // any other status is reported as error code 1
                    listener?.onFail(1)
                }
            }
        } catch (je: JSONException) {
            je.printStackTrace()
            listener?.onFail(je.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onFail(e.toString())
        }
    }
}
