package com.dalvato.bounce.Util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.dalvato.bounce.Data.AreaRankingData
import com.dalvato.bounce.Data.BattleChallengeVideoData
import com.dalvato.bounce.Data.BattleEntryCountData
import com.dalvato.bounce.Data.BattleEntryMainData
import com.dalvato.bounce.Data.BattleMainData
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.CommentData
import com.dalvato.bounce.Data.LoginData
import com.dalvato.bounce.Data.MainProfileData
import com.dalvato.bounce.Data.RankingData
import com.dalvato.bounce.Data.TrainingMainData
import com.dalvato.bounce.Data.TrainingMapSlideBarData
import com.dalvato.bounce.Data.TrainingResultData

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.text.ParseException

import org.json.JSONException
import org.json.JSONObject

open class BounceManager {
    private val defaultValue: Int = -9999
    private var instance: BounceManager? = null

    private fun hasKey(obj: JSONObject?, key: String): Boolean {
        try {
            if (obj != null && obj.has(key)) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    companion object {
        var CONTENTS_CLICK_TYPE_ENTER = 1
        var CONTENTS_CLICK_TYPE_DO_EXERCISE = 2
        var CONTENTS_CLICK_TYPE_END_EXERCISE = 3
        var CONTENTS_CLICK_TYPE_DO_GUIDE = 4
        var CONTENTS_CLICK_TYPE_END_GUIDE = 5
    }

    interface RequestListener<T> : Serializable {
        @Throws(ParseException::class)
        fun onSuccess(resultData: T)

        fun onFail(errorMsg: String?)

        fun onFail(errorCode: Int?)
    }

    @Synchronized
    fun getInstance(): BounceManager? {
        if (instance == null) {
            instance = BounceManager()
        }
        return instance
    }

    fun getTextEmptyCheck(text: String): Boolean {
        return TextUtils.isEmpty(text) || text == "null"
    }

    // 유저 프로필 정보 획득
    fun getPublicProfile(
        requestQueue: RequestQueue,
        listener: RequestListener<MainProfileData>?,
        bounceToken: String?,
        bounceEmail: String?,
        if_idx_nick: String?,
        mode: String?,
        page: Int?,
        isIfIdx: Boolean?
    ) {
        var def = 1
        val url = "http://server.example:8081/api/users/profile/public"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            if (isIfIdx!!) {
                json.put("ui_idx", Integer.parseInt(if_idx_nick))
                json.put("nickname", "")
            } else {
                json.put("ui_idx", 0)
                json.put("nickname", if_idx_nick)
            }
            json.put("mode", mode)
            json.put("page", page)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getPublicProfile : email = " + bounceEmail + " / ui_idx = " + if_idx_nick + " / mode = " + mode + " / page = " + page)

        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, json,
            Response.Listener { response: JSONObject? ->
                if (response == null) {
                    return@Listener
                }

                BounceLog().d("dev, API ========= PUBLIC_PROFILE : $response")

                try {
                    val status = response.getInt("status")

                    if (status == 1) {
                        val jsonData = response.getJSONObject("data")

                        if (jsonData != null) {
                            val mainProfileData = MainProfileData()

                            val jsonUser = jsonData.getJSONObject("user")
                            if (jsonUser != null) {
                                val userIndex = jsonUser.getInt("ui_idx")
                                mainProfileData.setUiIdx(userIndex)

                                val email = jsonUser.getString("ui_email")
                                mainProfileData.setUiEmail(email)

                                val name = jsonUser.getString("ui_nickname")
                                mainProfileData.setUiNickName(name)

                                val url = jsonUser.getString("ui_profile_url")
                                mainProfileData.setUiProfileUrl(url)

                                val language = jsonUser.getString("ud_language")
                                mainProfileData.setUdLanguage(language)

                                val nation = jsonUser.getString("ud_nation")
                                mainProfileData.setUdNation(nation)
                            }

                            val jsonDancer = jsonData.getJSONObject("dancer")
                            if (jsonDancer != null) {
                                val dl_level = jsonDancer.getInt("dl_level")
                                mainProfileData.setDlLevel(dl_level)

                                val ld_title = jsonDancer.getString("ld_title")
                                mainProfileData.setLdTitle(ld_title)
                            }

                            val jsonCurrentLevel = jsonData.getJSONObject("currentLevel")
                            if (jsonCurrentLevel != null) {
                                val currentLevelSiNumber = jsonCurrentLevel.getInt("si_number")
                                mainProfileData.setCurrentLevelSiNumber(currentLevelSiNumber)

                                val currentLevelSlNumber = jsonCurrentLevel.getInt("sl_number")
                                mainProfileData.setCurrentLevelSlNumber(currentLevelSlNumber)

                                val currentLevelSlTitle = jsonCurrentLevel.getString("sl_title")
                                mainProfileData.setCurrentLevelSlTitle(currentLevelSlTitle)

                                val currentLevelSlDesc = jsonCurrentLevel.getString("sl_desc")
                                mainProfileData.setCurrentLevelSlDesc(currentLevelSlDesc)
                            }

                            val jsonBattle = jsonData.getJSONObject("battle")
                            if (jsonBattle != null) {
                                if (hasKey(jsonBattle, "count") || hasKey(jsonBattle, "result")) {
                                    val battleCount = jsonBattle.getInt("count")
                                    mainProfileData.setBattleCount(battleCount)

                                    val battleResult = jsonBattle.getInt("result")
                                    mainProfileData.setBattleResult(battleResult)
                                }
                            }

                            val jsonArrayList = jsonData.getJSONArray("list")
                            val battleChallengeVideoDataList: ArrayList<BattleChallengeVideoData> =
                                ArrayList()
                            for (i in 0 until jsonArrayList.length()) {
                                val videoData = BattleChallengeVideoData()

                                val jsonVideoData = jsonArrayList.getJSONObject(i)
                                if (jsonVideoData != null) {
                                    val buIdx = jsonVideoData.getInt("bu_idx")
                                    videoData.setBuIdx(buIdx)

                                    val biIdx = jsonVideoData.getInt("bi_idx")
                                    videoData.setBiIdx(biIdx)

                                    val viewCount = jsonVideoData.getInt("bu_view_count")
                                    videoData.setBuViewCount(viewCount)

                                    val likeCount = jsonVideoData.getInt("bu_like_count")
                                    videoData.setBuLikeCount(likeCount)

                                    val result = jsonVideoData.getInt("bu_result")
                                    videoData.setBuResult(result)

                                    val commentCount = jsonVideoData.getInt("bu_comment_count")
                                    videoData.setBuCommentCount(commentCount)

                                    val thumbnail = jsonVideoData.getString("bu_thumbnail")
                                    videoData.setBuThumbNail(thumbnail)

                                    val videoUrl = jsonVideoData.getString("bu_movie")
                                    videoData.setBuVideoUrl(videoUrl)

                                    val regData = jsonVideoData.getString("reg_date")
                                    videoData.setRegDate(regData)

                                    val blTitle = jsonVideoData.getString("bl_title")
                                    videoData.setBlTitle(blTitle)

                                    val blDesc = jsonVideoData.getString("bl_desc")
                                    videoData.setBlDesc(blDesc)

                                    val enable = jsonVideoData.getInt("enable")
                                    videoData.setEnable(enable)

                                    // is_like 값이 비어 있거나 1이 아니면 2로 처리
                                    val util = Util()
                                    val isLike = jsonVideoData.getString("is_like")
                                    if (util.getTextEmptyCheck(isLike)) {
                                        videoData.setIsLike(2)
                                    } else if (jsonVideoData.getInt("is_like") == 1) {
                                        videoData.setIsLike(1)
                                    } else {
                                        videoData.setIsLike(2)
                                    }

                                    battleChallengeVideoDataList.add(videoData)
                                }
                            }
                            mainProfileData.setBattleChallengeVideoListData(
                                battleChallengeVideoDataList
                            )

                            val jsonPage = jsonData.getJSONObject("page")
                            if (jsonPage != null) {
                                val currentPage = jsonPage.getInt("currentPage")
                                mainProfileData.setCurrentPage(currentPage)

                                val pageSize = jsonPage.getInt("pageSize")
                                mainProfileData.setPageSize(pageSize)

                                val totalPage = jsonPage.getInt("totalPage")
                                mainProfileData.setTotalPage(totalPage)

                                val records = jsonPage.getInt("records")
                                mainProfileData.setRecords(records)

                                val startIndex = jsonPage.getInt("startIndex")
                                mainProfileData.setStartIndex(startIndex)
                            }

                            if (listener != null) {
                                listener.onSuccess(mainProfileData)
                            }
                        }
                    } else {
                        if (status == 21) {
                            def = ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_ERROR
                        } else if (status == 11) {
                            def =
                                ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_NO_USER_NICK_NAME
                        } else if (status == 12) {
                            def =
                                ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_USER_LEVEL_ERROR
                        } else if (status == 13) {
                            def =
                                ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_BATTLE_LIST_DB_ERROR
                        } else if (status == 14) {
                            def =
                                ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_BATTLE_LIST_QUERY_ERROR
                        }

                        if (listener != null) {
                            listener.onFail(def)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    listener!!.onFail(e.toString())
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    listener!!.onFail(e.toString())
                }
            },
            //ERROR
            ErrorMessageListener23(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = bounceToken!!
                return params
            }

        }

        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue.add(jsonObjectRequest) // request
    }

    // 대전 리플레이 저장
    fun getBattleResult(
        requestQueue: RequestQueue,
        listener: RequestListener<BattleResultData>?,
        token: String?,
        email: String?,
        bi_idx: Int?,
        fileName: String?,
        videoUri: Uri?,
        jsonUri: Uri?,
        context: Context?
    ) {
        var fileMovie: ByteArray? = null
        var fileJson: ByteArray? = null
        try {
            val iStream = context!!.contentResolver.openInputStream(videoUri!!)
            fileMovie = getBytes(iStream!!)

            val jIstream = context.contentResolver.openInputStream(jsonUri!!)
            fileJson = getBytes(jIstream!!)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        val url = "http://server.example:8081/file/battle/finish"

        BounceLog().d("dev, API ========= getBattleResult : email = " + email + " / bi_idx = " + bi_idx + " / fileMovie  = " + fileMovie + "/ fileJson  = " + jsonUri)
        val multipartRequest = BattleResultMultipartRequest(
            email,
            bi_idx,
            token,
            jsonUri,
            fileName,
            fileMovie,
            fileJson,
            listener,
            Request.Method.POST,
            url,
            BattleResultListener(listener),
            VolleyErrorMessageListenerB(listener)
        )

        multipartRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(multipartRequest) // request
    }

    @Throws(IOException::class)
    open fun getBytes(iStream: InputStream): ByteArray? {
        var byteBuffer: ByteArray? = null
        try {
            val buffer = ByteArrayOutputStream()
            var bufferSize = 1024
            val buffers = ByteArray(bufferSize)
            while (true) {
                bufferSize = iStream.read(buffers)
                if (bufferSize == -1)
                    break
                buffer.write(buffers, 0, bufferSize)
            }
            byteBuffer = buffer.toByteArray()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return byteBuffer
    }

    fun getFileDataFromDrawable(bitmap: Bitmap): ByteArray? {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    }

    // 프로필 사진 변경
    fun getChangeProfileImage(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        filename: String?,
        bitmap: Bitmap?
    ) {
        BounceLog().d("dev, API ========= getChangeProfileImage : email = $bounceEmail / fileName = $filename ")

        val url = "http://server.example:8081/file/config/changeProfile"

        val multipartRequest: VolleyMultipartRequest = object : VolleyMultipartRequest(
            Method.POST, url,
            ChangeProfileImageListener(listener),
            ErrorMessageListenerE(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["email"] = bounceEmail!!
                return params
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = bounceToken!!
                return params
            }

            override fun getByteData(): MutableMap<String?, DataPart?>? {
                val params: MutableMap<String?, DataPart?> = HashMap()
                if (bitmap != null) {
                    params["image_file"] = DataPart(filename.toString(), getFileDataFromDrawable(bitmap)!!)
                }
                return params
            }
        }

        multipartRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue.add(multipartRequest)
    }

    // 아이디 변경
    fun getChangeNick(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        nick: String?
    ) {
        val url = "http://server.example:8081/api/config/changeNick"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("nick", nick)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getChangeNick : email = " + bounceEmail + " / nick = " + nick + " ")

        val changeNickRequest = ChangeNickRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            ChangeNicknameListener(listener),
            ErrorMessageListenerA(listener)
        )

        changeNickRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(changeNickRequest) // request
    }

    // FCM 푸쉬 토큰 갱신
    fun getFcmTokenUpdate(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        email: String?,
        deviceKey: String?,
        fcmToken: String?
    ) {
        val url = "http://server.example:8081/api/sendToken"

        val json = JSONObject()
        try {
            json.put("email", email)
            json.put("deviceKey", deviceKey)
            json.put("fcmToken", fcmToken)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getFcmToken : email = " + email + " / deviceID = " + deviceKey + " / fcmToken = " + fcmToken)

        val fcmTokenUpdateRequest = FcmTokenUpdateRequest(
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            FcmTokenResponseListener(listener),
            VolleyErrorMessageListenerC(listener)
        )

        fcmTokenUpdateRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(fcmTokenUpdateRequest) // request
    }

    // 로그인
    fun getDoLogin(
        requestQueue: RequestQueue,
        listener: RequestListener<LoginData>?,
        email: String?,
        password: String?,
        deviceKey: String?,
        device: String?,
        model: String?
    ) {
        val url = "http://server.example:8081/api/users/doLogin"

        val json = JSONObject()
        try {
            json.put("email", email)
            json.put("passwd", password)
            json.put("deviceKey", deviceKey)
            json.put("os", "ANDROID")
            json.put("device", device)
            json.put("model", model)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getDoLogin : email = " + email + " / password = **** / deviceID = " + deviceKey + " / os = " + "ANDROID" + " / device = " + device + " / model = " + model)

        val doLoginRequest = DoLoginRequest(
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            LoginResponseListener(listener),
            NetworkErrorMessageListener2(listener)
        )

        doLoginRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(doLoginRequest) // request
    }

    // 사용자 회원 가입 인증 메일 재발송
    fun getEmailReSend(requestQueue: RequestQueue, listener: RequestListener<String>?, email: String?) {
        val url = "http://server.example:8081/api/users/resendEmail"

        val json = JSONObject()
        try {
            json.put("email", email)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getEmailReSend : email = $email")

        val emailReSendRequest = EmailReSendRequest(
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            EmailResendResponseListener(listener),
            BasicErrorMessageListener(listener)
        )

        emailReSendRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(emailReSendRequest) // request
    }

    // 회원 가입
    fun getMemberJoin(requestQueue: RequestQueue, listener: RequestListener<String>?, email: String?, password: String?, passwordConfirm: String?) {
        val url = "http://server.example:8081/api/users/join"

        val json = JSONObject()
        try {
            json.put("email", email)
            json.put("password1", password)
            json.put("password2", passwordConfirm)
            json.put("agree", "Y")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getMemberJoin : email = $email / password1 = **** / password2 = **** / agree = Y")

        val memberJoinRequest = MemberJoinRequest(
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            MemberJoinListener(listener),
            ErrorMessageListenerD(listener)
        )

        memberJoinRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(memberJoinRequest) // request
    }

    // 로그아웃
    fun getLogout(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?
    ) {
        val url = "http://server.example:8081/api/config/logout"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getLogout : email = $bounceEmail / ")

        val logoutRequest = LogoutRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            LogoutResponseListener(listener),
            VolleyErrorMessageListenerF(listener)
        )

        logoutRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(logoutRequest) // request
    }

    // 회원 탈퇴
    fun getMemberWithdraw(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?
    ) {
        val url = "http://server.example:8081/api/config/withdraw"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getMemberWithdraw : email = $bounceEmail / ")

        val request = MemberWithdrawRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            MemberWithdrawListener(listener),
            ErrorMessageListenerF(listener)
        )

        request.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(request) // request
    }

    // 비밀번호 변경
    fun getChangePassword(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        currentPassword: String?,
        changePassword: String?,
        changePasswordConfirm: String?
    ) {
        val url = "http://server.example:8081/api/config/changePassword"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("password", currentPassword)
            json.put("change1", changePassword)
            json.put("change2", changePasswordConfirm)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getChangePassword : email = $bounceEmail / password = **** / change1 = **** / change2 = ****")

        val changePasswordRequest = ChangePasswordRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            ChangePasswordListener(listener),
            ErrorMessageListenerC(listener)
        )

        changePasswordRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(changePasswordRequest) // request
    }

    // 사용자 푸시 설정 요청
    fun getChangePush(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        agree: Int?
    ) {
        val url = "http://server.example:8081/api/config/changePush"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("agree", agree)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getChangePush : email = $bounceEmail / agree = $agree ")

        val changePushRequest = ChangePushRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            ChangePushListener(listener),
            ErrorMessageListener7(listener)
        )

        changePushRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(changePushRequest) // request
    }

    // 나라 및 언어 정보 변경
    fun getChangeNationAndLanguage(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        mode: String?,
        change: String?
    ) {
        val url = "http://server.example:8081/api/config/changeInfo"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("mode", mode)
            json.put("change", change)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getChangeNationAndLanguage : email = $bounceEmail / mode = $mode / change = $change")

        val changeNationAndLanguageRequest = ChangeNationAndLanguageRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            ChangeNationAndLanguageListener(listener),
            VolleyErrorMessageListenerE(listener)
        )

        changeNationAndLanguageRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(changeNationAndLanguageRequest) // request
    }

    // 조회 사용자 정보 갱신
    fun getUserInfoUpload(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        nation: String?,
        language: String?,
        userName: String?,
        filename: String?,
        bitmap: Bitmap?
    ) {
        val url = "http://server.example:8081/file/users/submitNation"

        val userInfoUploadMultipartRequest: VolleyMultipartRequest = object : VolleyMultipartRequest(
            Method.POST,
            url,
            UserInfoUploadResponseListener(listener),
            VolleyErrorMessageListener3(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["email"] = bounceEmail!!
                params["nation"] = nation!!
                params["lang"] = language!!
                params["nicknm"] = userName!!
                return params
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = bounceToken!!
                return params
            }

            override fun getByteData(): MutableMap<String?, DataPart?>? {
                val params: MutableMap<String?, DataPart?> = HashMap()
                if (bitmap != null) {
                    params["image_file"] = DataPart(filename.toString(), getFileDataFromDrawable(bitmap)!!)
                }
                return params
            }
        }

        userInfoUploadMultipartRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue.add(userInfoUploadMultipartRequest)
    }

    // 대전 조회 수, 좋아요 수, 댓글 수 조회
    fun getBattleEntryCount(
        requestQueue: RequestQueue,
        listener: RequestListener<BattleEntryCountData>?,
        token: String?,
        email: String?,
        bi_idx: Int?
    ) {
        val url = "http://server.example:8081/api/battle/get/stats"

        val json = JSONObject()
        try {
            json.put("email", email)
            json.put("bi_idx", bi_idx)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getBattleEntryCount : email = $email / bi_idx = $bi_idx /")

        val battleEntryCountRequest = BattleEntryCountRequest(
            token,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            BattleEntryCountListener(listener),
            ErrorMessageListener(listener)
        )

        battleEntryCountRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(battleEntryCountRequest) // request
    }

    // 대전 좋아요
    fun getBattleEntryLike(
        requestQueue: RequestQueue,
        listener: RequestListener<Int>?,
        token: String?,
        email: String?,
        bu_idx: Int?,
        like: Int?
    ) {
        val url = "http://server.example:8081/api/battle/detail/like"

        val json = JSONObject()
        try {
            json.put("email", email)
            json.put("bu_idx", bu_idx)
            json.put("like", like)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getBattleEntryLike : email = $email / bu_idx = $bu_idx / like = $like")

        val battleEntryLikeRequest = BattleEntryLikeRequest(
            token,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            BattleEntryLikeListener(listener),
            ErrorMessageListener4(listener)
        )

        battleEntryLikeRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(battleEntryLikeRequest) // request
    }

    // 대전 삭제
    fun getBattleEntryDelete(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        token: String?,
        email: String?,
        bu_idx: Int?
    ) {
        val url = "http://server.example:8081/api/battle/delete"

        val json = JSONObject()
        try {
            json.put("email", email)
            json.put("bu_idx", bu_idx)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getBattleEntryDelete : email = $email / bu_idx = $bu_idx /")

        val battleEntryDeleteRequest = BattleEntryDeleteRequest(
            token,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            BattleEntryDeleteListener(listener),
            ErrorMessageListener2(listener)
        )

        battleEntryDeleteRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(battleEntryDeleteRequest) // request
    }

    // 대전 리플레이 상세 정보
    fun getBattleEntryList(
        requestQueue: RequestQueue,
        listener: RequestListener<BattleEntryMainData>?,
        bounceToken: String?,
        bounceEmail: String?,
        bi_idx: Int?,
        mode: String?,
        page: Int?,
        count: Boolean?
    ) {
        val url = "http://server.example:8081/api/battle/detail"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("bi_idx", bi_idx)
            json.put("mode", mode)
            json.put("page", page)
            json.put("count", count)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getBattleEntryList : email = $bounceEmail / bi_idx = $bi_idx / mode = $mode / page = $page / count = $count")

        val battleEntryListRequest = BattleEntryListRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            BattleEntryListResponseListener(listener),
            VolleyErrorMessageListener2(listener)
        )

        battleEntryListRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(battleEntryListRequest) // request
    }

    // 댓글 삭제
    fun getCommentDelete(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        contentsIdx: Int?,
        commentIdx: Int?
    ) {
        val url = "http://server.example:8081/api/battle/comment/delete"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("bu_idx", contentsIdx)
            json.put("uc_idx", commentIdx)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getCommentDelete : email = $bounceEmail / bu_idx = $contentsIdx / uc_idx = $commentIdx")

        val commentDeleteRequest = CommentDeleteRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            CommentDeleteListener(listener),
            CommentDeleteErrorListener(listener)
        )

        commentDeleteRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(commentDeleteRequest) // request
    }

    // 댓글 리스트 조회
    fun getCommentList(
        requestQueue: RequestQueue,
        listener: RequestListener<CommentData>?,
        bounceToken: String?,
        bounceEmail: String?,
        contentsIdx: Int?,
        page: Int?
    ) {
        val url = "http://server.example:8081/api/battle/comment/list"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("bu_idx", contentsIdx)
            json.put("page", page)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getCommentList : email = $bounceEmail / bu_idx = $contentsIdx / page = $page")

        val commentListRequest = CommentListRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            CommentListListener(listener),
            CommentListErrorListener(listener)
        )

        commentListRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(commentListRequest) // request
    }

    // 댓글 수정
    fun getCommentUpdate(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        contentsIdx: Int?,
        commentIdx: Int?,
        comment: String?
    ) {
        val url = "http://server.example:8081/api/battle/comment/update"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("bu_idx", contentsIdx)
            json.put("uc_idx", commentIdx)
            json.put("uc_comment", comment)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getCommentUpdate : email = $bounceEmail / bu_idx = $contentsIdx / uc_idx = $commentIdx / uc_comment = $comment")

        val commentUpdateRequest = CommentUpdateRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            CommentUpdateListener(listener),
            CommentUpdateErrorListener(listener)
        )

        commentUpdateRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(commentUpdateRequest) // request
    }

    // 댓글 작성
    fun getCommentWrite(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        contentsIdx: Int?,
        commentIdx: Int?,
        comment: String?
    ) {
        val url = "http://server.example:8081/api/battle/comment/write"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("bu_idx", contentsIdx)
            json.put("uc_idx", 0)
            json.put("uc_comment", comment)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getCommentWrite : email = $bounceEmail / bu_idx = $contentsIdx / uc_idx = $commentIdx / uc_comment = $comment")

        val commentWriteRequest = CommentWriteRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            CommentWriteListener(listener),
            CommentWriteErrorListener(listener)
        )

        commentWriteRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(commentWriteRequest) // request
    }

    // 랭킹 국가별 ALL 랭킹 정보 획득
    fun getRankingListCountry(
        requestQueue: RequestQueue,
        listener: RequestListener<ArrayList<AreaRankingData>>?,
        bounceToken: String?,
        bounceEmail: String?,
        bi_idx: Int?
    ) {
        val url = "http://server.example:8081/api/rank/list/nation"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("bi_idx", bi_idx)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getRankingListCountry : email = $bounceEmail / bi_idx = $bi_idx /")

        val rankingListCountryRequest = RankingListCountryRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            CountryRankingListener(listener),
            VolleyErrorMessageListener4(listener)
        )

        rankingListCountryRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(rankingListCountryRequest) // request
    }

    // 랭킹 ALL 랭킹 정보 획득
    fun getRankingListAll(
        requestQueue: RequestQueue,
        listener: RequestListener<RankingData>?,
        bounceToken: String?,
        bounceEmail: String?,
        bi_idx: Int?,
        page: Int?
    ) {
        val url = "http://server.example:8081/api/rank/list/total"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("bi_idx", bi_idx)
            json.put("page", page)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getRankingListAll : email = $bounceEmail / bi_idx = $bi_idx / page = $page")

        val rankingListAllRequest = RankingListAllRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            RankingListAllListener(listener),
            ErrorMessageListener42(listener)
        )

        rankingListAllRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(rankingListAllRequest) // request
    }

    // 랭킹 MAIN 리스트 조회
    fun getRankingMain(requestQueue: RequestQueue, listener: RequestListener<BattleMainData>?, bounceToken: String?, bounceEmail: String?, page: Int?) {
        val url = "http://server.example:8081/api/rank/main"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("page", page)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getRankingMain : email = $bounceEmail / page = $page ")

        val rankingMainRequest = RankingMainRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            RankingMainListener(listener),
            VolleyErrorMessageListener(listener)
        )

        rankingMainRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(rankingMainRequest) // request
    }

    // 버전 정보 조회
    fun getVersionCheck(requestQueue: RequestQueue, listener: RequestListener<String>?) {
        val url = "http://server.example:8081/api/checkVersion/"

        val json = JSONObject()
        try {
            json.put("os", "ANDROID")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getVersionCheck : os = ANDROID")

        val versionCheckRequest = VersionCheckRequest(
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            VersionCheckListener(listener),
            VolleyErrorMessageListenerD(listener)
        )

        versionCheckRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(versionCheckRequest) // request
    }

    // 대전 컨텐츠 관리
    fun getBattleMainList(
        requestQueue: RequestQueue,
        listener: RequestListener<BattleMainData>?,
        bounceToken: String?,
        bounceEmail: String?,
        page: Int?
    ) {
        val url = "http://server.example:8081/api/battle/main"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("page", page)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getBattleMainList : email = $bounceEmail / page = $page ")

        val battleMainListRequest = BattleMainListRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            BattleMainListResponseListener(listener),
            TimeoutErrorMessageListener(listener)
        )

        battleMainListRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(battleMainListRequest) // request
    }

    // 트레이닝 메인 리스트
    fun getTrainingListData(requestQueue: RequestQueue, listener: RequestListener<TrainingMainData>?, bounceToken: String?, bounceEmail: String?, stage_number: Int?) {
        val url = "http://server.example:8081/api/stage/main"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            if (stage_number!! > 0) {
                json.put("stage", stage_number)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getTrainingListData : email = $bounceEmail / stage = $stage_number")

        val trainingListDataRequest = TrainingListDataRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            TrainingListListener(listener),
            ErrorMessageListener3(listener)
        )

        trainingListDataRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(trainingListDataRequest) // request
    }

    // 트레이닝 맵 슬라이드 정보(맵 화면에서 각 스테이지 별로 설명 데이터 가져오기)
    fun getTrainingMapSlideBarData(requestQueue: RequestQueue, listener: RequestListener<ArrayList<TrainingMapSlideBarData>>?, bounceToken: String?, bounceEmail: String?, stage_number: Int?) {
        val url = "http://server.example:8081/api/stage/sidebar"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("stage", stage_number)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getTrainingMapSlideBarData : email = $bounceEmail / stage = $stage_number")

        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, json,
            Response.Listener { response: JSONObject? ->
                if (response == null) {
                    return@Listener
                }

                BounceLog().d("dev, API ========= TRAINING_MAP : $response")

                try {
                    val status = response.getInt("status")
                    var def = 1

                    if (status == 1) {
                        val jsonData: JSONObject = response.getJSONObject("data")

                        val stageCount: Int = jsonData.getInt("stageCount")

                        val jsonDataData: JSONObject = jsonData.getJSONObject("data")

                        val data1 = jsonDataData.getJSONObject("1")

                        val dataArray = ArrayList<TrainingMapSlideBarData>()
                        for (i in 1..19) {
                            val data = TrainingMapSlideBarData()

                            // 응답에 없는 스테이지는 건너뜀
                            if (hasKey(jsonDataData, i.toString())) {
                                val tunningDataJson = jsonDataData.getJSONObject(i.toString())

                                val desc = tunningDataJson.getString("desc")
                                data.setDesc(desc)

                                data.setEnable(tunningDataJson.getBoolean("enable"))

                                val thumbnail = tunningDataJson.getString("thumbnail")
                                data.setImageUrl(thumbnail)

                                data.setStage(i)

                                dataArray.add(data)
                            }
                        }

                        if (listener != null) {
                            listener.onSuccess(dataArray)
                        }
                    } else {
                        if (status == 21) {
                            def = ErrorRequest.TRAINING_MAP_ERROR_REQUEST_NO_EMAIL
                        } else if (status == 11) {
                            def = ErrorRequest.TRAINING_MAP_ERROR_REQUEST_DB_CONNECT_ERROR
                        } else if (status == 12) {
                            def = ErrorRequest.TRAINING_MAP_ERROR_REQUEST_STAGE_LEVEL_ERROR
                        } else if (status == 13) {
                            def = ErrorRequest.TRAINING_MAP_ERROR_REQUEST_STAGE_INFO
                        }

                        if (listener != null) {
                            listener.onFail(def)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    listener!!.onFail(e.toString())
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    listener!!.onFail(e.toString())
                }
            },
            //ERROR
            ErrorMessageListener6(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = bounceToken!!
                return params
            }

        }

        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue.add(jsonObjectRequest) // request
    }

    // 유저 메인 프로필 정보
    fun getMainUserProfile(requestQueue: RequestQueue, listener: RequestListener<MainProfileData>?, bounceToken: String?, boundEmail: String?, page: Int?) {
        var def = 1
        val url = "http://server.example:8081/api/users/profile/info"

        val json = JSONObject()
        try {
            json.put("email", boundEmail)
            json.put("mode", "recent") //default = recent
            json.put("page", page)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getMainUserProfile : email = $boundEmail / mode = recent / page = $page")

        val jsonObjectRequest = object : JsonObjectRequest(Method.POST, url, json,
            Response.Listener<JSONObject?> { response: JSONObject? ->
                if (response == null) {
                    return@Listener
                }

                BounceLog().d("dev, API ========= MAIN_USER_PROFILE : $response")

                try {
                    val status = response.getInt("status")

                    if (status == 1) {
                        val jsonData = response.getJSONObject("data")

                        if (jsonData != null) {
                            val mainProfileData = MainProfileData()

                            val jsonUser = jsonData.getJSONObject("user")
                            if (jsonUser != null) {
                                val userIndex = jsonUser.getInt("ui_idx")
                                mainProfileData.setUiIdx(userIndex)

                                val email = jsonUser.getString("ui_email")
                                mainProfileData.setUiEmail(email)

                                val name = jsonUser.getString("ui_nickname")
                                mainProfileData.setUiNickName(name)

                                val url = jsonUser.getString("ui_profile_url")
                                mainProfileData.setUiProfileUrl(url)

                                val language = jsonUser.getString("ud_language")
                                mainProfileData.setUdLanguage(language)

                                val nation = jsonUser.getString("ud_nation")
                                mainProfileData.setUdNation(nation)
                            }

                            val jsonDancer = jsonData.getJSONObject("dancer")
                            if (jsonDancer != null) {
                                val dl_level = jsonDancer.getInt("dl_level")
                                mainProfileData.setDlLevel(dl_level)

                                val ld_title = jsonDancer.getString("ld_title")
                                mainProfileData.setLdTitle(ld_title)
                            }

                            val jsonCurrentLevel = jsonData.getJSONObject("currentLevel")
                            if (jsonCurrentLevel != null) {
                                val currentLevelSiNumber = jsonCurrentLevel.getInt("si_number")
                                mainProfileData.setCurrentLevelSiNumber(currentLevelSiNumber)

                                val currentLevelSlNumber = jsonCurrentLevel.getInt("sl_number")
                                mainProfileData.setCurrentLevelSlNumber(currentLevelSlNumber)

                                val currentLevelSlTitle = jsonCurrentLevel.getString("sl_title")
                                mainProfileData.setCurrentLevelSlTitle(currentLevelSlTitle)

                                val currentLevelSlDesc = jsonCurrentLevel.getString("sl_desc")
                                mainProfileData.setCurrentLevelSlDesc(currentLevelSlDesc)

                                val currentRegDate = jsonCurrentLevel.getString("reg_date")
                                mainProfileData.setCurrentRegDate(currentRegDate)
                            }

                            val jsonNextLevel = jsonData.getJSONObject("nextLevel")
                            if (jsonNextLevel != null) {
                                val nextLevelSiNumber = jsonNextLevel.getInt("si_number")
                                mainProfileData.setNextLevelSiNumber(nextLevelSiNumber)

                                val nextLevelSlNumber = jsonNextLevel.getInt("sl_number")
                                mainProfileData.setNextLevelSlNumber(nextLevelSlNumber)

                                val nextLevelSlTitle = jsonNextLevel.getString("sl_title")
                                mainProfileData.setNextLevelSlTitle(nextLevelSlTitle)

                                val nextLevelSlDesc = jsonNextLevel.getString("sl_desc")
                                mainProfileData.setNextLevelSlDesc(nextLevelSlDesc)
                            }

                            val jsonBattle = jsonData.getJSONObject("battle")
                            if (jsonBattle != null) {
                                if (hasKey(jsonBattle, "count") || hasKey(jsonBattle, "result")) {
                                    val battleCount = jsonBattle.getInt("count")
                                    mainProfileData.setBattleCount(battleCount)

                                    val battleResult = jsonBattle.getInt("result")
                                    mainProfileData.setBattleResult(battleResult)
                                }
                            }

                            val jsonStatsToday = jsonData.getJSONObject("statsToday")
                            if (jsonStatsToday != null) {
                                val statsTodayCount = jsonStatsToday.getString("count")
                                mainProfileData.setStatsTodayCount(statsTodayCount)

                                val statsTodayTime = jsonStatsToday.getString("time")
                                mainProfileData.setStatsTodayTime(statsTodayTime)
                            }

                            val jsonStatsTotal = jsonData.getJSONObject("statsTotal")
                            if (jsonStatsTotal != null) {
                                val statsTotalCount = jsonStatsTotal.getString("count")
                                mainProfileData.setStatsTotalCount(statsTotalCount)

                                val statsTotalTime = jsonStatsTotal.getString("time")
                                mainProfileData.setStatsTotalTime(statsTotalTime)
                            }

                            val jsonStats = jsonData.getJSONObject("stats")
                            if (jsonStats != null) {
                                val jsonHigh = jsonStats.getJSONObject("high")
                                if (jsonHigh != null) {
                                    val highResult = jsonHigh.getInt("result")
                                    mainProfileData.setHighResult(highResult)

                                    val highScore1 = jsonHigh.getInt("score1")
                                    mainProfileData.setHighScore1(highScore1)

                                    val highScore2 = jsonHigh.getInt("score2")
                                    mainProfileData.setHighScore2(highScore2)
                                }

                                val jsonRecent = jsonStats.getJSONObject("recent")
                                if (jsonRecent != null) {
                                    val recentResult = jsonRecent.getInt("result")
                                    mainProfileData.setRecentResult(recentResult)

                                    val recentScore1 = jsonRecent.getInt("score1")
                                    mainProfileData.setRecentScore1(recentScore1)

                                    val recentScore2 = jsonRecent.getInt("score2")
                                    mainProfileData.setRecentScore2(recentScore2)
                                }
                            }

                            val jsonArrayList = jsonData.getJSONArray("list")
                            val battleChallengeVideoDataList: ArrayList<BattleChallengeVideoData> =
                                ArrayList()
                            for (i in 0 until jsonArrayList.length()) {
                                val videoData = BattleChallengeVideoData()

                                val jsonVideoData = jsonArrayList.getJSONObject(i)
                                if (jsonVideoData != null) {
                                    val buIdx = jsonVideoData.getInt("bu_idx")
                                    videoData.setBuIdx(buIdx)

                                    val biIdx = jsonVideoData.getInt("bi_idx")
                                    videoData.setBiIdx(biIdx)

                                    val viewCount = jsonVideoData.getInt("bu_view_count")
                                    videoData.setBuViewCount(viewCount)

                                    val likeCount = jsonVideoData.getInt("bu_like_count")
                                    videoData.setBuLikeCount(likeCount)

                                    val result = jsonVideoData.getInt("bu_result")
                                    videoData.setBuResult(result)

                                    val commentCount = jsonVideoData.getInt("bu_comment_count")
                                    videoData.setBuCommentCount(commentCount)

                                    val thumbnail = jsonVideoData.getString("bu_thumbnail")
                                    videoData.setBuThumbNail(thumbnail)

                                    val videoUrl = jsonVideoData.getString("bu_movie")
                                    videoData.setBuVideoUrl(videoUrl)

                                    val regData = jsonVideoData.getString("reg_date")
                                    videoData.setRegDate(regData)

                                    val blTitle = jsonVideoData.getString("bl_title")
                                    videoData.setBlTitle(blTitle)

                                    val blDesc = jsonVideoData.getString("bl_desc")
                                    videoData.setBlDesc(blDesc)

                                    val enable = jsonVideoData.getInt("enable")
                                    videoData.setEnable(enable)

                                    battleChallengeVideoDataList.add(videoData)
                                }
                            }
                            mainProfileData.setBattleChallengeVideoListData(
                                battleChallengeVideoDataList
                            )

                            val jsonPage = jsonData.getJSONObject("page")
                            if (jsonPage != null) {
                                val currentPage = jsonPage.getInt("currentPage")
                                mainProfileData.setCurrentPage(currentPage)

                                val pageSize = jsonPage.getInt("pageSize")
                                mainProfileData.setPageSize(pageSize)

                                val totalPage = jsonPage.getInt("totalPage")
                                mainProfileData.setTotalPage(totalPage)

                                val records = jsonPage.getInt("records")
                                mainProfileData.setRecords(records)

                                val startIndex = jsonPage.getInt("startIndex")
                                mainProfileData.setStartIndex(startIndex)
                            }

                            if (listener != null) {
                                listener.onSuccess(mainProfileData)
                            }
                        }
                    } else {
                        if (status == 21) {
                            def = ErrorRequest.USER_MAIN_PROFILE_ERROR_REQUEST_EMAIL_ERROR
                        } else if (status == 22) {
                            def = ErrorRequest.USER_MAIN_PROFILE_ERROR_GET_USER_LEVEL
                        } else if (status == 23) {
                            def = ErrorRequest.USER_MAIN_PROFILE_ERROR_EMPTY_USER_LEVEL
                        } else if (status == 24) {
                            def = ErrorRequest.USER_MAIN_PROFILE_ERROR_DB_CONNECT_ERROR
                        } else if (status == 25) {
                            def = ErrorRequest.USER_MAIN_PROFILE_ERROR_STAGE_NEXT_LEVEL_ERROR
                        }

                        if (listener != null) {
                            listener.onFail(def)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    listener!!.onFail(e.toString())
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    listener!!.onFail(e.toString())
                }
            },
            //ERROR
            ErrorMessageListenerB(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = bounceToken!!
                return params
            }

        }

        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue.add(jsonObjectRequest) // request
    }

    // 트레이닝 결과 업로드
    fun getTrainingResult(
        requestQueue: RequestQueue,
        listener: RequestListener<TrainingResultData>?,
        token: String?,
        email: String?,
        currentLevel: Int?,
        jsonUri: Uri?,
        context: Context?
    ) {
        var fileJson: ByteArray? = null
        try {
            val jIstream = context!!.contentResolver.openInputStream(jsonUri!!)
            fileJson = getBytes(jIstream!!)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        val url = "http://server.example:8081/file/stage/level/finish"

        BounceLog().d("dev, API ========= getTrainingResult : email = " + email + " / level = " + currentLevel + " / fileJson  = " + jsonUri)
        val multipartRequest = TrainingResultMultipartRequest(
            email,
            currentLevel,
            token,
            jsonUri,
            fileJson,
            listener,
            Request.Method.POST,
            url,
            TrainingResultResponseListener(listener),
            SimpleErrorMessageListener(listener)
        )

        multipartRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(multipartRequest) // request
    }

    // 스테이지 컨텐츠 재생 수(조회 수) 카운트 클릭 횟수 체크
    fun getContentsVideoClickAPI(
        requestQueue: RequestQueue,
        listener: RequestListener<String>?,
        bounceToken: String?,
        bounceEmail: String?,
        stage_number: Int?,
        level_number: Int?,
        count: Int?,
        clickType: Int?
    ) {
        var url_addr = ""

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("stage", stage_number)
            json.put("level", level_number)
            json.put("count", count)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        if (clickType != null && (clickType == CONTENTS_CLICK_TYPE_ENTER)) {
            url_addr = "api/stage/level/enter"
        } else if (clickType != null && (clickType == CONTENTS_CLICK_TYPE_DO_EXERCISE)) {
            url_addr = "api/stage/level/doExercise"
        } else if (clickType != null && (clickType == CONTENTS_CLICK_TYPE_END_EXERCISE)) {
            url_addr = "api/stage/level/endExercise"
        } else if (clickType != null && (clickType == CONTENTS_CLICK_TYPE_DO_GUIDE)) {
            url_addr = "api/stage/level/doGuide"
        } else if (clickType != null && (clickType == CONTENTS_CLICK_TYPE_END_GUIDE)) {
            url_addr = "api/stage/level/endGuide"
        }

        val url = "http://server.example:8081/" + url_addr

        BounceLog().d("dev, API ========= getContentsVideoClickAPI : email = $bounceEmail / stage = $stage_number / level = $level_number / count = $count / type = $clickType")

        val contentsVideoClickRequest = ContentsVideoClickRequest(
            bounceToken,
            url_addr,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            ContentsClickListener(url_addr, listener),
            ErrorMessageListener5(listener)
        )

        contentsVideoClickRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(contentsVideoClickRequest) // request
    }

}
