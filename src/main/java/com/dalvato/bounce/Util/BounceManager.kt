package com.dalvato.bounce.Util

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.dalvato.bounce.Data.AreaRankingData
import com.dalvato.bounce.Data.CommentData
import com.dalvato.bounce.Data.CommentListData
import com.dalvato.bounce.Data.RankingData
import com.dalvato.bounce.Data.RankingHeaderData
import org.json.JSONException
import org.json.JSONObject

/**
 * (참고)
 * error listener는 인터넷 연결이 끊겼거나 하는 등과 관련된 에러만 나옴.
 * API에서 넘어오는 error는 response listener 안에서 관리됨.
 * status가 정상(1)이 아닌 경우가 API error이므로 그 케이스에 대한 대응 필요
 * error 케이스는 ErrorRequest에서 관리함.
 *
 * */
class BounceManager {
    // 랭킹 목록 조회
    internal class RankingListAllListener<T>(private val listener: RequestListener?) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject?) {
            // A null response is dropped: neither onSuccess nor onFail is called.
            if (null == response) return
            // Logged before the status is checked, so API error responses are logged too.
            BounceLog().d("apilog, API ========= BATTLE_RANKING_LIST_ALL : $response")

            try {
                val code = response.getInt("status")
                // Starts at 1, the success status, so a status not matched by any branch below
                // still reaches onFail, as 1.
                var errCode = 1

                // Status 1 is success; every other value is an API error and falls through to
                // onFail below. The same status number means different things per endpoint: 12 is
                // a missing post here, missing country data in CountryRankingListener and a DB
                // connection error in CommentListListener. So codes passed to onFail are only
                // meaningful per listener.
                if (code == 1) {
                    // getJSONObject throws JSONException when "data" is missing or not an object.
                    // The catch below turns that into onFail with the exception text rather than
                    // an ErrorRequest code.
                    val data = response.getJSONObject("data")
                    if (data != null) {
                        val rankingData = RankingData()

                        // Get Page Data
                        val pageData = data.getJSONObject("page")
                        // "page" is read with getJSONObject, so a response without it throws
                        // before any list is parsed, and the whole call fails.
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

                        // Entries keep the server's order. An empty "list" yields an empty list
                        // that is still stored and passed on with the page data.
                        for (i in 0 until maxLength) {
                            val items = RankingHeaderData()
                            val json = lists.getJSONObject(i)

                            if (json != null) {
                                // Every field is required. One missing or wrongly typed key
                                // throws, and the whole response is reported as a failure rather
                                // than that entry being skipped.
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
                        // Parsed separately from "list", so header entries and content entries can
                        // overlap; no deduplication is done.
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

                                // Only header entries carry "rank". Entries from "list" are not
                                // given a rank here.
                                items.rank = json.getInt("rank")

                                headerListsData.add(items)
                            }
                        }

                        // Ranking Header List 데이터 저장
                        rankingData.rankingHeaderListData = headerListsData


                        listener?.onSuccess(rankingData)
                    }
                    // Returning here keeps the success path from also calling onFail below.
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

                // Receives the ErrorRequest constant chosen above, or 1 when the status matched
                // nothing.
                listener?.onFail(errCode)

            } catch (e: JSONException) {
                // JSONException is a subclass of Exception, so it must be caught first. Both paths
                // send e.toString() to onFail as a string, unlike the integer codes from the
                // status branches.
                e.printStackTrace()
                listener!!.onFail(e.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                listener!!.onFail(e.toString())
            }
        }
    }

    // 국가별 랭킹 목록 조회
    internal class CountryRankingListener<T>(private val listener: RequestListener?) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject?) {
            if (null == response) return
            BounceLog().d("apilog, API ========= BATTLE_RANKING_LIST_COUNTRY : $response")

            try {
                val code = response.getInt("status")
                // Stays 1 for any status not listed below, and onFail receives that 1.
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

                            // getJSONObject(i) throws for an element that is not an object, which
                            // fails the whole response.
                            items.udNation = json.getString("ud_nation")
                            items.result = json.getInt("result")

                            listsData.add(items)
                        }

                        // When "list" is empty this is an empty list, still delivered through
                        // onSuccess.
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
                listener!!.onFail(e.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                listener!!.onFail(e.toString())
            }
        }
    }

    // 게시글에 대한 댓글 목록 조회
    internal class CommentListListener<T>(private val listener: RequestListener?) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject?) {
            if (null == response) return
            BounceLog().d("apilog, API ========= COMMENT_LIST : $response")

            try {
                val code = response.getInt("status")
                // Stays 1 for any status not listed below, and onFail receives that 1.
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

                        // "list" is required even when empty; a response without it throws and is
                        // reported through onFail.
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
                                // Read as an int, not a boolean; a JSON true/false here makes
                                // getInt throw.
                                items.isMine = json.getInt("is_mine")

                                listsData.add(items)
                            }
                        }

                        // commentData carries both the page numbers and the entries, so callers
                        // can page from one object.
                        commentData.commentListData = listsData
                        listener?.onSuccess(commentData)
                    }
                    return

                } else if (code == 2) {
                    // 조회 된 데이터 없음(페이지네이션)
                    errCode = ErrorRequest.COMMENT_LIST_ERROR_REQUEST_NO_DATA_PAGNATION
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
                listener!!.onFail(e.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                listener!!.onFail(e.toString())
            }
        }
    }

    // 게시글에 대한 댓글 삭제
    internal class CommentDeleteListener<T>(private val listener: RequestListener?) : Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject?) {
            if (null == response) return
            BounceLog().d("apilog, API ========= COMMENT_DELETE : $response")

            try {
                val code = response.getInt("status")
                // Stays 1 for any status not listed below, and onFail receives that 1.
                var errCode = 1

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
                listener!!.onFail(e.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                listener!!.onFail(e.toString())
            }
        }
    }

    /**
     * Turns Volley transport errors into a user-facing message. API status errors never arrive
     * here; they come through the response listeners. The four ErrorMessageListener classes behave
     * identically.
     */
    internal class ErrorMessageListener23(private val listener: RequestListener?) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // With no listener the error is dropped without any report.
            if (listener != null) {
                var message: String? = null

                // In Volley, NoConnectionError is a subclass of NetworkError, so this branch
                // handles it too, with the same message. ClientError is a subclass of ServerError
                // and gets the server message.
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

                // Any VolleyError type not matched above leaves message null, and onFail receives
                // null.
                listener.onFail(message)
            }
        }
    }

    internal class ErrorMessageListener42(private val listener: RequestListener?) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // With no listener the error is dropped. A VolleyError type not matched below reaches
            // onFail as null.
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

    internal class ErrorMessageListener7(private val listener: RequestListener?) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // With no listener the error is dropped. A VolleyError type not matched below reaches
            // onFail as null.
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

    internal class ErrorMessageListener32(private val listener: RequestListener?) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // With no listener the error is dropped. A VolleyError type not matched below reaches
            // onFail as null.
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
