/*
 * Shows one battle's detail screen: the battle's guide video, its title and counters, the
 * signed-in user's profile strip, and a paged grid of entries sorted by recent, popular or rank.
 * Header data comes from the BattleData serialized into the arguments. Entry pages come from
 * requestBattleEntryList through BounceManager on this fragment's Volley queue and are handed to
 * BattleEntryAdapter, and each successful page also triggers requestBattleEntryCount to refresh
 * the counters. The scroll listener, swipe refresh, tab selection and the request callbacks all
 * share pageNumber, sortType, isLoading, isInitialSelection and isFirstLoad. Lifecycle order
 * matters: attach sets mActivity and listener, onCreate builds the adapter and queue, onCreateView
 * runs initViews, and onStart loads page 1.
 */
package com.dalvato.bounce.BattleDetail

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.BattleEntryAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.BattleChallengeVideoData
import com.dalvato.bounce.Data.BattleData
import com.dalvato.bounce.Data.BattleEntryCountData
import com.dalvato.bounce.Data.BattleEntryData
import com.dalvato.bounce.Data.BattleEntryMainData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.NetworkUtil
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util
import com.facebook.drawee.view.SimpleDraweeView
import com.caltelin.flags.lib.CountryFlag

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The host activity must implement OnBattleDetailFragmentListener, because every navigation action
 * is passed to it.
 */
class BattleDetailFragment : BounceFragment() {

    companion object {

        /**
         * Bundle key under which newInstance stores the BattleData and getBattleData reads it
         * back.
         */
        const val ARGS_BATTLE_DATA = "args_battle_data"

        /** 최신 순 */
        private var sortRecent = "recent"

        /** 인기 순 */
        private var sortPopular = "popular"

        /** 순위 순 */
        private var sortRank = "rank"

        /**
         * Create the fragment through this method so the cast in getBattleData finds a BattleData
         * under ARGS_BATTLE_DATA.
         */
        fun newInstance(battleData: BattleData): BattleDetailFragment {
            val args = Bundle()
            val fragment = BattleDetailFragment()
            args.putSerializable(ARGS_BATTLE_DATA, battleData)
            fragment.arguments = args
            return fragment
        }
    }

    /** 배틀 메인 데이터 */
    private var battleEntryMainData = BattleEntryMainData()

    /** 배틀 참여 리스트 */
    private var battleEntryList = ArrayList<BattleEntryData>()

    /** 배틀 디테일 데이터 */
    internal var battleData = BattleData()

    /** 배틀 참여 어댑터 */
    private lateinit var battleEntryAdapter : BattleEntryAdapter

    /** 가로 영상 여부 */
    private var isLandscape = false

    /** 리스트 로딩 */
    private var isLoading = false

    /** 첫 선택 */
    internal var isInitialSelection = true

    /** Pause */
    internal var isPaused = false

    /** 처음 로드 */
    private var isFirstLoad = true

    /** 조회수 증가 대기중 */
    private var isPendingViewIncrement = false

    /** 페이스 디텍션 */
    private var isCoveringFace = false

    /** 페이지 번호 */
    private var pageNumber = 1

    /** 클릭 포지션 */
    private var clickPosition = 0

    /** 뷰 카운트 증가 모드 */
    private var viewCountMode = 1

    /** 소팅 타입 */
    private var sortType : String? = null

    /**
     * Set in onAttach and used as the Context for toasts, requests, resources and the adapter;
     * BattleMainListRequestListener also reads it, which is why it is internal.
     */
    internal lateinit var mActivity : Activity

    /**
     * Root of the inflated layout; every findViewById in initViews goes through it, so initViews
     * must not run before onCreateView has assigned it.
     */
    private lateinit var containerView : View

    /**
     * Created in onCreate and stopped in onDestroy; every request this class sends goes on this
     * queue.
     */
    private lateinit var requestQueue : RequestQueue

    /**
     * Assigned only in onAttachToContext, so it is uninitialized if the host does not implement
     * the interface.
     */
    private lateinit var listener: OnBattleDetailFragmentListener

    private lateinit var recyclerView : RecyclerView

    private lateinit var videoView: VideoView

    private lateinit var videoStartImageView: ImageView
    private lateinit var videoStartWordView: View

    private lateinit var profileImageView : SimpleDraweeView

    private lateinit var flagImageView : CircleImageView

    private lateinit var levelIconImageView : ImageView

    private lateinit var levelTextView : TextView

    private lateinit var profileNickNameTextView : TextView

    /**
     * Internal so that BattleMainListRequestListener can stop the refresh spinner on failure.
     */
    internal lateinit var swipeRefreshLayout : SwipeRefreshLayout

    private lateinit var scrollView : NestedScrollView

    private lateinit var progressBar : ProgressBar

    private lateinit var latestView : View

    private lateinit var popularityView : View

    private lateinit var rankingView : View

    private lateinit var latestTextView : TextView

    private lateinit var popularityTextView : TextView

    private lateinit var rankingTextView : TextView

    private lateinit var latestLineView : View

    private lateinit var popularityLineView : View

    private lateinit var rankingLineView : View

    private lateinit var toChallengeView : View

    /**
     * Row that toggles isCoveringFace; initViews hides it when MAPP.IS_FACE_DETECT_MODE is off.
     */
    private lateinit var coveringFaceView : View

    private lateinit var coveringFaceCheckImageView : ImageView

    private lateinit var backImageView : ImageView

    private lateinit var titleTextView : TextView

    private lateinit var coverTextView : TextView

    private lateinit var viewCountTextView : TextView

    private lateinit var challengePersonnelTextView : TextView

    private lateinit var challengeCountTextView : TextView

    /**
     * Shown when the merged list is empty after a load, and after any failed list request.
     */
    private lateinit var battleEmptyImageView : ImageView

    /**
     * Clears isLoading so the scroll listener may request the next page, then hands the whole
     * accumulated list to the adapter.
     */
    private fun updateEntryList() {
        isLoading = false
        battleEntryAdapter.setData(battleEntryList)
    }

    /**
     * Each call re-reads the arguments and overwrites battleData with that value, so every caller
     * resets battleData to the argument copy as a side effect.
     */
    private fun getBattleData(): BattleData? {
        arguments?.let {
            val battleData = it.getSerializable(ARGS_BATTLE_DATA) as BattleData
            this.battleData = battleData
            return battleData
        }
        return null
    }

    /**
     * Fetches participant and entry totals for the battle and writes them into the three counter
     * views.
     */
    private fun requestBattleEntryCount() {
        BounceManager()?.getInstance()?.let {
            val requestListener = object : BounceManager.RequestListener<BattleEntryCountData> {
                override fun onSuccess(resultData: BattleEntryCountData) {
                    challengePersonnelTextView.text = Util().convertToComma(resultData.totalUser)
                    challengeCountTextView.text = Util().convertToComma(resultData.totalCount)
                    // viewCountMode 2 is set only on the no-entry failure path, where there is no
                    // battleEntryMainData for this battle, so biCount is used instead. With
                    // isPendingViewIncrement set, biCount 99 is shown as 100.
                    if (viewCountMode == 2) {
                        viewCountTextView.text = Util().convertToComma(if (isPendingViewIncrement) (battleData.biCount + 1) else battleData.biCount)
                    } else {
                        viewCountTextView.text = Util().convertToComma(if (isPendingViewIncrement) (battleEntryMainData.battleBiCount + 1) else battleEntryMainData.battleBiCount)
                    }
                    // Both flags are reset after one use, so the locally added view is counted at
                    // most once per no-entry failure.
                    isPendingViewIncrement = false
                    viewCountMode = 1
                }

                override fun onFail(errorCode: Int?) {
                    // Only these four codes produce a server-error toast; any other code is
                    // ignored without feedback.
                    when (errorCode) {
                        ErrorRequest.BATTLE_ENTRY_COUNT_ERROR_REQUEST_NOT_VALID,
                        ErrorRequest.BATTLE_ENTRY_COUNT_ERROR_REQUEST_DB_QUERY_ERROR,
                        ErrorRequest.BATTLE_ENTRY_COUNT_ERROR_REQUEST_DB_CONNECT_ERROR,
                        ErrorRequest.BATTLE_ENTRY_COUNT_ERROR_REQUEST_SELECT_ERROR -> showToast(mActivity, mActivity.resources.getString(R.string.text_server_error))
                        else -> {}
                    }
                }

                // String failures are only logged, and the counters keep their previous text.
                override fun onFail(errorMsg: String?) {
                    BounceLog().d("alex, errorMsg = $errorMsg")
                }
            }
            it.getBattleEntryCount(requestQueue, requestListener, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(mActivity), getBattleData()!!.biIdx)
        }
    }

    /**
     * Sends the entry's buIdx and its current isLike state. The resulting Int is applied to the
     * adapter item at the position captured when the click happened.
     */
    private fun requestBattleEntryLike(data: BattleEntryData, position: Int) {
        BounceManager()?.getInstance()?.let {
            val requestListener = object : BounceManager.RequestListener<Int> {
                override fun onSuccess(resultData: Int) {
                    battleEntryAdapter.setBattleEntryLike(position, resultData)
                }

                override fun onFail(errorCode: Int?) {
                    when (errorCode) {
                        ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_DB_CONNECTION_ERROR,
                        ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_QUERY_ERROR,
                        ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_SELECT_USER_ERROR,
                        ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_UPDATE_COUNT_ERROR -> showToast(mActivity, mActivity.resources.getString(R.string.text_server_error))
                        else -> {}
                    }
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("alex, errorMsg = $errorMsg")
                }
            }
            it.getBattleEntryLike(requestQueue, requestListener, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(mActivity), data.buIdx, data.isLike)
        }
    }

    /**
     * Loads one page of entries for battleData.biIdx using the current sortType. Passing isRefresh
     * resets pageNumber to 1 before the request, and the success callback then replaces the list
     * instead of appending to it.
     */
    private fun requestBattleEntryList(isRefresh: Boolean) {
        if (isRefresh)
            pageNumber = 1
        BounceManager()?.getInstance()?.let {
            val requestListener = object : BounceManager.RequestListener<BattleEntryMainData> {
                // Refresh replaces the list with the response's list, and an empty list takes the
                // first page as is. Any other page is appended, so page 2 with 10 items added to
                // 10 existing items gives 20.
                override fun onSuccess(resultData: BattleEntryMainData) {
                    swipeRefreshLayout.isRefreshing = false
                    battleEntryMainData = resultData
                    if (isRefresh) {
                        battleEntryList.clear()
                        // The old list is emptied first, then the reference is switched to the
                        // list object from the response.
                        battleEntryList = resultData.battleEntryListData
                    } else {
                        if (battleEntryList.size == 0) {
                            battleEntryList = resultData.battleEntryListData
                        } else if (battleEntryList.size > 0) {
                            battleEntryList.addAll(resultData.battleEntryListData)
                        }
                    }
                    if (battleEntryList.size == 0) {
                        battleEmptyImageView.visibility = View.VISIBLE
                    } else {
                        battleEmptyImageView.visibility = View.GONE
                    }
                    // Only the first successful load is sent with isFirstLoad true; every later
                    // request, refresh included, sends false.
                    if (isFirstLoad) {
                        isFirstLoad = false
                    }

                    // Advances after every success, so after a refresh loads page 1 the next
                    // scroll asks for page 2.
                    pageNumber += 1

                    // 배틀 참여 카운트 요청
                    requestBattleEntryCount()
                    // The count request is started before the adapter update; updateEntryList is
                    // what finally clears isLoading.
                    updateEntryList()
                }

                override fun onFail(errorCode: Int?) {
                    // A failed load also ends the spinner and lets the next scroll ask again.
                    swipeRefreshLayout.isRefreshing = false
                    isLoading = false
                    battleEmptyImageView.visibility = View.VISIBLE
                    when(errorCode) {
                        // The server reports no entries, so the screen is treated as an empty
                        // battle: the list is cleared, counts are requested in mode 2 with a
                        // pending +1 view, and paging restarts at page 1.
                        ErrorRequest.BATTLE_ENTRY_LIST_ERROR_REQUEST_NO_ENTRY -> {
                            battleEntryList.clear()
                            isPendingViewIncrement = true
                            viewCountMode = 2
                            requestBattleEntryCount()
                            pageNumber = 1
                        }
                        // These three codes show a server-error toast; any other code changes
                        // nothing beyond the common cleanup above.
                        ErrorRequest.BATTLE_ENTRY_LIST_ERROR_REQUEST_NO_BU_IDX,
                        ErrorRequest.BATTLE_ENTRY_LIST_ERROR_REQUEST_GET_ENTRY_ERROR,
                        ErrorRequest.BATTLE_ENTRY_LIST_ERROR_REQUEST_VIEW_COUNT_UPDATE_ERROR -> {
                            showToast(mActivity, mActivity.resources.getString(R.string.text_server_error))
                        }
                        else -> {}
                    }
                }

                // Performs the same cleanup as the code-based failure but leaves the list contents
                // untouched.
                override fun onFail(errorMsg: String?) {
                    BounceLog().d("alex, errorMsg = $errorMsg")
                    swipeRefreshLayout.isRefreshing = false
                    isLoading = false
                    battleEmptyImageView.visibility = View.VISIBLE
                }
            }
            // Uses the login token from MAPP and the stored user email, together with the page
            // number and the first-load flag.
            it.getBattleEntryList(requestQueue, requestListener, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(mActivity), battleData.biIdx, sortType, pageNumber, isFirstLoad)
        }
    }

    /**
     * Finds every view, wires the listeners, and fills the header from battleData and the stored
     * user profile. It is internal so that BattleMainListRequestListener can run it again after
     * swapping in fresh battle data. It needs battleEntryAdapter from onCreate and mActivity and
     * listener from attach.
     */
    internal fun initViews() {
        backImageView = containerView.findViewById(R.id.bounce_fragment_battle_detail_back_image_view)
        backImageView.setOnClickListener {
            listener.onFinish()
        }

        profileImageView = containerView.findViewById(R.id.bounce_battle_detail_profile_image_view)
        // The profile picture and its full-screen click are set up only when a stored photo URL
        // exists; otherwise the view keeps its layout default.
        if (!TextUtils.isEmpty(SharedPreferencesUtil().getUserPhotoUrl(mActivity))) {
            profileImageView.setImageURI(Uri.parse(SharedPreferencesUtil().getUserPhotoUrl(mActivity)))
            profileImageView.setOnClickListener {
                listener.onFullScreenImage(SharedPreferencesUtil().getUserPhotoUrl(mActivity)!!)
            }
        }

        flagImageView = containerView.findViewById(R.id.bounce_battle_detail_flag_image_view)
        // Flag resource is resolved from the country code saved in preferences.
        flagImageView.setImageResource(CountryFlag.flag(mActivity, SharedPreferencesUtil().getCountryCode(mActivity)))

        profileNickNameTextView = containerView.findViewById(R.id.bounce_battle_detail_profile_nick_name_text_view)
        if (!TextUtils.isEmpty(SharedPreferencesUtil().getUserNickName(mActivity))) {
            profileNickNameTextView.text = SharedPreferencesUtil().getUserNickName(mActivity)
        }

        levelIconImageView = containerView.findViewById(R.id.bounce_battle_detail_profile_level_icon_image_view)
        levelIconImageView.setImageResource(Util().getLevelIcon(MAPP.USER_TRAINING_DATA.userSiNumber))

        levelTextView = containerView.findViewById(R.id.bounce_battle_detail_profile_level_text_view)
        // When getTextEmptyCheck returns true for userTitle, the text comes from userSlNumber, and
        // it is blank for a value of 0 or less; otherwise the title itself is shown.
        if (Util().getTextEmptyCheck(MAPP.USER_TRAINING_DATA.userTitle!!)) {
            if (MAPP.USER_TRAINING_DATA.userSlNumber > 0) {
                levelTextView.text = Util().getLevelToString(mActivity, MAPP.USER_TRAINING_DATA.userSlNumber)
            } else {
                levelTextView.text = ""
            }
        } else {
            levelTextView.text = MAPP.USER_TRAINING_DATA.userTitle
        }

        swipeRefreshLayout = containerView.findViewById(R.id.bounce_fragment_battle_detail_swipe_view)
        // With a network connection this reloads page 1 and replaces the list. Without one, no
        // request and therefore no callback will stop the spinner, so it is stopped here, and the
        // toast is shown only while the fragment is added.
        swipeRefreshLayout.setOnRefreshListener {
            if (NetworkUtil.isNetworkConnected(mActivity)) {
                isLoading = true
                pageNumber = 1
                requestBattleEntryList(true)
            } else {
                if (isAdded) {
                    showToast(mActivity, mActivity.resources.getString(R.string.text_error_network_disconnect))
                }
                swipeRefreshLayout.isRefreshing = false
            }
        }

        scrollView = containerView.findViewById(R.id.bounce_battle_detail_scroll_view)
        // Loads the next page when the user scrolls down to the bottom. With 3000 px of content in
        // a 1200 px viewport, this fires at a scrollY of 1800 or more, and only while the scroll
        // moves downward.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (v.getChildAt(v.childCount - 1) != null) {
                if ((scrollY >= (v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight)) && scrollY > oldScrollY) {
                    // isLoading is set before the request and cleared in updateEntryList or on
                    // failure. This keeps repeated scroll events from asking for the same page twice.
                    if (!isLoading) {
                        if (NetworkUtil.isNetworkConnected(mActivity)) {
                            // Stops once pageNumber has passed totalPage; with totalPage 3,
                            // loading three pages leaves pageNumber at 4 and paging ends. While
                            // isInitialSelection is true paging is also blocked; it is cleared by
                            // the next selectTab call.
                            if ((battleEntryMainData.totalPage < (pageNumber)) || isInitialSelection)
                                return@OnScrollChangeListener

                            isLoading = true

                            // After a failed refresh the next page is page 1 again, which
                            // replaces the list rather than adding to it.
                            requestBattleEntryList(pageNumber == 1)
                        } else {
                            showToast(mActivity, mActivity.resources.getString(R.string.text_error_network_disconnect))
                        }
                    }
                }
            }
        })

        titleTextView = containerView.findViewById(R.id.bounce_fragment_battle_detail_video_title_text_view)
        // getBattleData also resets battleData here, and the counter views below read that field.
        titleTextView.text = getBattleData()?.blTitle

        coverTextView = containerView.findViewById(R.id.bounce_fragment_battle_detail_video_cover_text_view)
        coverTextView.text = getBattleData()?.blDesc

        viewCountTextView = containerView.findViewById(R.id.bounce_fragment_battle_detail_view_count_text_view)
        // These counters show the values from battleData until requestBattleEntryCount overwrites
        // them.
        viewCountTextView.text = Util().convertToComma(battleData.biCount)

        challengePersonnelTextView = containerView.findViewById(R.id.bounce_fragment_battle_detail_challenge_personnel_text_view)
        challengePersonnelTextView.text = Util().convertToComma(battleData.userUnique)

        challengeCountTextView = containerView.findViewById(R.id.bounce_fragment_battle_detail_challenge_count_text_view)
        challengeCountTextView.text = Util().convertToComma(battleData.userTotal)

        videoStartImageView = containerView.findViewById(R.id.bounce_fragment_battle_detail_video_start_image_view)
        videoStartWordView = containerView.findViewById(R.id.bounce_fragment_battle_detail_video_start_word_text_view)
        // Opens the study video screen with the battle's guide data and repeatCount 1. Each
        // battleData field read with !! must be non-null, or the click throws.
        videoStartImageView.setOnClickListener {
            val trainingLevelData = TrainingLevelData()
            trainingLevelData.number = battleData.slNumber
            trainingLevelData.title = battleData.blTitle!!
            trainingLevelData.desc = battleData.blDesc!!
            trainingLevelData.thumbnail = battleData.slThumbNail!!
            trainingLevelData.videoUrl = battleData.slVideoUrl!!
            trainingLevelData.videoJson = battleData.slVideoJsonUrl!!
            trainingLevelData.videoGuide = battleData.slVideoUrl!!
            trainingLevelData.videoJson = battleData.slVideoJsonUrl!!
            trainingLevelData.repeatCount = 1
            listener.onStudyVideoViewScreen(trainingLevelData)
        }

        videoView = containerView.findViewById(R.id.bounce_fragment_battle_detail_video_view)

        progressBar = containerView.findViewById(R.id.bounce_fragment_battle_detail_video_progress_bar)

        toChallengeView = containerView.findViewById(R.id.bounce_fragment_battle_detail_to_challenge_view)
        toChallengeView.setOnClickListener {
            // A battle whose enable is anything other than 1 cannot be joined; the toast is shown
            // and no screen opens.
            if (getBattleData()!!.enable != 1) {
                Toast.makeText(mActivity, mActivity.resources.getString(R.string.text_end_battle), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val trainingLevelData = TrainingLevelData()
            trainingLevelData.IDX = battleData.biIdx
            trainingLevelData.number = battleData.slNumber
            trainingLevelData.title = battleData.blTitle!!
            trainingLevelData.desc = battleData.blDesc!!
            trainingLevelData.thumbnail = battleData.slThumbNail!!
            trainingLevelData.videoUrl = battleData.slVideoUrl!!
            trainingLevelData.videoJson = battleData.slVideoJsonUrl!!
            trainingLevelData.videoGuide = battleData.slVideoUrl!!
            trainingLevelData.videoJson = battleData.slVideoJsonUrl!!
            trainingLevelData.repeatCount = 1
            // The challenge screen also receives the battle index and the face-cover choice, which
            // the study screen does not.
            trainingLevelData.isCoveringFace = isCoveringFace
            listener.onChallengeScreen(trainingLevelData)
        }

        coveringFaceView = containerView.findViewById(R.id.bounce_fragment_battle_detail_covering_face_view)
        // The face-cover row is hidden when face-detect mode is off, so isCoveringFace stays false
        // and the challenge always starts with it off.
        if (!MAPP.IS_FACE_DETECT_MODE) {
            coveringFaceView.visibility = View.GONE
        }
        coveringFaceView.setOnClickListener {
            // The icon is chosen from the state before the toggle, so turning the option on shows
            // check_box_2. The image view is assigned just below, which is fine because this click
            // cannot run before initViews has finished.
            coveringFaceCheckImageView.setImageResource(if (isCoveringFace) R.drawable.check_box_1 else R.drawable.check_box_2)
            isCoveringFace = !isCoveringFace
        }

        coveringFaceCheckImageView = containerView.findViewById(R.id.bounce_fragment_battle_detail_covering_face_check_image_view)

        // Tabs 0, 1 and 2 map to the recent, popular and rank sort orders in selectTab.
        latestView = containerView.findViewById(R.id.bounce_fragment_battle_detail_latest_view)
        latestView.setOnClickListener {
            selectTab(0)
        }
        latestTextView = containerView.findViewById(R.id.bounce_fragment_battle_detail_latest_text_view)
        latestLineView = containerView.findViewById(R.id.bounce_fragment_battle_detail_latest_line_view)

        popularityView = containerView.findViewById(R.id.bounce_fragment_battle_detail_popularity_view)
        popularityView.setOnClickListener {
            selectTab(1)
        }
        popularityTextView = containerView.findViewById(R.id.bounce_fragment_battle_detail_popularity_text_view)
        popularityLineView = containerView.findViewById(R.id.bounce_fragment_battle_detail_popularity_line_view)

        rankingView = containerView.findViewById(R.id.bounce_fragment_battle_detail_ranking_view)
        rankingView.setOnClickListener {
            selectTab(2)
        }
        rankingTextView = containerView.findViewById(R.id.bounce_fragment_battle_detail_ranking_text_view)
        rankingLineView = containerView.findViewById(R.id.bounce_fragment_battle_detail_ranking_line_view)

        recyclerView = containerView.findViewById(R.id.bounce_fragment_battle_detail_recycler_view)
        recyclerView.setHasFixedSize(true)

        // Uses three columns on tablets and two otherwise.
        val spanCount = if (isTablet(mActivity)) 3 else 2
        val gridLayoutManager = GridLayoutManager(mActivity, spanCount)
        recyclerView.layoutManager = gridLayoutManager
        // Every item click records its position for resetCommentCount, then dispatches on the part
        // of the item that was tapped.
        battleEntryAdapter.setOnBattleEntryItemClickListener(object : BattleEntryAdapter.OnBattleEntryItemClickListener {
            override fun onClick(data: BattleEntryData?, clickType: Int, position: Int) {
                if (data == null)
                    return

                this@BattleDetailFragment.clickPosition = position

                when (clickType) {
                    BattleEntryAdapter.CLICK_TYPE_LIKE -> {
                        // Tapping like on the user's own entry does nothing.
                        if (data.uiIdx == MAPP.LOGIN_DATA.uiIndex)
                            return
                        // 좋아요 요청
                        requestBattleEntryLike(data, position)
                    }

                    BattleEntryAdapter.CLICK_TYPE_PROFILE -> {
                        // 참여 유저 프로필 화면으로 이동
                        listener.onUserProfileScreen(data.uiIdx)
                    }

                    BattleEntryAdapter.CLICK_TYPE_VIDEO -> {
                        val trainingLevelData = TrainingLevelData()
                        // Plays the entry's own upload, titled as nickname, dash, battle title;
                        // buVideoUrl must be non-null.
                        trainingLevelData.videoGuide = data.buVideoUrl!!
                        trainingLevelData.title = "${data.uiNickName} - ${battleData.blTitle}"
                        // 배틀 콘텐츠 화면으로 이동
                        listener.onBattleContentScreen(trainingLevelData)
                    }

                    BattleEntryAdapter.CLICK_TYPE_COMMENT -> {
                        val battleChallengeVideoData = BattleChallengeVideoData()
                        battleChallengeVideoData.buIdx = data.buIdx
                        // 배틀 댓글 화면으로 이동
                        listener.onCommentScreen(battleChallengeVideoData)
                    }
                    else -> {}
                }
            }
        })
        // Keeps up to 25 recycled holders of view type 0 in the pool.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 25)

        recyclerView.adapter = battleEntryAdapter

        battleEmptyImageView = containerView.findViewById(R.id.bounce_fragment_battle_detail_empty_battle_entry_image_view)

        // On the first call isInitialSelection is true, so this only highlights the recent tab and
        // clears the flag without a request; onStart performs the first load.
        selectTab(0)

        // 비디오 설정
        setupVideo()

        // 정렬 순 [최신순 - recent]
        sortType = sortRecent
    }

    /**
     * Points the VideoView at the battle's guide video and shows the progress bar until it is
     * prepared. The play button and its label stay hidden until then, so they cannot be tapped
     * before the video is ready.
     */
    private fun setupVideo() {
        videoView.setVideoURI(Uri.parse(getBattleData()?.slVideoUrl))
        videoView.setZOrderOnTop(false)
        videoView.requestFocus()

        videoStartImageView.visibility = View.GONE
        videoStartWordView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        // Runs once the media is prepared: it swaps the spinner for the start controls, sizes the
        // view, starts playback, and sets looping.
        videoView.setOnPreparedListener { mp ->
            videoStartImageView.visibility = View.VISIBLE
            videoStartWordView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            BounceLog().d("alex, mp.getVideoWidth() = ${mp.videoWidth}")
            BounceLog().d("alex, mp.getVideoHeight() = ${mp.videoHeight}")

            isLandscape = mp.videoWidth > mp.videoHeight

            val videoParams = videoView.layoutParams as RelativeLayout.LayoutParams
            // A landscape clip, for example 1920 by 1080, is pinned to all four parent edges so it
            // fills the container. A portrait clip keeps the layout's own params.
            if (mp.videoWidth > mp.videoHeight) {
                videoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                videoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                videoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                videoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            videoView.layoutParams = videoParams

            playVideo()

            mp.isLooping = true
        }
    }

    /**
     * Highlights the chosen tab in ff427c and greys the others in 999999, with the underline shown
     * only under the chosen tab, and sets sortType. Values other than 0 to 2 change neither the
     * highlight nor the sort, but still reach the reset below.
     */
    private fun selectTab(tab: Int) {
        when(tab) {
            0 -> {
                latestTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_ff427c))
                latestLineView.visibility = View.VISIBLE

                popularityTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_999999))
                popularityLineView.visibility = View.INVISIBLE

                rankingTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_999999))
                rankingLineView.visibility = View.INVISIBLE

                // 정렬 순 [최신순 - recent]
                sortType = sortRecent
            }
            1 -> {
                latestTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_999999))
                latestLineView.visibility = View.INVISIBLE

                popularityTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_ff427c))
                popularityLineView.visibility = View.VISIBLE

                rankingTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_999999))
                rankingLineView.visibility = View.INVISIBLE

                // 정렬 순 [인기순 - popular]
                sortType = sortPopular
            }
            2 -> {
                latestTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_999999))
                latestLineView.visibility = View.INVISIBLE

                popularityTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_999999))
                popularityLineView.visibility = View.INVISIBLE

                rankingTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.text_color_ff427c))
                rankingLineView.visibility = View.VISIBLE

                // 정렬 순 [순위순 - rank]
                sortType = sortRank
            }
            else -> {}
        }
        // A sort change always restarts at page 1. Every call except the one that clears
        // isInitialSelection reloads and replaces the list.
        pageNumber = 1
        if (isInitialSelection) {
            isInitialSelection = false
        } else {
            requestBattleEntryList(true)
        }
    }

    /**
     * Always records the activity. Below API 23 the listener check is done here; on newer versions
     * onAttach(Context) does it.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    /**
     * Assigns mActivity and listener only when the context implements the interface. Nothing fails
     * here otherwise, so the exception in onAttachToContext can only come from the pre-API-23
     * path.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBattleDetailFragmentListener) {
            mActivity = context as Activity
            onAttachToContext(context)
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement
     * OnBattleDetailFragmentListener.
     */
    protected fun onAttachToContext(context: Context) {
        if(context is OnBattleDetailFragmentListener)
        {
            listener = context
        }
        else
        {
            throw RuntimeException(context.toString() + " must implement OnBattleDetailFragmentListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatchers, so responses to requests still in flight are not
        // delivered to the listeners above.
        requestQueue.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects must exist before onCreateView, because initViews attaches the adapter and
        // every request uses the queue.
        battleEntryAdapter = BattleEntryAdapter(mActivity)
        requestQueue = Volley.newRequestQueue(mActivity)
    }

    /**
     * initViews runs on every view creation, so all listeners and header values are rebuilt each
     * time.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        containerView = inflater.inflate(R.layout.bounce_fragment_battle_detail, container, false)
        initViews()
        return containerView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        // Tells onStart that the screen is coming back from a pause, so it should also refresh the
        // counters.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Every start reloads page 1. After a pause the counters are also requested directly, on top
     * of the count request that a successful list load already makes.
     */
    override fun onStart() {
        super.onStart()
        pageNumber = 1
        requestBattleEntryList(true)
        if (isPaused) {
            isPaused = false
            requestBattleEntryCount()
        }
    }

    /**
     * Requests focus before starting; it is called from the prepared callback in setupVideo.
     */
    fun playVideo() {
        videoView.requestFocus()
        videoView.start()
    }

    /**
     * clickPosition holds the last grid item the user tapped, so the new comment count is applied
     * to that item.
     */
    fun resetCommentCount(count: Int) {
        BounceLog().e("alex, mClickPosition = " + clickPosition + " ")
        battleEntryAdapter.setBattleCommentCountUpdate(clickPosition, count)
    }

    /**
     * Host contract: every navigation out of this screen, including back, goes through these
     * callbacks.
     */
    interface OnBattleDetailFragmentListener {

        fun onFinish()

        fun onCommentScreen(battleChallengeVideoData: BattleChallengeVideoData)

        fun onUserProfileScreen(userIndex: Int)

        fun onChallengeScreen(trainingLevelData: TrainingLevelData)

        fun onStudyVideoViewScreen(trainingLevelData: TrainingLevelData)

        // 배틀 콘텐츠 화면 진입
        fun onBattleContentScreen(trainingLevelData: TrainingLevelData)

        fun onFullScreenImage(imageUrl: String)
    }
}
