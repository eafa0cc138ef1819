/*
 * Turns the JSON answer to a login request into a LoginData for the RequestListener. A status
 * other than 1 becomes an ErrorRequest code. Status 1 copies the fields of the data object, and
 * reads the event fields only when event is 1. Parse failures reach onFail as exception text.
 */
package com.dalvato.bounce.Util

import com.android.volley.Response
import com.dalvato.bounce.Data.LoginData
import org.json.JSONException
import org.json.JSONObject

/**
 * Request API : 이메일과 비밀번호 전송해 로그인 값받기
 *
 * Response Case ::
 * 1.로그인성공
 * 2.유효하지않은 유저입니다
 * 21.회원가입되지않은 유저 또는 비밀번호 일치하지 않음
 * 11.DB 연결 실패
 * 12.공지사항
 * 22.비밀번호 일치하지 않음
 *
 */
internal class LoginResponseListener(private val requestListener: BounceManager.RequestListener<LoginData>?) : Response.Listener<JSONObject>{
    override fun onResponse(response: JSONObject?) {
        // A null response is ignored, so the caller gets neither callback.
        if(response == null) return

        // 응답에 토큰이 포함되어 있으므로 상태값만 기록
        BounceLog().d("jdoe, API ========= DO_LOGIN : status=${response.optInt("status")}")
        try{
            //실패 할 시
            if (response.getInt("status") != 1) {
                // For example, 22 gives INVALID_PASSWORD and 2 gives the EMAIL code. Any unlisted
                // status reaches the listener as 1.
                when (response.getInt("status")){
                    11 -> requestListener?.onFail(ErrorRequest.DO_LOGIN_ERROR_REQUEST_CONNECT_DB)
                    12 -> requestListener?.onFail(ErrorRequest.DO_LOGIN_ERROR_REQUEST_NOTICE)
                    21 -> requestListener?.onFail(ErrorRequest.DO_LOGIN_ERROR_REQUEST_EMPTY_USER_INFO)
                    22 -> requestListener?.onFail(ErrorRequest.DO_LOGIN_ERROR_REQUEST_INVALID_PASSWORD)
                    2 -> requestListener?.onFail(ErrorRequest.DO_LOGIN_ERROR_REQUEST_EMAIL)
                    // 그 외 상태는 1 전달
                    else -> requestListener?.onFail(1)
                }
            }
            //통신 성공할 시
            else{
                //로그인 데이터
                val loginData = LoginData()
                //token
                val jsonObject = response.getJSONObject("data")
                // Inside with, getString and getInt read from the data object. Every key here is
                // required, and one missing key sends control to the catch with no LoginData
                // delivered.
                with(jsonObject){
                    loginData.webToken = getString("webToken")
                    loginData.memberIDX = getInt("mbr_idx")
                    loginData.uiIndex = getInt("ui_idx")
                    loginData.email = getString("email")
                    loginData.nation = getString("nation")
                    loginData.language = getString("lang")
                    loginData.nickName = getString("nicknm")
                    loginData.profileImageUrl = getString("imgpath")
                    loginData.eventUse = getInt("event")
                    // eventId, eventImage and eventUrl are required only when event is 1. With
                    // event 0 they are not read and keep their LoginData defaults.
                    if(jsonObject.getInt("event") == 1){
                        loginData.eventID = getInt("eventId")
                        loginData.eventImageUrl = getString("eventImage")
                        loginData.eventUrl = getString("eventUrl")
                    }
                }

                // onSuccess is reached only when every required field parsed.
                requestListener?.onSuccess(loginData)
            }
        }
        catch (e1 : JSONException){
            // A JSON error is sent as the exception's text, not as an ErrorRequest code.
            e1.printStackTrace()
            (requestListener ?: throw NullPointerException()).onFail(e1.toString())
        }
        catch (e: Exception){
            // Other exceptions also go to onFail as their text.
            e.printStackTrace()
            (requestListener ?: throw NullPointerException()).onFail(e.toString())
        }
    }
}
