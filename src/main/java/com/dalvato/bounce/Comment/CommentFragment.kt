/*
 * Shows the comment thread for one piece of content and lets the signed-in user write, edit, reply
 * to and delete comments. The content is named either by the buIdx of a BattleChallengeVideoData
 * argument or by an int index argument. Every server call goes through BounceManager on a Volley
 * queue this fragment owns and carries the token and email from MAPP.LOGIN_DATA. Each call answers
 * through a RequestListener whose onSuccess and two onFail overloads update the view fields
 * directly. Comments load page by page: pageNumber and isLoading are shared by the pull-to-refresh
 * handler, the scroll listener and the list request, and each successful write or edit resets
 * pageNumber to 1 and reloads.
 */
package com.dalvato.bounce.Comment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.CommentAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.BattleChallengeVideoData
import com.dalvato.bounce.Data.CommentData
import com.dalvato.bounce.Data.CommentListData
import com.dalvato.bounce.Data.MainProfileData
import com.dalvato.bounce.Dialog.BounceCustomPopup
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.NetworkUtil

class CommentFragment : BounceFragment() {


    /**
     * Set in both onAttach overloads. Every string lookup, toast, keyboard service call and popup
     * below goes through it.
     */
    private var activity: Activity? = null

    private var rootView: View? = null
    private var commentEditText: EditText? = null
    private var commentSendImageView: ImageView? = null
    private var commentCountTextView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var commentAdapter: CommentAdapter? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * The ucIdx of the comment picked for editing. submitComment reads it only while isEditMode is
     * true.
     */
    private var contentsUcIdx = 0
    /**
     * Makes submitComment send an update instead of a new comment. The modify click sets it, and
     * every outcome of the update request clears it.
     */
    private var isEditMode = false
    /**
     * Keeps the scroll listener from starting a second page load. The refresh and scroll handlers
     * set it before a list request, and refreshCommentView or the list failure handlers clear it.
     */
    private var isLoading = false

    private var requestQueue: RequestQueue? = null
    /**
     * The latest list response. Its records field gives the total shown in the header, and its
     * totalPage field bounds paging in the scroll listener.
     */
    private var commentData: CommentData? = null
    private var listener: OnCommentFragmentListener? = null
    /**
     * The next page to request. It starts at 1, goes up after each successful list load and is
     * reset to 1 before every refresh; after pages 1 and 2 have loaded it is 3.
     */
    private var pageNumber = 1
    /**
     * The backing list given to the adapter. A refresh replaces this object rather than refilling
     * it, so the adapter only sees the new list through setData.
     */
    private var commentList = ArrayList<CommentListData>()

    /**
     * Returns null when the fragment was built with the int overload of newInstance. Every request
     * site uses this to choose which index to send.
     */
    private fun getBattleContentsArg(): BattleChallengeVideoData? {
        return arguments?.getSerializable(ARGS_BATTLE_CONTENTS_DATA) as BattleChallengeVideoData?
    }

    /**
     * Called after every successful list load. The input box is left as it is; a sent or edited
     * comment is cleared from it once the send succeeds.
     */
    private fun refreshCommentView() {

        isLoading = false
        swipeRefreshLayout!!.isRefreshing = false
        commentAdapter!!.setData(commentList)

        // The count shown is the server's records total, not commentList.size. It is also copied
        // into the shared CommentActivity.mCommentCount.
        commentCountTextView!!.text = commentData!!.records.toString()
        CommentActivity.mCommentCount = commentData!!.records
    }

    /**
     * On success the row at position is removed locally without a reload, and the shown count
     * drops by one. position is the adapter position captured when delete was clicked.
     */
    private fun requestDeleteComment(contentsIdx: Int,
                                     commentIdx: Int,
                                     position: Int
    ) {
        // When getInstance gives null, nothing is sent and no feedback is shown.
        val bounceManager = BounceManager().getInstance()

        if (bounceManager != null) {

            val requestListener = object : BounceManager.RequestListener<String> {
                override fun onFail(errorCode: Int?) {

                    // Both known delete error codes show the same server-error toast. Any other
                    // code, or null, shows nothing.
                    if (errorCode != null) {

                        if (errorCode == ErrorRequest.COMMENT_DELETE_ERROR_REQUEST_DELETE_ERROR) {
                            val errorMessage = activity!!.resources.getString(R.string.text_server_error)
                            showToast(activity!!, errorMessage)
                            return
                        }

                        if (errorCode == ErrorRequest.COMMENT_DELETE_ERROR_REQUEST_EMAIL_ERROR) {
                            val errorMessage = activity!!.resources.getString(R.string.text_server_error)
                            showToast(activity!!, errorMessage)
                            return
                        }
                    }
                }

                override fun onSuccess(resultData: String) {
                    // When getTextEmptyCheck reports the response as empty, the row stays in
                    // place.
                    if (getTextEmptyCheck(resultData)) return

                    // The adapter row is removed first, then the backing list entry at the same
                    // index.
                    commentAdapter!!.deleteItem(position)
                    commentList.removeAt(position)

                    // The shared count is decremented rather than reloaded, so a shown 12 becomes
                    // 11.
                    CommentActivity.mCommentCount = CommentActivity.mCommentCount - 1
                    commentCountTextView!!.text = CommentActivity.mCommentCount.toString()
                }

                // This onFail overload takes a message instead of a code; here it is only logged.
                override fun onFail(errorMsg: String?) {
                    BounceLog().d("jdoe, errorMsg = $errorMsg")
                }
            }

            bounceManager.getCommentDelete(requestQueue!!,
                    requestListener,
                    MAPP.LOGIN_DATA.webToken,
                    MAPP.LOGIN_DATA.email,
                    contentsIdx,
                    commentIdx
            )
        }
    }

    /**
     * Loads page pageNumber of the comments for contentsIdx. With isRefresh true the returned page
     * replaces the list; with false it is appended. A success advances pageNumber, so the next
     * call fetches the following page.
     */
    private fun requestCommentList(contentsIdx: Int,
                                   isRefresh: Boolean) {
        val bounceManager = BounceManager().getInstance()

        if (bounceManager != null) {

            val requestListener = object : BounceManager.RequestListener<CommentData> {
                override fun onFail(errorCode: Int?) {

                    // Both flags are cleared before the code is inspected. Any failure therefore
                    // stops the spinner and lets the scroll listener try again.
                    isLoading = false
                    swipeRefreshLayout!!.isRefreshing = false

                    if (errorCode != null) {

                        // Error codes outside these four are dropped silently; only the spinner is
                        // stopped and paging is allowed again.
                        if (errorCode != ErrorRequest.COMMENT_LIST_ERROR_REQUEST_NO_DATA_PAGINATION
                                && errorCode != ErrorRequest.COMMENT_LIST_ERROR_REQUEST_SELECT_NO_DATA
                                && errorCode != ErrorRequest.COMMENT_LIST_ERROR_REQUEST_BODY_PAGE_NUMBER_ERROR
                                && errorCode != ErrorRequest.COMMENT_LIST_ERROR_REQUEST_DB_CONNECT_ERROR) {
                            return
                        }

                        // For NO_DATA_PAGINATION the shared count is set to 0 with no toast, and
                        // the count TextView keeps its text.
                        if (errorCode == ErrorRequest.COMMENT_LIST_ERROR_REQUEST_NO_DATA_PAGINATION) {
                            CommentActivity.mCommentCount = 0
                            return
                        }

                        // Only SELECT_NO_DATA, BODY_PAGE_NUMBER_ERROR and DB_CONNECT_ERROR reach
                        // this point and show the server-error toast.
                        val errorMessage = activity!!.resources.getString(R.string.text_server_error)
                        showToast(activity!!, errorMessage)
                    }
                }

                override fun onSuccess(resultData: CommentData) {

                    if (resultData == null) return

                    // Stored before the list is touched, so refreshCommentView reads the new
                    // records and the scroll listener the new totalPage.
                    commentData = resultData

                    // Refresh and an empty list replace the list with the returned page. A later
                    // page is appended to what is already shown; a comment being edited stays in
                    // edit.
                    if (isRefresh) {
                        commentList.clear()
                        commentList = resultData.commentListData
                    } else {
                        if (commentList.size == 0) {
                            commentList.clear()
                            commentList = resultData.commentListData
                        } else {
                            if (commentList.size > 0) {
                                commentList.addAll(resultData.commentListData)
                            }
                        }
                    }

                    refreshCommentView()

                    // Advanced after the view refresh. A refresh requests page 1 and leaves
                    // pageNumber at 2.
                    pageNumber++
                }

                // For a failure reported as a message, the handler logs it and clears the loading
                // flags; no toast is shown.
                override fun onFail(errorMsg: String?) {
                    BounceLog().d("jdoe, errorMsg = $errorMsg")
                    isLoading = false
                    swipeRefreshLayout!!.isRefreshing = false
                }
            }

            // pageNumber is read here when the request is built, so every caller sets it before
            // calling.
            bounceManager.getCommentList(requestQueue!!,
                    requestListener,
                    MAPP.LOGIN_DATA.webToken,
                    MAPP.LOGIN_DATA.email,
                    contentsIdx,
                    pageNumber
            )
        }
    }

    /**
     * Sends the text now in the edit box as the new text of commentIdx, and a success reloads from
     * page 1. Every failure path leaves edit mode without clearing the box, so the next send
     * writes a new comment from the text still there.
     */
    private fun requestUpdateComment(contentsIdx: Int, commentIdx: Int) {
        val bounceManager = BounceManager().getInstance()

        if (bounceManager != null) {

            val requestListener = object : BounceManager.RequestListener<String> {
                override fun onFail(errorCode: Int?) {

                    isEditMode = false

                    if (errorCode == null) {
                        return
                    }

                    // UPDATE_ERROR and EMPTY_COMMENT show the server-error toast. Any other code
                    // only ends edit mode.
                    if (errorCode == ErrorRequest.COMMENT_UPDATE_ERROR_REQUEST_UPDATE_ERROR) {

                        val errorMessage = activity!!
                                .resources
                                .getString(R.string.text_server_error)

                        showToast(activity!!, errorMessage)
                        return
                    }

                    if (errorCode == ErrorRequest.COMMENT_UPDATE_ERROR_REQUEST_EMPTY_COMMENT) {

                        val errorMessage = activity!!
                                .resources
                                .getString(R.string.text_server_error)

                        showToast(activity!!, errorMessage)
                        return
                    }

                    if (errorCode == ErrorRequest.COMMENT_UPDATE_ERROR_REQUEST_EMPTY_COMMENT) {

                        val errorMessage = activity!!
                                .resources
                                .getString(R.string.text_server_error)

                        showToast(activity!!, errorMessage)
                    }
                }

                override fun onSuccess(resultData: String) {
                    if (getTextEmptyCheck(resultData)) return

                    // The edit is done, so the box is emptied and the next send writes a new
                    // comment. Restart at page 1 with a refresh so the edited text replaces the
                    // current list.
                    isEditMode = false
                    commentEditText!!.setText("")
                    pageNumber = 1
                    requestCommentList(contentsIdx, true)

                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("jdoe, errorMsg = $errorMsg")
                    isEditMode = false
                }
            }

            // The text is read from commentEditText when the request is built, not passed in, and
            // a trailing space is appended. submitComment has already rejected an empty box.
            bounceManager.getCommentUpdate(requestQueue!!,
                    requestListener,
                    MAPP.LOGIN_DATA.webToken,
                    MAPP.LOGIN_DATA.email,
                    contentsIdx,
                    commentIdx,
                    commentEditText!!.text.toString() + " "
            )
        }
    }

    /**
     * Posts a new comment. Both callers pass parentUcIdx 0 and the box text with a trailing space.
     * On success the box is emptied and the list is reloaded from page 1.
     */
    private fun requestWriteComment(contentsIdx: Int,
                                    parentUcIdx: Int,
                                    comment: String) {
        val bounceManager = BounceManager().getInstance()

        if (bounceManager == null) return

        val requestListener = object : BounceManager.RequestListener<String> {
            override fun onFail(errorCode: Int?) {

                // A null code shows nothing.
                if (errorCode == null) return

                // The seven listed codes show the server-error toast, and some of them are
                // COMMENT_LIST constants. Any other code is dropped.
                if (errorCode == ErrorRequest.COMMENT_WRITE_ERROR_REQUEST_DB_ERROR
                        || errorCode == ErrorRequest.COMMENT_WRITE_ERROR_REQUEST_EMPTY_COMMENT
                        || errorCode == ErrorRequest.COMMENT_WRITE_ERROR_REQUEST_EMAIL_ERROR
                        || errorCode == ErrorRequest.COMMENT_LIST_ERROR_REQUEST_ADD_COUNT_ERROR
                        || errorCode == ErrorRequest.COMMENT_LIST_ERROR_REQUEST_INSERT_COMMENT_ERROR
                        || errorCode == ErrorRequest.COMMENT_LIST_ERROR_REQUEST_USER_ADD_COUNT_ERROR
                        || errorCode == ErrorRequest.COMMENT_LIST_ERROR_REQUEST_INDEX_ERROR) {

                    val errorMessage = activity!!
                            .resources
                            .getString(R.string.text_server_error)

                    showToast(activity!!, errorMessage)
                }

            }

            override fun onSuccess(resultData: String) {

                if (getTextEmptyCheck(resultData)) {
                    return
                }

                // Reset before the reload, because requestCommentList sends the current
                // pageNumber.
                pageNumber = 1
                // The comment is sent, so the box is emptied for the next one.
                commentEditText!!.setText("")

                requestCommentList(contentsIdx, true)
            }

            override fun onFail(errorMsg: String?) {
                BounceLog().d("jdoe, errorMsg = $errorMsg")
            }
        }

        bounceManager.getCommentWrite(requestQueue!!,
                requestListener,
                MAPP.LOGIN_DATA.webToken,
                MAPP.LOGIN_DATA.email,
                contentsIdx,
                parentUcIdx,
                comment)
    }

    /**
     * Looks up the nickname's public profile and calls onPublicProfile on the host only when a
     * profile comes back. The returned MainProfileData is not used any further here.
     */
    private fun requestPublicProfile(nickName: String) {

        val bounceManager = BounceManager().getInstance()

        if (bounceManager == null) return

        val requestListener = object : BounceManager.RequestListener<MainProfileData> {

            override fun onFail(errorCode: Int?) {

                if (errorCode == null) return

                // The no-match and email errors each get their own message. The three level and
                // battle-list errors get the server-error toast, and other codes get nothing.
                if (errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_NO_USER_NICK_NAME) {

                    val errorMessage = activity!!
                            .resources.getString(R.string.text_error_no_match_user)

                    showToast(activity!!, errorMessage)

                    return
                }

                if (errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_ERROR) {

                    val errorMessage = activity!!
                            .resources
                            .getString(R.string.text_error_checked_email)

                    showToast(activity!!, errorMessage)

                    return
                }

                if (errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_USER_LEVEL_ERROR
                        || errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_BATTLE_LIST_DB_ERROR
                        || errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_BATTLE_LIST_QUERY_ERROR) {

                    val errorMessage = activity!!
                            .resources.getString(R.string.text_server_error)

                    showToast(activity!!, errorMessage)
                }
            }

            override fun onSuccess(resultData: MainProfileData) {

                if (resultData == null) return

                listener!!.onPublicProfile(nickName)
            }

            override fun onFail(errorMsg: String?) {
                BounceLog().d("jdoe, errorMsg = $errorMsg")
            }
        }

        bounceManager.getPublicProfile(requestQueue!!,
                requestListener,
                MAPP.LOGIN_DATA.webToken,
                MAPP.LOGIN_DATA.email,
                nickName,
                "recent",
                1,
                false
        )
    }

    /**
     * Bundle.getInt returns 0 when the key is absent, so a fragment made with the battle overload
     * gets 0 here rather than null. That is why callers test the battle argument first.
     */
    private fun getContentTypeIndexArg(): Int? {
        return arguments?.getInt(ARGS_CONTENT_TYPE_INDEX_DATA)
    }

    /**
     * Wires views found in rootView, so it must run after inflation and after onCreate has built
     * commentAdapter and requestQueue. It ends by requesting page 1 of the list.
     */
    private fun initViews(){

        rootView!!.findViewById<ImageView>(R.id.bounce_fragment_comment_back_image_view).setOnClickListener { listener!!.onFinish() }

        commentCountTextView = rootView!!.findViewById(R.id.bounce_fragment_comment_count_text_view)
        swipeRefreshLayout = rootView!!.findViewById(R.id.bounce_fragment_comment_swipe_view)

        // When online, pull-to-refresh restarts at page 1 and replaces the list. When offline it
        // shows a toast only if the fragment is added, and it stops the spinner itself because no
        // request will.
        swipeRefreshLayout!!.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {

            if (NetworkUtil.isNetworkConnected(activity!!)) {

                isLoading = true
                pageNumber = 1

                // The battle argument wins when present; otherwise the int index argument is used.
                // Every request site makes the same choice.
                if (getBattleContentsArg() == null) {
                    requestCommentList(getContentTypeIndexArg()!!, true)
                } else {
                    requestCommentList(getBattleContentsArg()!!.buIdx, true)
                }

            } else {

                if (isAdded) {

                    val errorMessage = activity!!
                            .resources
                            .getString(R.string.text_error_network_disconnect)

                    showToast(activity!!, errorMessage)
                }

                swipeRefreshLayout!!.isRefreshing = false
            }
        })

        recyclerView = rootView!!.findViewById(R.id.bounce_fragment_comment_recycler_view)
        recyclerView!!.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)

        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView,
                                              newState: Int) {

                // canScrollVertically(1) false means the bottom is reached. A list that cannot
                // scroll either way returns here, so a first page short enough to fit never
                // triggers the next page.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!recyclerView.canScrollVertically(-1)) {
                        return
                    }
                }

                if (!recyclerView.canScrollVertically(1)) {

                    // isLoading blocks duplicate page requests while one is outstanding.
                    // refreshCommentView clears it after a successful load, the list's failure
                    // handlers after a failed one.
                    if (!isLoading) {

                        if (NetworkUtil.isNetworkConnected(activity!!)) {


                            // Stops past the last page. With totalPage 3, a pageNumber of 4
                            // returns here, while a pageNumber of 3 still loads the third page.
                            if (commentData!!.totalPage < pageNumber) {
                                return
                            }

                            isLoading = true

                            // After a failed refresh the next page is page 1 again, which
                            // replaces the list rather than adding to it.
                            if (getBattleContentsArg() == null) {
                                requestCommentList(getContentTypeIndexArg()!!, pageNumber == 1)
                            } else {
                                requestCommentList(getBattleContentsArg()!!.buIdx, pageNumber == 1)
                            }

                        } else {

                            val errorMessage = activity!!
                                    .resources
                                    .getString(R.string.text_error_network_disconnect)

                            showToast(activity!!, errorMessage)
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView,
                                    dx: Int,
                                    dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // One onClick gets the row data, a click type and the adapter position; the other gets
        // only a user name.
        commentAdapter!!.setOnCommentItemClickListener(object : CommentAdapter.OnCommentItemClickListener {


            @SuppressLint("SetTextI18n")
            override fun onClick(data: CommentListData?,
                                 clickType: Int,
                                 position: Int) {

                if (data == null) {
                    return
                }

                when (clickType) {

                    // delete
                    CommentAdapter.CLICK_TYPE_DELETE -> {
                        // Delete first asks for confirmation. Only onConfirm sends the request,
                        // with the row's ucIdx and the position captured in this click.
                        val title = activity!!.resources.getString(R.string.text_title_comment_delete)
                        val message = activity!!.resources.getString(R.string.text_message_comment_delete)

                        val bounceCustomPopup = BounceCustomPopup(activity!!,
                                BounceCustomPopup.TYPE_NORMAL,
                                title,
                                message,
                                R.drawable.icon_del_2
                        )

                        bounceCustomPopup.setOnBounceCustomPopupListener(object : BounceCustomPopup.OnBounceCustomPopupListener {

                            override fun onCancel() {

                                bounceCustomPopup.dismiss()
                            }

                            override fun onConfirm() {

                                if (getBattleContentsArg() == null) {
                                    requestDeleteComment(getContentTypeIndexArg()!!,
                                            data.ucIdx,
                                            position
                                    )

                                } else {
                                    requestDeleteComment(getBattleContentsArg()!!.buIdx,
                                            data.ucIdx,
                                            position
                                    )
                                }
                                bounceCustomPopup.dismiss()

                            }

                            // This popup action does nothing here.
                            override fun onSendEmailAuth() {
                            }
                        })

                        bounceCustomPopup.show()

                    }

                    // profile image
                    CommentAdapter.CLICK_TYPE_PHOTO -> {
                        // The row's profile image URL is handed to the host to show full screen.
                        listener!!.onFullScreenImage(data.uiProfileUrl!!)
                    }

                    // edit
                    CommentAdapter.CLICK_TYPE_MODIFY -> {
                        // Edit keeps the comment's ucIdx for submitComment, loads its text into
                        // the box, shows the keyboard and puts the cursor at the end.
                        isEditMode = true
                        contentsUcIdx = data.ucIdx

                        commentEditText!!.requestFocus()
                        commentEditText!!.setText(data.ucComment)

                        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                        commentEditText!!.setSelection(commentEditText!!.text.length)
                    }

                    // reply
                    CommentAdapter.CLICK_TYPE_COMMENT -> {

                        // Reply fills the box with "@", the nickname and a space, replacing any
                        // text already there. isEditMode is not changed here.
                        commentEditText!!.requestFocus()

                        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

                        commentEditText!!.setText("@" + data.uiNickName + " ")
                        commentEditText!!.setSelection(commentEditText!!.text.length)
                    }

                    else -> {
                    }
                }
            }

            // An empty user name is ignored; any other is looked up with requestPublicProfile.
            override fun onClick(userName: String) {
                if (getTextEmptyCheck(userName)) {
                    return
                }

                requestPublicProfile(userName)
            }
        })

        // Keeps up to 25 recycled views for view type 0.
        recyclerView!!.recycledViewPool.setMaxRecycledViews(0, 25)
        recyclerView!!.adapter = commentAdapter
        // This runs before the first load has answered. When commentList is still empty the
        // position passed is -1.
        recyclerView!!.scrollToPosition(commentList.size - 1)

        commentEditText = rootView!!.findViewById(R.id.bounce_fragment_comment_edit_text)
        // Caps typed input at 200 characters. The trailing space added on send can make the sent
        // text 201 characters.
        commentEditText!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(200))
        commentEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        commentSendImageView = rootView!!.findViewById(R.id.bounce_fragment_comment_send_image_view)
        commentSendImageView!!.setOnClickListener { submitComment() }

        // The first load requests page 1 as a refresh, and isLoading is not set for it.
        if (getBattleContentsArg() == null) {
            requestCommentList(getContentTypeIndexArg()!!, true)
        } else {
            requestCommentList(getBattleContentsArg()!!.buIdx, true)
        }
    }

    /**
     * Rejects an empty box with a toast and hides the keyboard. It then sends an update of
     * contentsUcIdx in edit mode, or otherwise a new comment with parent 0. A box holding only
     * spaces is not empty to TextUtils.isEmpty, so it is sent.
     */
    private fun submitComment() {
        if (TextUtils.isEmpty(commentEditText!!.text.toString())) {
            Toast.makeText(activity, activity!!.resources.getString(R.string.text_error_input_comment), Toast.LENGTH_SHORT).show()
            return
        }

        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)

        if (isEditMode) {
            if (getBattleContentsArg() == null) {
                requestUpdateComment(getContentTypeIndexArg()!!, contentsUcIdx)
            } else {
                requestUpdateComment(getBattleContentsArg()!!.buIdx, contentsUcIdx)
            }

        } else {
            if (getBattleContentsArg() == null) {
                requestWriteComment(getContentTypeIndexArg()!!,
                        0,
                        commentEditText!!.text.toString() + " ")
            } else {
                requestWriteComment(getBattleContentsArg()!!.buIdx,
                        0,
                        commentEditText!!.text.toString() + " ")
            }

        }
    }

    /**
     * Keeps the activity for later lookups. Below API 23 it also stores the listener through
     * onAttachToContext, which throws if the activity does not implement
     * OnCommentFragmentListener.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    /**
     * The adapter and the queue are created here, before onCreateView, because initViews uses
     * both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        commentAdapter = CommentAdapter(activity!!)
        requestQueue = Volley.newRequestQueue(activity!!)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.bounce_fragment_comment, container, false)
        initViews()
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stops this fragment's own Volley queue, so its dispatchers no longer process queued
     * requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.stop()
    }


    /**
     * Throws for a context without the listener interface, otherwise stores it. Only the Activity
     * overload of onAttach calls this, and only below API 23.
     */
    protected fun onAttachToContext(context: Context) {
        if (context !is OnCommentFragmentListener) {
            throw RuntimeException(context.toString()
                    + " must implement OnCommentFragmentListener")
        }

        listener = context
    }

    /**
     * A context that implements OnCommentFragmentListener is stored as both activity and listener.
     * Any other context is ignored here without an error.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnCommentFragmentListener) {
            activity = context as Activity?

            if (context !is OnCommentFragmentListener) {
                throw RuntimeException(context.toString()
                        + " must implement OnCommentFragmentListener")
            }

            listener = context
        }
    }

    /**
     * Implemented by the host. onPublicProfile runs after a nickname's profile was found,
     * onFullScreenImage for a tapped profile image and onFinish for the back button.
     */
    interface OnCommentFragmentListener {
        fun onPublicProfile(nickName: String)
        fun onFullScreenImage(imageUrl: String)
        fun onFinish()
    }

    companion object {

        /**
         * Argument keys; each newInstance sets exactly one of them.
         */
        private val ARGS_BATTLE_CONTENTS_DATA = "args_battle_contents_data"
        private val ARGS_CONTENT_TYPE_INDEX_DATA = "ARGS_CONTENT_TYPE_INDEX_DATA"

        /**
         * The buIdx of the given battle video becomes the content index sent with every comment
         * request.
         */
        fun newInstance(battleChallengeVideoData: BattleChallengeVideoData): CommentFragment {

            val args = Bundle()
            val fragment = CommentFragment()
            args.putSerializable(ARGS_BATTLE_CONTENTS_DATA, battleChallengeVideoData)
            fragment.arguments = args
            return fragment
        }

        /**
         * The given int becomes the content index sent with every comment request.
         */
        fun newInstance(commentTypeIndex: Int): CommentFragment {

            val args = Bundle()
            val fragment = CommentFragment()

            args.putInt(ARGS_CONTENT_TYPE_INDEX_DATA, commentTypeIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
