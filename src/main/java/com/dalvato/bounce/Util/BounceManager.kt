/*
 * Sends calls of the app's HTTP API through a Volley RequestQueue supplied by the caller, and
 * turns the JSON replies into the app's data objects. Each request method puts its arguments into
 * a JSON body or multipart form and logs them. It then wraps them in a request paired with a
 * response listener and an error listener, sets a one-attempt retry policy and enqueues it. In the
 * listeners shown here, status 1 leads to RequestListener.onSuccess and other statuses map to
 * ErrorRequest codes through onFail(Int). Transport failures and parsing exceptions end in
 * onFail(String?).
 */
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
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.dalvato.bounce.Data.CommentListData
import com.dalvato.bounce.Data.RankingHeaderData

/**
 * (참고)
 * error listener는 인터넷 연결이 끊겼거나 하는 등과 관련된 에러만 나옴.
 * API에서 넘어오는 error는 response listener 안에서 관리됨.
 * status가 정상(1)이 아닌 경우가 API error이므로 그 케이스에 대한 대응 필요
 * error 케이스는 ErrorRequest에서 관리함.
 *
 * */
open class BounceManager {
    private val defaultValue: Int = -9999
    /**
     * Holds the object that getInstance creates lazily. Because this is an instance field and not
     * a companion field, each BounceManager keeps its own cached object, and repeated calls on the
     * same object return that same cached one.
     */
    private var instance: BounceManager? = null

    /**
     * Returns true only when obj is non-null and contains key. Any exception is printed and
     * reported as false. Callers use it to test optional keys before calling getInt or
     * getJSONObject, because those methods throw JSONException when a key is missing instead of
     * returning a default.
     */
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

    /**
     * These are the click types that getContentsVideoClickAPI accepts. Each value picks one
     * endpoint path there. For example, CONTENTS_CLICK_TYPE_DO_GUIDE (4) picks
     * api/stage/level/doGuide. A value outside 1 to 5, or a null clickType, picks no path at all.
     * The values are read when that method runs, so changing one of these vars changes which path
     * is chosen.
     */
    companion object {
        var CONTENTS_CLICK_TYPE_ENTER = 1
        var CONTENTS_CLICK_TYPE_DO_EXERCISE = 2
        var CONTENTS_CLICK_TYPE_END_EXERCISE = 3
        var CONTENTS_CLICK_TYPE_DO_GUIDE = 4
        var CONTENTS_CLICK_TYPE_END_GUIDE = 5
    }

    /**
     * Callback contract that the listeners shown here follow. onSuccess receives the parsed
     * result. onFail(Int?) receives an ErrorRequest code chosen from a non-1 status, or 1 when the
     * method has no mapping for that status. onFail(String?) receives a transport message or the
     * toString of a caught exception. The interface extends Serializable, so implementations can
     * be passed wherever a Serializable is required.
     */
    interface RequestListener<T> : Serializable {
        /**
         * In the shown response listeners, the call to onSuccess sits inside a try whose final
         * catch takes any Exception. So if an implementation throws here, ParseException included,
         * that same listener next receives onFail with the exception text.
         */
        @Throws(ParseException::class)
        fun onSuccess(resultData: T)

        /**
         * Receives free text. This is either the message picked by an error listener, which is
         * null when the VolleyError subtype is not one of those it checks, or the toString of a
         * JSONException or other exception caught while parsing.
         */
        fun onFail(errorMsg: String?)

        /**
         * Receives an ErrorRequest constant picked by the endpoint's status table. For an unmapped
         * status it receives the plain fallback value 1.
         */
        fun onFail(errorCode: Int?)
    }

    @Synchronized
    fun getInstance(): BounceManager? {
        if (instance == null) {
            instance = BounceManager()
        }
        return instance
    }

    /**
     * True for a zero-length string or the four-character text "null". The second case is what
     * org.json's getString yields when the JSON value is null, so both count as empty.
     */
    fun getTextEmptyCheck(text: String): Boolean {
        return TextUtils.isEmpty(text) || text == "null"
    }

    // 유저 프로필 정보 획득
    fun getPublicProfile(
        requestQueue: RequestQueue,
        listener: RequestListener<MainProfileData>?,
        bounceToken: String?,
        bounceEmail: String?,
        uiIdxOrNick: String?,
        mode: String?,
        page: Int?,
        isUiIdx: Boolean?
    ) {
        // This is the failure code handed to onFail(Int) when the status is not 1. It is declared
        // outside the response lambda and captured by it. A status with no mapping below leaves it
        // at 1.
        var def = 1
        val url = "http://server.example:8081/api/users/profile/public"

        // org.json's put with a null value removes the key instead of writing null. So null
        // arguments such as a null page or mode are left out of the body, not sent as JSON null.
        // All puts share one try, so an exception partway leaves a partly filled body, and that
        // body is still sent.
        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            // isUiIdx decides how uiIdxOrNick is read. With true and "42", the body gets ui_idx 42
            // and nickname "". With false and "dancer", it gets ui_idx 0 and nickname "dancer". A
            // null isUiIdx, or a non-numeric text with true, throws here. The catch prints it, and
            // the request goes out carrying only email.
            if (isUiIdx!!) {
                json.put("ui_idx", Integer.parseInt(uiIdxOrNick))
                json.put("nickname", "")
            } else {
                json.put("ui_idx", 0)
                json.put("nickname", uiIdxOrNick)
            }
            json.put("mode", mode)
            json.put("page", page)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getPublicProfile : email = " + bounceEmail + " / ui_idx = " + uiIdxOrNick + " / mode = " + mode + " / page = " + page)

        // This is an anonymous JsonObjectRequest, so that getHeaders can be overridden to add the
        // token. All reply parsing happens inline in the lambda rather than in a named listener
        // class.
        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, json,
            Response.Listener { response: JSONObject? ->
                if (response == null) {
                    return@Listener
                }

                BounceLog().d("dev, API ========= PUBLIC_PROFILE : $response")

                try {
                    // getInt throws JSONException when status is missing or not numeric. That
                    // lands in the first catch and reaches the listener as onFail(String).
                    val status = response.getInt("status")

                    if (status == 1) {
                        // org.json's getJSONObject throws on a missing or non-object key instead
                        // of returning null. So each section read below must exist as an object:
                        // user, dancer, currentLevel, battle, list and page. Otherwise the parse
                        // stops and the listener gets onFail(String) with no partial
                        // MainProfileData.
                        val jsonData = response.getJSONObject("data")

                        if (jsonData != null) {
                            val mainProfileData = MainProfileData()

                            val jsonUser = jsonData.getJSONObject("user")
                            if (jsonUser != null) {
                                val userIndex = jsonUser.getInt("ui_idx")
                                mainProfileData.uiIdx = userIndex

                                val email = jsonUser.getString("ui_email")
                                mainProfileData.setUiEmail(email)

                                val name = jsonUser.getString("ui_nickname")
                                mainProfileData.uiNickName = name

                                val url = jsonUser.getString("ui_profile_url")
                                mainProfileData.uiProfileUrl = url

                                val language = jsonUser.getString("ud_language")
                                mainProfileData.setUdLanguage(language)

                                val nation = jsonUser.getString("ud_nation")
                                mainProfileData.udNation = nation
                            }

                            val jsonDancer = jsonData.getJSONObject("dancer")
                            if (jsonDancer != null) {
                                val dl_level = jsonDancer.getInt("dl_level")
                                mainProfileData.dlLevel = dl_level

                                val ld_title = jsonDancer.getString("ld_title")
                                mainProfileData.setLdTitle(ld_title)
                            }

                            val jsonCurrentLevel = jsonData.getJSONObject("currentLevel")
                            if (jsonCurrentLevel != null) {
                                val currentLevelSiNumber = jsonCurrentLevel.getInt("si_number")
                                mainProfileData.currentLevelSiNumber = currentLevelSiNumber

                                val currentLevelSlNumber = jsonCurrentLevel.getInt("sl_number")
                                mainProfileData.currentLevelSlNumber = currentLevelSlNumber

                                val currentLevelSlTitle = jsonCurrentLevel.getString("sl_title")
                                mainProfileData.setCurrentLevelSlTitle(currentLevelSlTitle)

                                val currentLevelSlDesc = jsonCurrentLevel.getString("sl_desc")
                                mainProfileData.setCurrentLevelSlDesc(currentLevelSlDesc)
                            }

                            val jsonBattle = jsonData.getJSONObject("battle")
                            if (jsonBattle != null) {
                                // count and result are read only when at least one of them is
                                // present. When neither exists, battleCount and battleResult keep
                                // the starting values of MainProfileData.
                                if (hasKey(jsonBattle, "count") || hasKey(jsonBattle, "result")) {
                                    val battleCount = jsonBattle.getInt("count")
                                    mainProfileData.battleCount = battleCount

                                    val battleResult = jsonBattle.getInt("result")
                                    mainProfileData.battleResult = battleResult
                                }
                            }

                            // Each array element becomes one BattleChallengeVideoData, kept in
                            // array order. An empty array gives an empty list, never a null one,
                            // so callers can iterate it without a check.
                            val jsonArrayList = jsonData.getJSONArray("list")
                            val battleChallengeVideoDataList: ArrayList<BattleChallengeVideoData> =
                                ArrayList()
                            for (i in 0 until jsonArrayList.length()) {
                                val videoData = BattleChallengeVideoData()

                                val jsonVideoData = jsonArrayList.getJSONObject(i)
                                if (jsonVideoData != null) {
                                    val buIdx = jsonVideoData.getInt("bu_idx")
                                    videoData.buIdx = buIdx

                                    val biIdx = jsonVideoData.getInt("bi_idx")
                                    videoData.biIdx = biIdx

                                    val viewCount = jsonVideoData.getInt("bu_view_count")
                                    videoData.buViewCount = viewCount

                                    val likeCount = jsonVideoData.getInt("bu_like_count")
                                    videoData.buLikeCount = likeCount

                                    val result = jsonVideoData.getInt("bu_result")
                                    videoData.buResult = result

                                    val commentCount = jsonVideoData.getInt("bu_comment_count")
                                    videoData.buCommentCount = commentCount

                                    val thumbnail = jsonVideoData.getString("bu_thumbnail")
                                    videoData.buThumbNail = thumbnail

                                    val videoUrl = jsonVideoData.getString("bu_movie")
                                    videoData.buVideoUrl = videoUrl

                                    val regDate = jsonVideoData.getString("reg_date")
                                    videoData.regDate = regDate

                                    val blTitle = jsonVideoData.getString("bl_title")
                                    videoData.blTitle = blTitle

                                    val blDesc = jsonVideoData.getString("bl_desc")
                                    videoData.blDesc = blDesc

                                    val enable = jsonVideoData.getInt("enable")
                                    videoData.enable = enable

                                    // is_like 값이 비어 있거나 1이 아니면 2로 처리
                                    val util = Util()
                                    // is_like is read as text first because getInt throws on a
                                    // JSON null. Read as text, a null becomes "null" and can be
                                    // checked safely. Traced: null gives 2, 1 gives 1, and 0 gives
                                    // 2.
                                    val isLike = jsonVideoData.getString("is_like")
                                    if (util.getTextEmptyCheck(isLike)) {
                                        videoData.isLike = 2
                                    } else if (jsonVideoData.getInt("is_like") == 1) {
                                        videoData.isLike = 1
                                    } else {
                                        videoData.isLike = 2
                                    }

                                    battleChallengeVideoDataList.add(videoData)
                                }
                            }
                            mainProfileData.battleChallengeVideoListData =
                                battleChallengeVideoDataList


                            // page copies the pagination numbers for the list: currentPage,
                            // pageSize, totalPage, records and startIndex. With these the caller
                            // can tell whether another page exists before calling again with page
                            // + 1.
                            val jsonPage = jsonData.getJSONObject("page")
                            if (jsonPage != null) {
                                val currentPage = jsonPage.getInt("currentPage")
                                mainProfileData.currentPage = currentPage

                                val pageSize = jsonPage.getInt("pageSize")
                                mainProfileData.pageSize = pageSize

                                val totalPage = jsonPage.getInt("totalPage")
                                mainProfileData.totalPage = totalPage

                                val records = jsonPage.getInt("records")
                                mainProfileData.records = records

                                val startIndex = jsonPage.getInt("startIndex")
                                mainProfileData.startIndex = startIndex
                            }

                            // onSuccess is reached only after every section has parsed without
                            // throwing. With a null listener, the parsed MainProfileData is simply
                            // dropped.
                            if (listener != null) {
                                listener.onSuccess(mainProfileData)
                            }
                        }
                    } else {
                        // This endpoint gives names to statuses 11, 12, 13, 14 and 21. Any other
                        // non-1 status, for example 2, leaves def at 1, so the listener receives
                        // onFail(1).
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
                    listener?.onFail(e.toString())
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    listener?.onFail(e.toString())
                }
            },
            //ERROR
            PublicProfileErrorListener(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = bounceToken!!
                return params
            }

        }

        // Sets a 10 second timeout with 0 retries, so the request is attempted once. A slow reply
        // goes straight to the error listener as a TimeoutError, and the backoff multiplier has no
        // effect.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Enqueuing returns at once. The result reaches the listener later, through the lambda or
        // the error listener.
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
        // Both arrays stay null if reading fails. They are passed on unchanged, so the upload
        // request is still built and sent after a failed read.
        var fileMovie: ByteArray? = null
        var fileJson: ByteArray? = null
        try {
            // The video and the JSON file are read in one try. If the context, the video Uri or
            // its stream is unavailable, the exception skips the JSON read too. Each file is held
            // whole in memory as a byte array.
            val iStream = context!!.contentResolver.openInputStream(videoUri!!)
            fileMovie = getBytes(iStream!!)

            val jIstream = context.contentResolver.openInputStream(jsonUri!!)
            fileJson = getBytes(jIstream!!)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        val url = "http://server.example:8081/file/battle/finish"

        BounceLog().d("dev, API ========= getBattleResult : email = " + email + " / bi_idx = " + bi_idx + " / fileMovie  = " + fileMovie + "/ fileJson  = " + jsonUri)
        // The listener goes to the multipart request itself and also to both of its Volley
        // listeners, which are built from it here.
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
            BattleResultErrorListener(listener)
        )

        // Sets a 30 second timeout, three times the 10 seconds the JSON calls use, still with a
        // single attempt and no retry.
        multipartRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(multipartRequest) // request
    }

    /**
     * Declares IOException, but every exception inside is caught and printed, and the method
     * returns null instead. Callers must therefore check for null rather than catch.
     */
    @Throws(IOException::class)
    open fun getBytes(iStream: InputStream): ByteArray? {
        var byteBuffer: ByteArray? = null
        try {
            val buffer = ByteArrayOutputStream()
            // bufferSize starts as the chunk size of 1024 and is then reused to hold the byte
            // count of each read.
            var bufferSize = 1024
            val buffers = ByteArray(bufferSize)
            // Copies chunks until read returns -1. For example, a stream that yields 1024, 1024
            // and then 452 bytes produces a 2500-byte array. An empty stream produces an empty
            // array, not null.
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
        // Encodes the bitmap as JPEG at quality 80 of 100. JPEG has no alpha channel, so any
        // transparency in the bitmap is not kept in the uploaded bytes.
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

        // Builds a multipart form in which getParams gives the text fields, getHeaders gives the
        // token and getByteData gives the file parts. The three overrides read this method's
        // parameters when they are called, not when the object is created.
        val multipartRequest: VolleyMultipartRequest = object : VolleyMultipartRequest(
            Method.POST, url,
            ChangeProfileImageListener(listener),
            ChangeProfileImageErrorListener(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // bounceEmail must be non-null, or the !! throws when the form is built.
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
                    // The file part is named image_file. A null filename becomes the text "null"
                    // through toString. With a null bitmap the map stays empty and no image bytes
                    // are produced.
                    params["image_file"] = DataPart(filename.toString(), getFileDataFromDrawable(bitmap)!!)
                }
                return params
            }
        }

        // 10 second timeout and a single attempt, the same policy the JSON calls use.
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

        // The body carries email and nick. As elsewhere, a null nick is dropped from the body by
        // put instead of being sent as null.
        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            json.put("nick", nick)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getChangeNick : email = " + bounceEmail + " / nick = " + nick + " ")

        // Arguments follow the pattern most request methods below share: token, the JSONObject,
        // the listener, method, URL, the same JSONObject again, a response listener and an error
        // listener. The two listeners are each built around the caller's listener.
        val changeNickRequest = ChangeNickRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            ChangeNicknameListener(listener),
            ChangeNicknameErrorListener(listener)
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

        // FcmTokenUpdateRequest gets no bounce token argument. The other shown calls without one
        // are login, email resend, sign-up and version check.
        val fcmTokenUpdateRequest = FcmTokenUpdateRequest(
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            FcmTokenResponseListener(listener),
            FcmTokenErrorListener(listener)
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
            // os is always sent as ANDROID. device and model are passed through exactly as the
            // caller gives them.
            json.put("os", "ANDROID")
            json.put("device", device)
            json.put("model", model)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // The password is masked in this log line. The email, device key, device and model are
        // logged as given.
        BounceLog().d("dev, API ========= getDoLogin : email = " + email + " / password = **** / deviceID = " + deviceKey + " / os = " + "ANDROID" + " / device = " + device + " / model = " + model)

        val doLoginRequest = DoLoginRequest(
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            LoginResponseListener(listener),
            LoginErrorListener(listener)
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
            // The body holds only the email whose sign-up mail should be sent again, and no token
            // is sent.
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
            EmailResendErrorListener(listener)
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
            // agree is always sent as Y. password and passwordConfirm go out as password1 and
            // password2 without being compared here.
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
            MemberJoinErrorListener(listener)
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

        // The body holds only email. The token goes to LogoutRequest as its first argument.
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
            LogoutErrorListener(listener)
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

        // Same shape as logout: email in the body and the token as the first argument, with its
        // own listener pair.
        val request = MemberWithdrawRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            MemberWithdrawListener(listener),
            MemberWithdrawErrorListener(listener)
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
            // password carries the current password, and change1 and change2 carry the new
            // password and its repeat. Nothing checks here that change1 and change2 match.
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
            ChangePasswordErrorListener(listener)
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
            // agree is put as a number. A null agree drops the key from the body.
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
            ChangePushErrorListener(listener)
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
            // mode and change are sent unchanged. Which setting mode selects, and what format
            // change must take, is not checked here.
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
            ChangeNationAndLanguageErrorListener(listener)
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

        // Same multipart shape as getChangeProfileImage, but with four text fields instead of one
        // and a different response and error listener pair.
        val userInfoUploadMultipartRequest: VolleyMultipartRequest = object : VolleyMultipartRequest(
            Method.POST,
            url,
            UserInfoUploadResponseListener(listener),
            UserInfoUploadErrorListener(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // All four text values must be non-null. The first one that is null throws at its
                // !! when the form is built.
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

            // The image part is optional. With a null bitmap, only the four text fields are
            // produced.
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

        // Sends email and bi_idx. The BattleEntryCountData result comes through
        // BattleEntryCountListener.
        val battleEntryCountRequest = BattleEntryCountRequest(
            token,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            BattleEntryCountListener(listener),
            BattleEntryCountErrorListener(listener)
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
            // like is sent as given. The reply is reported as an Int, since the listener type is
            // RequestListener<Int>.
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
            BattleEntryLikeErrorListener(listener)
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
            BattleEntryDeleteErrorListener(listener)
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
            // count is a Boolean, written as a JSON boolean. A null count, mode or page is left
            // out of the body.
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
            BattleEntryListErrorListener(listener)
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
            // contentsIdx is sent as bu_idx and commentIdx as uc_idx. The same naming is used by
            // the comment list, update and write calls.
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
            CommentErrorListener(listener)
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

        // CommentListListener parses the reply. CommentErrorListener handles transport errors and
        // is shared by all four comment calls.
        val commentListRequest = CommentListRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            CommentListListener(listener),
            CommentErrorListener(listener)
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
            CommentErrorListener(listener)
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
            // uc_idx is always sent as 0 here, whatever commentIdx holds.
            json.put("uc_idx", 0)
            json.put("uc_comment", comment)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // commentIdx appears only in this log line and nowhere in the body.
        BounceLog().d("dev, API ========= getCommentWrite : email = $bounceEmail / bu_idx = $contentsIdx / uc_idx = $commentIdx / uc_comment = $comment")

        val commentWriteRequest = CommentWriteRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            CommentWriteListener(listener),
            CommentErrorListener(listener)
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

        // CountryRankingListener turns the reply into a list of nation and result pairs, in array
        // order.
        val rankingListCountryRequest = RankingListCountryRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            CountryRankingListener(listener),
            RankingListCountryErrorListener(listener)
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
            RankingListAllErrorListener(listener)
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

        // The result type is BattleMainData, the same type that getBattleMainList delivers, though
        // the request and listener classes differ.
        val rankingMainRequest = RankingMainRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            RankingMainListener(listener),
            RankingMainErrorListener(listener)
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
            // The body is only os=ANDROID. No email and no token are sent, so this call works
            // before login.
            json.put("os", "ANDROID")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getVersionCheck : os = ANDROID")

        val versionCheckRequest = VersionCheckJsonObjectRequest(
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            VersionCheckListener(listener),
            VersionCheckErrorListener(listener)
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

        // The page argument selects which page of battle content is returned, and a null page
        // drops the key.
        val battleMainListRequest = BattleMainListRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            BattleMainListResponseListener(listener),
            BattleMainListErrorListener(listener)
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
            // stage is added only for positive numbers. A value of 3 sends stage 3, while 0 or a
            // negative number leaves the key out. A null stage_number throws at the !!, the catch
            // prints it, and the body keeps only email.
            if (stage_number!! > 0) {
                json.put("stage", stage_number)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getTrainingListData : email = $bounceEmail / stage = $stage_number")

        val trainingListDataRequest = TrainingListJsonObjectRequest(
            bounceToken,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            TrainingListListener(listener),
            TrainingListErrorListener(listener)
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

        // Built in the same anonymous-request pattern as getPublicProfile, with inline parsing and
        // an overridden getHeaders.
        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, url, json,
            Response.Listener { response: JSONObject? ->
                if (response == null) {
                    return@Listener
                }

                BounceLog().d("dev, API ========= TRAINING_MAP : $response")

                try {
                    val status = response.getInt("status")
                    // def is the failure code. It stays 1 for statuses that have no mapping below.
                    var def = 1

                    if (status == 1) {
                        val jsonData: JSONObject = response.getJSONObject("data")

                        // stageCount and the entry "1" must both be present in the reply.
                        // Otherwise getInt or getJSONObject throws and the listener receives
                        // onFail(String).
                        val stageCount: Int = jsonData.getInt("stageCount")

                        val jsonDataData: JSONObject = jsonData.getJSONObject("data")

                        val data1 = jsonDataData.getJSONObject("1")

                        val dataArray = ArrayList<TrainingMapSlideBarData>()
                        // Only the keys 1 to 19 are checked, in ascending order. For example, data
                        // with keys 1, 2 and 5 yields three items with stage 1, 2 and 5. A key of
                        // 20 or above is never read.
                        for (i in 1..19) {
                            // A new item is created for every number, but only those whose key
                            // exists are added to the list.
                            val data = TrainingMapSlideBarData()

                            // 응답에 없는 스테이지는 건너뜀
                            if (hasKey(jsonDataData, i.toString())) {
                                val stageDataJson = jsonDataData.getJSONObject(i.toString())

                                val desc = stageDataJson.getString("desc")
                                data.setDesc(desc)

                                // enable is read as a JSON boolean. org.json also accepts the text
                                // "true" or "false" here, and any other value throws.
                                data.enable = stageDataJson.getBoolean("enable")

                                val thumbnail = stageDataJson.getString("thumbnail")
                                data.setImageUrl(thumbnail)

                                // stage comes from the loop number, not from the JSON, so it
                                // always matches the key the entry was read from.
                                data.stage = i

                                dataArray.add(data)
                            }
                        }

                        if (listener != null) {
                            listener.onSuccess(dataArray)
                        }
                    } else {
                        // This endpoint maps statuses 21, 11, 12 and 13. Any other non-1 status
                        // reaches the listener as onFail(1).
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
                    listener?.onFail(e.toString())
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    listener?.onFail(e.toString())
                }
            },
            //ERROR
            TrainingMapSlideBarErrorListener(listener)
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                // Same precondition as the other headers: bounceToken must be non-null when Volley
                // sends the request.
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
    fun getMainUserProfile(requestQueue: RequestQueue, listener: RequestListener<MainProfileData>?, bounceToken: String?, bounceEmail: String?, page: Int?) {
        var def = 1
        val url = "http://server.example:8081/api/users/profile/info"

        val json = JSONObject()
        try {
            json.put("email", bounceEmail)
            // Unlike getPublicProfile, the caller cannot choose mode here.
            json.put("mode", "recent") //default = recent
            json.put("page", page)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        BounceLog().d("dev, API ========= getMainUserProfile : email = $bounceEmail / mode = recent / page = $page")

        // The parsing matches getPublicProfile, plus nextLevel, statsToday, statsTotal and stats.
        // Every one of these sections must be present, or the parse ends in onFail(String).
        val jsonObjectRequest = object : JsonObjectRequest(Method.POST, url, json,
            Response.Listener<JSONObject> { response: JSONObject? ->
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
                                mainProfileData.uiIdx = userIndex

                                val email = jsonUser.getString("ui_email")
                                mainProfileData.setUiEmail(email)

                                val name = jsonUser.getString("ui_nickname")
                                mainProfileData.uiNickName = name

                                val url = jsonUser.getString("ui_profile_url")
                                mainProfileData.uiProfileUrl = url

                                val language = jsonUser.getString("ud_language")
                                mainProfileData.setUdLanguage(language)

                                val nation = jsonUser.getString("ud_nation")
                                mainProfileData.udNation = nation
                            }

                            val jsonDancer = jsonData.getJSONObject("dancer")
                            if (jsonDancer != null) {
                                val dl_level = jsonDancer.getInt("dl_level")
                                mainProfileData.dlLevel = dl_level

                                val ld_title = jsonDancer.getString("ld_title")
                                mainProfileData.setLdTitle(ld_title)
                            }

                            val jsonCurrentLevel = jsonData.getJSONObject("currentLevel")
                            if (jsonCurrentLevel != null) {
                                val currentLevelSiNumber = jsonCurrentLevel.getInt("si_number")
                                mainProfileData.currentLevelSiNumber = currentLevelSiNumber

                                val currentLevelSlNumber = jsonCurrentLevel.getInt("sl_number")
                                mainProfileData.currentLevelSlNumber = currentLevelSlNumber

                                val currentLevelSlTitle = jsonCurrentLevel.getString("sl_title")
                                mainProfileData.setCurrentLevelSlTitle(currentLevelSlTitle)

                                val currentLevelSlDesc = jsonCurrentLevel.getString("sl_desc")
                                mainProfileData.setCurrentLevelSlDesc(currentLevelSlDesc)

                                // reg_date is read for the current level only. The next level's
                                // reg_date is not read.
                                val currentRegDate = jsonCurrentLevel.getString("reg_date")
                                mainProfileData.currentRegDate = currentRegDate
                            }

                            // nextLevel is required like the other sections. A reply without it
                            // throws here before onSuccess is reached.
                            val jsonNextLevel = jsonData.getJSONObject("nextLevel")
                            if (jsonNextLevel != null) {
                                val nextLevelSiNumber = jsonNextLevel.getInt("si_number")
                                mainProfileData.nextLevelSiNumber = nextLevelSiNumber

                                val nextLevelSlNumber = jsonNextLevel.getInt("sl_number")
                                mainProfileData.nextLevelSlNumber = nextLevelSlNumber

                                val nextLevelSlTitle = jsonNextLevel.getString("sl_title")
                                mainProfileData.setNextLevelSlTitle(nextLevelSlTitle)

                                val nextLevelSlDesc = jsonNextLevel.getString("sl_desc")
                                mainProfileData.setNextLevelSlDesc(nextLevelSlDesc)
                            }

                            val jsonBattle = jsonData.getJSONObject("battle")
                            if (jsonBattle != null) {
                                if (hasKey(jsonBattle, "count") || hasKey(jsonBattle, "result")) {
                                    val battleCount = jsonBattle.getInt("count")
                                    mainProfileData.battleCount = battleCount

                                    val battleResult = jsonBattle.getInt("result")
                                    mainProfileData.battleResult = battleResult
                                }
                            }

                            // Today's and total stats are kept as strings. getString turns a
                            // numeric count of 12 into "12", so the caller gets the text the
                            // server's value converts to.
                            val jsonStatsToday = jsonData.getJSONObject("statsToday")
                            if (jsonStatsToday != null) {
                                val statsTodayCount = jsonStatsToday.getString("count")
                                mainProfileData.statsTodayCount = statsTodayCount

                                val statsTodayTime = jsonStatsToday.getString("time")
                                mainProfileData.statsTodayTime = statsTodayTime
                            }

                            val jsonStatsTotal = jsonData.getJSONObject("statsTotal")
                            if (jsonStatsTotal != null) {
                                val statsTotalCount = jsonStatsTotal.getString("count")
                                mainProfileData.statsTotalCount = statsTotalCount

                                val statsTotalTime = jsonStatsTotal.getString("time")
                                mainProfileData.statsTotalTime = statsTotalTime
                            }

                            // stats holds two sets, high and recent. Each set has result, score1
                            // and score2 read as ints, and each must exist.
                            val jsonStats = jsonData.getJSONObject("stats")
                            if (jsonStats != null) {
                                val jsonHigh = jsonStats.getJSONObject("high")
                                if (jsonHigh != null) {
                                    val highResult = jsonHigh.getInt("result")
                                    mainProfileData.highResult = highResult

                                    val highScore1 = jsonHigh.getInt("score1")
                                    mainProfileData.highScore1 = highScore1

                                    val highScore2 = jsonHigh.getInt("score2")
                                    mainProfileData.highScore2 = highScore2
                                }

                                val jsonRecent = jsonStats.getJSONObject("recent")
                                if (jsonRecent != null) {
                                    val recentResult = jsonRecent.getInt("result")
                                    mainProfileData.recentResult = recentResult

                                    val recentScore1 = jsonRecent.getInt("score1")
                                    mainProfileData.recentScore1 = recentScore1

                                    val recentScore2 = jsonRecent.getInt("score2")
                                    mainProfileData.recentScore2 = recentScore2
                                }
                            }

                            // Same list parsing as getPublicProfile, except that is_like is not
                            // read. Each item's isLike keeps the starting value of
                            // BattleChallengeVideoData.
                            val jsonArrayList = jsonData.getJSONArray("list")
                            val battleChallengeVideoDataList: ArrayList<BattleChallengeVideoData> =
                                ArrayList()
                            for (i in 0 until jsonArrayList.length()) {
                                val videoData = BattleChallengeVideoData()

                                val jsonVideoData = jsonArrayList.getJSONObject(i)
                                if (jsonVideoData != null) {
                                    val buIdx = jsonVideoData.getInt("bu_idx")
                                    videoData.buIdx = buIdx

                                    val biIdx = jsonVideoData.getInt("bi_idx")
                                    videoData.biIdx = biIdx

                                    val viewCount = jsonVideoData.getInt("bu_view_count")
                                    videoData.buViewCount = viewCount

                                    val likeCount = jsonVideoData.getInt("bu_like_count")
                                    videoData.buLikeCount = likeCount

                                    val result = jsonVideoData.getInt("bu_result")
                                    videoData.buResult = result

                                    val commentCount = jsonVideoData.getInt("bu_comment_count")
                                    videoData.buCommentCount = commentCount

                                    val thumbnail = jsonVideoData.getString("bu_thumbnail")
                                    videoData.buThumbNail = thumbnail

                                    val videoUrl = jsonVideoData.getString("bu_movie")
                                    videoData.buVideoUrl = videoUrl

                                    val regDate = jsonVideoData.getString("reg_date")
                                    videoData.regDate = regDate

                                    val blTitle = jsonVideoData.getString("bl_title")
                                    videoData.blTitle = blTitle

                                    val blDesc = jsonVideoData.getString("bl_desc")
                                    videoData.blDesc = blDesc

                                    val enable = jsonVideoData.getInt("enable")
                                    videoData.enable = enable

                                    battleChallengeVideoDataList.add(videoData)
                                }
                            }
                            mainProfileData.battleChallengeVideoListData =
                                battleChallengeVideoDataList


                            val jsonPage = jsonData.getJSONObject("page")
                            if (jsonPage != null) {
                                val currentPage = jsonPage.getInt("currentPage")
                                mainProfileData.currentPage = currentPage

                                val pageSize = jsonPage.getInt("pageSize")
                                mainProfileData.pageSize = pageSize

                                val totalPage = jsonPage.getInt("totalPage")
                                mainProfileData.totalPage = totalPage

                                val records = jsonPage.getInt("records")
                                mainProfileData.records = records

                                val startIndex = jsonPage.getInt("startIndex")
                                mainProfileData.startIndex = startIndex
                            }

                            if (listener != null) {
                                listener.onSuccess(mainProfileData)
                            }
                        }
                    } else {
                        // This endpoint uses statuses 21 to 25, a table separate from
                        // getPublicProfile's. For example, status 11 here falls through to
                        // onFail(1).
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
                    listener?.onFail(e.toString())
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    listener?.onFail(e.toString())
                }
            },
            //ERROR
            MainUserProfileErrorListener(listener)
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
        // The byte array stays null if the context, the Uri or the stream is unavailable, and the
        // request is still sent.
        var fileJson: ByteArray? = null
        try {
            val jIstream = context!!.contentResolver.openInputStream(jsonUri!!)
            fileJson = getBytes(jIstream!!)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        val url = "http://server.example:8081/file/stage/level/finish"

        BounceLog().d("dev, API ========= getTrainingResult : email = " + email + " / level = " + currentLevel + " / fileJson  = " + jsonUri)
        // Like getBattleResult, but with the current level instead of a battle index and no video
        // bytes or file name.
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
            TrainingResultErrorListener(listener)
        )

        // 30 second timeout with a single attempt, matching the battle upload.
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
        // Stays empty when clickType is null or outside 1 to 5. The request then goes to the
        // server root with the same body.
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

        // Example: CONTENTS_CLICK_TYPE_END_EXERCISE (3) selects api/stage/level/endExercise. The
        // null checks keep a null clickType from reaching the comparisons.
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

        // The base already ends in a slash, so every url_addr path starts without one. An empty
        // url_addr leaves just the base.
        val url = "http://server.example:8081/" + url_addr

        BounceLog().d("dev, API ========= getContentsVideoClickAPI : email = $bounceEmail / stage = $stage_number / level = $level_number / count = $count / type = $clickType")

        // url_addr is also passed to ContentsClickListener, so the response listener receives the
        // same path that chose the URL.
        val contentsVideoClickRequest = ContentsVideoClickRequest(
            bounceToken,
            null,
            json,
            listener,
            Request.Method.POST,
            url,
            json,
            ContentsClickListener(url_addr, listener),
            ContentsClickErrorListener(listener)
        )

        contentsVideoClickRequest.retryPolicy = DefaultRetryPolicy(
            10 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(contentsVideoClickRequest) // request
    }


    // 랭킹 목록 조회
    internal class RankingListAllListener(private val listener: RequestListener<RankingData>?) : Response.Listener<JSONObject> {
        /**
         * Parses the total ranking reply: page info, the contents list and the header list. On
         * status 1 it returns right after parsing, so onFail is skipped. Other statuses fall
         * through to onFail with their mapped code.
         */
        override fun onResponse(response: JSONObject?) {
            if (null == response) return
            BounceLog().d("apilog, API ========= BATTLE_RANKING_LIST_ALL : $response")

            try {
                val code = response.getInt("status")
                // errCode stays 1 for statuses with no mapping below. For example, status 5
                // reaches the listener as onFail(1).
                var errCode = 1

                if (code == 1) {
                    val data = response.getJSONObject("data")
                    if (data != null) {
                        val rankingData = RankingData()

                        // Get Page Data
                        val pageData = data.getJSONObject("page")
                        if (pageData != null) {
                            rankingData.currentPage = pageData.getInt("currentPage")
                            rankingData.pageSize = pageData.getInt("pageSize")
                            rankingData.totalPage = pageData.getInt("totalPage")
                            rankingData.records = pageData.getInt("records")
                            rankingData.startIndex = pageData.getInt("startIndex")
                        }

                        // Get Contents Ranking List
                        val lists = data.getJSONArray("list")
                        val listsData = ArrayList<RankingHeaderData>()
                        val maxLength = lists.length()

                        for (i in 0 until maxLength) {
                            val items = RankingHeaderData()
                            // getJSONObject throws for an element that is not an object, which
                            // ends the whole parse in onFail(String).
                            val json = lists.getJSONObject(i)

                            if (json != null) {
                                items.uiIdx = json.getInt("ui_idx")
                                items.uiNickName = json.getString("ui_nickname")
                                items.dlLevel = json.getInt("dl_level")
                                items.ldTitle = json.getString("ld_title")
                                items.udNation = json.getString("ud_nation")
                                items.uiProfileUrl = json.getString("ui_profile_url")
                                items.buIdx = json.getInt("bu_idx")
                                items.buResult = json.getInt("bu_result")
                                items.buThumbNail = json.getString("bu_thumbnail")
                                items.buMovie = json.getString("bu_movie")
                                items.regDate = json.getString("reg_date")

                                listsData.add(items)
                            }
                        }

                        // Ranking Contents List 데이터 저장
                        rankingData.rankingContentsListData = listsData

                        // Get Header Ranking List
                        val headerLists = data.getJSONArray("header")
                        // Header entries carry the same fields as the contents list, plus rank.
                        // Entries in the contents list leave rank at the starting value of
                        // RankingHeaderData.
                        val headerListsData = ArrayList<RankingHeaderData>()
                        val headerMaxLength = headerLists.length()

                        for (i in 0 until headerMaxLength) {
                            val items = RankingHeaderData()
                            val json = headerLists.getJSONObject(i)

                            if (json != null) {
                                items.uiIdx = json.getInt("ui_idx")
                                items.uiNickName = json.getString("ui_nickname")
                                items.dlLevel = json.getInt("dl_level")
                                items.ldTitle = json.getString("ld_title")
                                items.udNation = json.getString("ud_nation")
                                items.uiProfileUrl = json.getString("ui_profile_url")
                                items.buIdx = json.getInt("bu_idx")
                                items.buResult = json.getInt("bu_result")
                                items.buThumbNail = json.getString("bu_thumbnail")
                                items.buMovie = json.getString("bu_movie")
                                items.regDate = json.getString("reg_date")

                                // rank must be present on every header entry. One missing rank
                                // fails the entire reply.
                                items.rank = json.getInt("rank")

                                headerListsData.add(items)
                            }
                        }

                        // Ranking Header List 데이터 저장
                        rankingData.rankingHeaderListData = headerListsData


                        listener?.onSuccess(rankingData)
                    }
                    // Returning here skips the onFail call below. When the listener is null,
                    // nothing is delivered.
                    return
                } else if (code == 2) {
                    // 데이터없음
                    errCode = ErrorRequest.RANKING_LIST_ALL_ERROR_REQUEST_NO_DATA
                } else if (code == 999) {
                    // DB 쿼리 에러
                    errCode = ErrorRequest.RANKING_LIST_ALL_ERROR_REQUEST_DB_QUERY_ERROR
                } else if (code == 12) {
                    // [해당게시글이 존재하지 않습니다]
                    errCode = ErrorRequest.RANKING_LIST_ALL_ERROR_REQUEST_GET_BATTLE_DETAIL_ERROR
                } else if (code == 21) {
                    // [잘못된 접근] - 파라미터 유저이메일 잘못된 경우
                    errCode = ErrorRequest.RANKING_LIST_ALL_ERROR_REQUEST_EMAIL_ERROR
                }

                // This is reached only for statuses other than 1, carrying either a mapped code or
                // the fallback 1.
                listener?.onFail(errCode)

            } catch (e: JSONException) {
                e.printStackTrace()
                listener?.onFail(e.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.onFail(e.toString())
            }
        }
    }

    // 국가별 랭킹 목록 조회
    internal class CountryRankingListener(private val listener: RequestListener<ArrayList<AreaRankingData>>?) : Response.Listener<JSONObject> {
        /**
         * Parses the nation ranking. Each list element gives udNation as text and result as an
         * int, in array order, and a field missing from any element fails the whole parse. An
         * empty list is delivered through onSuccess.
         */
        override fun onResponse(response: JSONObject?) {
            if (null == response) return
            BounceLog().d("apilog, API ========= BATTLE_RANKING_LIST_COUNTRY : $response")

            try {
                val code = response.getInt("status")
                // Fallback code for unmapped statuses. The mapped statuses here are 2, 11, 12, 21
                // and 999.
                var errCode = 1

                if (code == 1) {
                    val data = response.getJSONObject("data")
                    if (data != null) {
                        val lists = data.getJSONArray("list")
                        val listsData = ArrayList<AreaRankingData>()
                        val maxLength = lists.length()

                        for (i in 0 until maxLength) {
                            val items = AreaRankingData()
                            val json = lists.getJSONObject(i)

                            // ud_nation and result are required on every element.
                            items.udNation = json.getString("ud_nation")
                            items.result = json.getInt("result")

                            listsData.add(items)
                        }

                        listener?.onSuccess(listsData)
                    }
                    return

                } else if (code == 2) {
                    // 데이터없음
                    errCode = ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_NO_DATA
                } else if (code == 11) {
                    // [파라미터 오류] - 배틀 인덱스 못 읽어 온 경우
                    errCode = ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_BI_IDX_ERROR
                } else if (code == 999) {
                    // DB 쿼리 에러
                    errCode = ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_DB_QUERY_ERROR
                } else if (code == 12) {
                    // [국가별 랭킹 데이터 없음]
                    errCode = ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_GET_BATTLE_LIST_ERROR
                } else if (code == 21) {
                    // [잘못된 접근] - 파라미터 유저이메일 잘못된 경우
                    errCode = ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_EMAIL_ERROR
                }

                listener?.onFail(errCode)

            } catch (e: JSONException) {
                e.printStackTrace()
                listener?.onFail(e.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.onFail(e.toString())
            }
        }
    }

    // 게시글에 대한 댓글 목록 조회
    internal class CommentListListener(private val listener: RequestListener<CommentData>?) : Response.Listener<JSONObject> {
        /**
         * Parses page info and the comment list into one CommentData. Statuses 2, 3, 11 and 12 map
         * to codes, and any other non-1 status gives onFail(1).
         */
        override fun onResponse(response: JSONObject?) {
            if (null == response) return
            BounceLog().d("apilog, API ========= COMMENT_LIST : $response")

            try {
                val code = response.getInt("status")
                // A page with no comments arrives as status 2. The listener then gets onFail with
                // the no-data code, not onSuccess with an empty list.
                var errCode = 1

                if (code == 1) {
                    val data = response.getJSONObject("data")
                    if (data != null) {
                        val commentData = CommentData()

                        // Get Page Data
                        val pageData = data.getJSONObject("page")
                        if (pageData != null) {
                            commentData.currentPage = pageData.getInt("currentPage")
                            commentData.pageSize = pageData.getInt("pageSize")
                            commentData.totalPage = pageData.getInt("totalPage")
                            commentData.records = pageData.getInt("records")
                            commentData.startIndex = pageData.getInt("startIndex")
                        }

                        val lists = data.getJSONArray("list")
                        val listsData = ArrayList<CommentListData>()
                        val maxLength = lists.length()

                        for (i in 0 until maxLength) {
                            val items = CommentListData()
                            val json = lists.getJSONObject(i)

                            if (json != null) {
                                items.ucIdx = json.getInt("uc_idx")
                                items.uiIdx = json.getInt("ui_idx")
                                items.uiProfileUrl = json.getString("ui_profile_url")
                                items.uiNickName = json.getString("ui_nickname")
                                items.udNation = json.getString("ud_nation")
                                items.ucComment = json.getString("uc_comment")
                                items.ucReplyCount = json.getInt("uc_reply_count")
                                items.regDate = json.getString("reg_date")
                                // isMine is kept as the raw int from is_mine. Its meaning is left
                                // to the caller.
                                items.isMine = json.getInt("is_mine")

                                listsData.add(items)
                            }
                        }

                        // The list is set even when empty, so commentListData is non-null after a
                        // successful parse.
                        commentData.commentListData = listsData
                        listener?.onSuccess(commentData)
                    }
                    return

                } else if (code == 2) {
                    // 조회 된 데이터 없음(페이지네이션)
                    errCode = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_NO_DATA_PAGINATION
                } else if (code == 3) {
                    // select no data(DATA 조회 실패)
                    errCode = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_SELECT_NO_DATA
                } else if (code == 11) {
                    // 페이지번호 파라미터 에러
                    errCode = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_BODY_PAGE_NUMBER_ERROR
                } else if (code == 12) {
                    // DB 연결 에러
                    errCode = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_DB_CONNECT_ERROR
                }

                listener?.onFail(errCode)

            } catch (e: JSONException) {
                e.printStackTrace()
                listener?.onFail(e.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.onFail(e.toString())
            }
        }
    }

    // 게시글에 대한 댓글 삭제
    internal class CommentDeleteListener(private val listener: RequestListener<String>?) : Response.Listener<JSONObject> {
        /**
         * Status 1 carries no data, so onSuccess receives the fixed text "success".
         */
        override fun onResponse(response: JSONObject?) {
            if (null == response) return
            BounceLog().d("apilog, API ========= COMMENT_DELETE : $response")

            try {
                val code = response.getInt("status")
                // Only statuses 20 and 12 are mapped, and any other non-1 status gives onFail(1).
                // The email parameter error is 20 here, while the other shown endpoints use 21.
                var errCode = 1

                // Returning after onSuccess keeps the onFail call below from also running.
                if (code == 1) {
                    // 성공
                    listener?.onSuccess("success")
                    return

                } else if (code == 20) {
                    // [파라미터 오류] - 유저이메일 파라미터 잘못된 경우
                    errCode = ErrorRequest.COMMENT_DELETE_ERROR_REQUEST_EMAIL_ERROR
                } else if (code == 12) {
                    // 게시글 삭제 실패
                    errCode = ErrorRequest.COMMENT_DELETE_ERROR_REQUEST_DELETE_ERROR
                }

                listener?.onFail(errCode)

            } catch (e: JSONException) {
                e.printStackTrace()
                listener?.onFail(e.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.onFail(e.toString())
            }
        }
    }

    /**
     * Turns Volley transport errors into a user-facing message. API status errors never arrive
     * here; they come through the response listeners. The four error listeners below behave
     * identically.
     */
    internal class PublicProfileErrorListener(private val listener: RequestListener<*>?) : Response.ErrorListener {
        /**
         * message stays null for a VolleyError that matches none of the checks, such as a plain
         * VolleyError. onFail is then called with null.
         */
        override fun onErrorResponse(error: VolleyError) {
            if (listener != null) {
                var message: String? = null

                // In Volley, NoConnectionError is a subclass of NetworkError, so a no-connection
                // failure is caught by this first check. The later NoConnectionError check gives
                // the same text.
                if (error is NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is ServerError) {
                    // Volley raises ServerError when a reachable server replies with an error HTTP
                    // status.
                    message = "The server could not be found. Please try again after some time!!"
                } else if (error is AuthFailureError) {
                    // Volley's network layer raises AuthFailureError for 401 and 403 replies. Here
                    // it gets the same text as a lost connection.
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is ParseError) {
                    message = "Parsing error! Please try again after some time!!"
                } else if (error is NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is TimeoutError) {
                    // With no retry allowed, a TimeoutError follows the first expiry of the
                    // request's 10 or 30 second timeout.
                    message = "Connection TimeOut! Please check your internet connection."
                }

                // message is typed String?, so this call picks the onFail(String?) overload even
                // when message is null.
                listener.onFail(message)
            }
        }
    }

    /**
     * Paired with the request built in getRankingListAll.
     */
    internal class RankingListAllErrorListener(private val listener: RequestListener<*>?) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            if (listener != null) {
                var message: String? = null

                if (error is NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is ServerError) {
                    message = "The server could not be found. Please try again after some time!!"
                } else if (error is AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is ParseError) {
                    message = "Parsing error! Please try again after some time!!"
                } else if (error is NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection."
                }

                listener.onFail(message)
            }
        }
    }

    /**
     * Paired with the request built in getChangePush.
     */
    internal class ChangePushErrorListener(private val listener: RequestListener<*>?) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            if (listener != null) {
                var message: String? = null

                if (error is NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is ServerError) {
                    message = "The server could not be found. Please try again after some time!!"
                } else if (error is AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is ParseError) {
                    message = "Parsing error! Please try again after some time!!"
                } else if (error is NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection."
                }

                listener.onFail(message)
            }
        }
    }

    /**
     * Shared by the comment delete, list, update and write calls, so all four report transport
     * failures with the same texts.
     */
    internal class CommentErrorListener(private val listener: RequestListener<*>?) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            if (listener != null) {
                var message: String? = null

                if (error is NetworkError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is ServerError) {
                    message = "The server could not be found. Please try again after some time!!"
                } else if (error is AuthFailureError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is ParseError) {
                    message = "Parsing error! Please try again after some time!!"
                } else if (error is NoConnectionError) {
                    message = "Cannot connect to Internet...Please check your connection!"
                } else if (error is TimeoutError) {
                    message = "Connection TimeOut! Please check your internet connection."
                }

                listener.onFail(message)
            }
        }
    }
}
