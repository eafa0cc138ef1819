/*
 * Shows another user's public profile: header stats, level, country flag and a paged grid of their
 * battle challenge videos, sorted by recent, popular or rank. One of two newInstance factories
 * stores either a numeric user index or a nickname in the arguments, and getPublicProfile sends
 * whichever one the boolean argument selects, along with the current sortType and page. Each
 * successful response replaces or extends battleVideos, redraws the header through bindProfile and
 * advances page. Tab taps reset paging to page 1, while scrolling to the bottom fetches the next
 * page. Grid clicks go to the host through OnUserProfileFragmentListener, except likes, which are
 * sent to the server here.
 */
package com.dalvato.bounce.UserProfile

import android.annotation.SuppressLint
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
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.BattlerChallengeVideoAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.BattleChallengeVideoData
import com.dalvato.bounce.Data.MainProfileData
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
 * listener and activity are lateinit and are assigned in onAttach, so the lifecycle methods and
 * click handlers below depend on the fragment being attached first.
 */
class UserProfileFragment : BounceFragment() {

    companion object{

        /**
         * Read by getUserIndexArg, which getPublicProfile uses only when ARGS_IS_USER_INDEX is
         * true.
         */
        const val ARGS_USER_INDEX = "args_user_index"

        const val ARGS_USER_NICK_NAME = "args_user_nick_name"

        /**
         * Selects the identifier getPublicProfile sends: true sends the user index as text, false
         * sends the nickname. The flag itself is also passed on to the request.
         */
        const val ARGS_IS_USER_INDEX = "args_is_user_index"

        /**
         * The three sort values sent as sortType; selectTab maps tabs 0, 1 and 2 to recent,
         * popular and rank.
         */
        private  var SORT_RECENT = "recent"

        private  var SORT_POPULAR = "popular"

        private  var SORT_RANK = "rank"

        /**
         * Both arguments are forced with !!, so passing null throws NullPointerException before
         * the fragment exists. Pass true for isUserIndex so getPublicProfile sends this index
         * rather than a nickname.
         */
        fun newInstance(userIndex: Int?, isUserIndex: Boolean?): UserProfileFragment {
            val args = Bundle()
            val fragment = UserProfileFragment()
            args.putInt(ARGS_USER_INDEX, userIndex!!)
            args.putBoolean(ARGS_IS_USER_INDEX, isUserIndex!!)
            fragment.arguments = args
            return fragment
        }

        /**
         * Pass false for isUserIndex so getPublicProfile sends this nickname. The user index key
         * is left unset, so getUserIndexArg would read 0.
         */
        fun newInstance(userNickName: String?, isUserIndex: Boolean?): UserProfileFragment {
            val args = Bundle()
            val fragment = UserProfileFragment()
            args.putString(ARGS_USER_NICK_NAME, userNickName!!)
            args.putBoolean(ARGS_IS_USER_INDEX, isUserIndex!!)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var nickNameText : TextView
    private lateinit var profileImage : SimpleDraweeView
    private lateinit var countryFlag : CircleImageView
    private lateinit var battleEntryCountText : TextView
    private lateinit var battleBestScoreText : TextView
    private lateinit var levelIcon : ImageView
    private lateinit var levelText : TextView
    private lateinit var levelNameText : TextView
    private lateinit var scrollView : NestedScrollView
    private lateinit var recyclerView : RecyclerView
    private lateinit var battleEmptyImage : ImageView
    private lateinit var battlerAdapter : BattlerChallengeVideoAdapter

    /**
     * Each sort tab has a clickable area, a label that selectTab recolours and an underline that
     * is visible only for the selected tab.
     */
    private lateinit var latestView : View
    private lateinit var latestText : TextView
    private lateinit var latestLineView : View

    private lateinit var popularityView : View
    private lateinit var popularityText : TextView
    private lateinit var popularityLineView : View

    private lateinit var rankingView : View
    private lateinit var rankingText : TextView
    private lateinit var rankingLineView : View

    /**
     * bindViews sets this before its selectTab(0), which is then told not to fetch.
     */
    private var firstLoad : Boolean = true
    /**
     * True while a next-page request is in flight. The scroll listener sets it, and bindProfile
     * and both onFail handlers clear it.
     */
    private var loadingMore : Boolean = false
    /**
     * When true, the next successful response replaces battleVideos instead of appending to it.
     * selectTab sets it, and the scroll listener sets it only when asking for page 1.
     */
    private var refreshing : Boolean = false

    /**
     * Stays null until bindViews calls selectTab(0), so the first request always carries
     * SORT_RECENT.
     */
    private var sortType : String? = null
    /**
     * The 1-based page number of the next request. It is incremented after each successful
     * response and reset by selectTab; after two successful loads it is 3.
     */
    private var page :Int = 1

    /**
     * Assigned only in onSuccess. The scroll listener and the like click read it, so they rely on
     * a first response having arrived.
     */
    private lateinit var mainProfile : MainProfileData
    /**
     * The list handed to the adapter. On a refresh, or while it is empty, it is replaced by the
     * response's own list object instead of being copied into.
     */
    private var battleVideos : ArrayList<BattleChallengeVideoData> = ArrayList<BattleChallengeVideoData>()

    private lateinit var listener : OnUserProfileFragmentListener
    private lateinit var activity : Activity
    private lateinit var container : View
    /**
     * Created in onCreate and stopped in onDestroy; every profile and like request goes through
     * it.
     */
    private lateinit var requestQueue : RequestQueue

    /**
     * Stores the host activity. Below API 23 it also checks the host through onAttachToContext,
     * which throws if the host does not implement the listener.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    /**
     * Throws RuntimeException when the host does not implement OnUserProfileFragmentListener, so a
     * wrong host fails at attach time rather than at the first click.
     */
    protected fun onAttachToContext(context : Context) {
        if (context is OnUserProfileFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnUserProfileFragmentListener")
        }
    }

    /**
     * Implemented by the host activity. The fragment calls it for screens it does not open itself,
     * and calls onFinish when back is tapped or the user is not found.
     */
    interface OnUserProfileFragmentListener {
        fun onVideoViewScreen(trainingLevelData: TrainingLevelData)
        fun onBattleContentScreen(trainingLevelData: TrainingLevelData)
        fun onCommentScreen(challengeVideoData: BattleChallengeVideoData)
        fun onFullScreenImage(imageUrl : String)
        fun onFinish()
    }

    /**
     * activity must already be set by onAttach, because both the adapter and the Volley queue are
     * built from it. Creating the adapter here lets it outlive view recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        battlerAdapter = BattlerChallengeVideoAdapter(activity, false)
        requestQueue = Volley.newRequestQueue(activity)
    }

    /**
     * this.container holds the inflated root, not the parent ViewGroup. bindViews finds every view
     * inside it and starts the first request.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.container = inflater.inflate(R.layout.bounce_fragment_user_profile, container, false)
        bindViews()
        return this.container
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
    }

    @SuppressLint("SetTextI18n")
    private fun bindViews() {
        container.findViewById<ImageView>(R.id.bounce_fragment_user_profile_back_image_view).setOnClickListener { listener.onFinish() }
        nickNameText = container.findViewById(R.id.bounce_fragment_user_profile_title_nick_name_text_view)
        profileImage = container.findViewById(R.id.bounce_fragment_user_profile_image_view)
        profileImage.setOnClickListener {
            // Only a loaded profile with a photo URL opens it; mainProfile is assigned in onSuccess.
            if (::mainProfile.isInitialized && !TextUtils.isEmpty(mainProfile.uiProfileUrl)) {
                listener.onFullScreenImage(mainProfile.uiProfileUrl!!)
            }
        }
        countryFlag = container.findViewById(R.id.bounce_fragment_user_profile_flag_image_view)
        battleEntryCountText = container.findViewById(R.id.bounce_fragment_user_profile_battle_entry_count)
        battleBestScoreText = container.findViewById(R.id.bounce_fragment_user_profile_battle_best_score)
        levelIcon = container.findViewById(R.id.bounce_fragment_user_profile_level_icon_image_view)
        levelText = container.findViewById(R.id.bounce_fragment_user_profile_level_text_view)
        levelNameText = container.findViewById(R.id.bounce_fragment_user_profile_level_name_text_view)

        latestView = container.findViewById(R.id.bounce_fragment_user_profile_latest_view)
        latestView.setOnClickListener { selectTab(0) }
        latestText = container.findViewById(R.id.bounce_fragment_user_profile_latest_text_view)
        latestLineView = container.findViewById(R.id.bounce_fragment_user_profile_latest_line_view)

        popularityView = container.findViewById(R.id.bounce_fragment_user_profile_popularity_view)
        popularityView.setOnClickListener { selectTab(1) }
        popularityText = container.findViewById(R.id.bounce_fragment_user_profile_popularity_text_view)
        popularityLineView = container.findViewById(R.id.bounce_fragment_user_profile_popularity_line_view)

        rankingView = container.findViewById(R.id.bounce_fragment_user_profile_ranking_view)
        rankingView.setOnClickListener { selectTab(2) }
        rankingText = container.findViewById(R.id.bounce_fragment_user_profile_ranking_text_view)
        rankingLineView = container.findViewById(R.id.bounce_fragment_user_profile_ranking_line_view)

        scrollView = container.findViewById(R.id.bounce_fragment_user_profile_scroll_view)
        // Loads the next page when scrolled down to the bottom
        scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // The last child is the scroll content, and the bottom is reached when scrollY >=
                // contentHeight - viewportHeight. With content 3000 and viewport 1200, this fires
                // at scrollY 1800 or more, but only while scrolling down.
                if (v.getChildAt(v.childCount - 1) != null) {
                    if (scrollY >= v.getChildAt(v.childCount - 1).getMeasuredHeight() - v.measuredHeight && scrollY > oldScrollY) {
                        if (!loadingMore) {
                            if (NetworkUtil.isNetworkConnected(activity)) {
                                // totalPage comes from the last response and page is the next page
                                // to ask for. With totalPage 3, the request for page 3 still goes
                                // out, and page 4 stops here.
                                if (mainProfile.totalPage < page) {
                                    return
                                }
                                // This flag blocks repeated scroll callbacks from firing duplicate
                                // requests. bindProfile clears it after a successful response,
                                // the failure handlers after a failed one.
                                loadingMore = true
                                // Setting this to false makes the response append to battleVideos
                                // instead of replacing it. After a failed load of page 1 it is
                                // asked for again and replaces the list.
                                refreshing = page == 1
                                getPublicProfile()
                            } else {
                                // Without a network, this only shows a toast. loadingMore stays
                                // false, so the next scroll to the bottom tries again.
                                showToast(activity, activity.getResources().getString(R.string.text_error_network_disconnect))
                            }
                        }
                    }
                }
            }
        })

        recyclerView = container.findViewById(R.id.bounce_fragment_user_profile_recycler_view)
        recyclerView.setHasFixedSize(true)

        // Two grid columns on phones, three when isTablet reports a tablet.
        var viewColumns = 2
        if (isTablet(activity)) {
            viewColumns = 3
        }
        val layoutManager = GridLayoutManager(activity, viewColumns)
        recyclerView.layoutManager = layoutManager

        battlerAdapter.setOnBattlerChallengeVideoItemClickListener(object : BattlerChallengeVideoAdapter.OnBattlerChallengeVideoItemClickListener {
            override fun onClick(challengeVideoData: BattleChallengeVideoData?, clickType: Int, position: Int) {
                if (challengeVideoData == null) {
                    return
                }
                // Saved for every click type, so resetCommentCount can later update the same row
                // when the comment screen returns.
                clickPosition = position
                // 6: play video, 4: save, 3: like, 2: comments
                when(clickType) {
                    BattlerChallengeVideoAdapter.CLICK_TYPE_PLAY_VIDEO -> {
                        // The player screen reuses TrainingLevelData with only videoGuide and
                        // title filled in. Both are forced with !!, so a null video URL or title
                        // throws here.
                        val trainingLevelData = TrainingLevelData()
                        trainingLevelData.videoGuide = challengeVideoData.buVideoUrl!!
                        trainingLevelData.title = challengeVideoData.blTitle!!
                        listener.onVideoViewScreen(trainingLevelData)
                    }

                    BattlerChallengeVideoAdapter.CLICK_TYPE_SAVE -> {
                        Toast.makeText(activity, "// TODO: Implement Contents Save API", Toast.LENGTH_SHORT).show()
                    }

                    BattlerChallengeVideoAdapter.CLICK_TYPE_LIKE -> {
                        // Likes are ignored on the logged-in user's own profile: when the shown
                        // user index equals the login index, no request is sent.
                        if (mainProfile.uiIdx == MAPP.LOGIN_DATA.uiIndex) {
                            return
                        }
                        requestBattleEntryLike(challengeVideoData, position)
                    }

                    BattlerChallengeVideoAdapter.CLICK_TYPE_COMMENT -> {
                        listener.onCommentScreen(challengeVideoData)
                    }
                }
            }
        })
        // Keeps up to 25 recycled item views of view type 0 in the pool for grid scrolling.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 25)
        recyclerView.adapter = battlerAdapter
        battleEmptyImage = container.findViewById(R.id.bounce_fragment_user_profile_empty_battle_entry_image_view)

        firstLoad = true
        selectTab(0)
        // This runs with sortType recent, page 1 and refreshing true, so its response replaces the
        // still-empty list.
        getPublicProfile()
    }

    /**
     * Tabs 0, 1 and 2 select recent, popular and rank. The chosen label takes the highlight colour
     * and shows its underline, and the others turn grey with hidden underlines. Any other value
     * changes no colours but still resets paging and fetches with the previous sortType.
     */
    private fun selectTab(tab : Int) {
        when(tab) {
            0 -> {
                latestText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_ff427c))
                latestLineView.visibility = View.VISIBLE
                popularityText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_999999))
                popularityLineView.visibility = View.INVISIBLE
                rankingText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_999999))
                rankingLineView.visibility = View.INVISIBLE

                sortType = SORT_RECENT
            }

            1 -> {
                latestText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_999999))
                latestLineView.visibility = View.INVISIBLE
                popularityText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_ff427c))
                popularityLineView.visibility = View.VISIBLE
                rankingText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_999999))
                rankingLineView.visibility = View.INVISIBLE

                sortType = SORT_POPULAR
            }

            2 -> {
                latestText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_999999))
                latestLineView.visibility = View.INVISIBLE
                popularityText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_999999))
                popularityLineView.visibility = View.INVISIBLE
                rankingText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_ff427c))
                rankingLineView.visibility = View.VISIBLE

                sortType = SORT_RANK
            }
        }

        // Resetting to page 1 with refreshing makes the response replace the list. This also
        // happens when the already selected tab is tapped again.
        refreshing = true
        page = 1
        if (firstLoad) {
            firstLoad = false
            return
        }
        getPublicProfile()
    }

    /**
     * Sends the login token and email, the profile identifier from the arguments, sortType and
     * page. On success the list and header are updated and page advances. On failure page is kept,
     * so the same page is asked for again. If getInstance returns null, nothing is sent.
     */
    fun getPublicProfile() {
        BounceManager().getInstance()?.let {
            // The identifier is the user index as text when the flag argument is true, otherwise
            // the nickname. getIsUserIndexArg is forced with !!, so this throws when the fragment
            // has no arguments.
            it.getPublicProfile(requestQueue, object : BounceManager.RequestListener<MainProfileData> {
                override fun onSuccess(resultData: MainProfileData) {
                    if (resultData == null) {
                        return
                    }

                    mainProfile = resultData
                    // Three cases. On a refresh, the response list replaces the old one. When the
                    // list is empty, it takes the response list. Otherwise the page is appended,
                    // so 20 items plus a page of 20 gives 40.
                    if (refreshing) {
                        battleVideos.clear()
                        battleVideos = resultData.battleChallengeVideoListData!!
                    } else if (battleVideos.size == 0) {
                        battleVideos = resultData.battleChallengeVideoListData!!
                    } else if (battleVideos.size > 0) {
                        battleVideos.addAll(resultData.battleChallengeVideoListData!!)
                    }
                    // The empty image is shown only after a successful response leaves the
                    // combined list empty.
                    if (battleVideos.size == 0) {
                        battleEmptyImage.visibility = View.VISIBLE
                    } else {
                        battleEmptyImage.visibility = View.GONE
                    }
                    bindProfile()

                    // Incremented after bindProfile, so the next scroll to the bottom asks for the
                    // following page.
                    page++
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("devuser, errorMsg = " + errorMsg)
                    // Both failure paths hide the empty image, so a failed load never shows the
                    // empty state, and let the next scroll ask again.
                    battleEmptyImage.visibility = View.GONE
                    loadingMore = false
                }

                override fun onFail(errorCode: Int?) {
                    battleEmptyImage.visibility = View.GONE
                    loadingMore = false
                    // Only the codes listed below show a message. Any other code only hides the
                    // empty image and clears loadingMore.
                    when (errorCode) {
                        ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_NO_USER_NICK_NAME -> {
                            // An unknown user closes the screen through onFinish, then shows the
                            // toast using the activity reference the fragment still holds.
                            listener.onFinish()
                            showToast(activity, activity.getResources().getString(R.string.text_error_no_match_user))
                        }

                        ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_ERROR -> {
                            showToast(activity, activity.getResources().getString(R.string.text_error_checked_email))
                        }

                        ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_USER_LEVEL_ERROR,
                        ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_BATTLE_LIST_DB_ERROR,
                        ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_BATTLE_LIST_QUERY_ERROR -> {
                            showToast(activity, activity.getResources().getString(R.string.text_server_error))
                        }
                    }
                }
            }, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email, if (getIsUserIndexArg()!!) getUserIndexArg().toString() else getUserNickNameArg(), sortType, page, getIsUserIndexArg())
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindProfile() {
        loadingMore = false
        nickNameText.text = mainProfile.uiNickName
        profileImage.setImageURI(Uri.parse(mainProfile.uiProfileUrl))
        countryFlag.setImageResource(CountryFlag.flag(activity, mainProfile.udNation))
        battleEntryCountText.text = Util().convertToComma(mainProfile.battleCount)
        battleBestScoreText.text = Util().convertToComma(mainProfile.battleResult)
        levelIcon.setImageResource(Util().getLevelIcon(mainProfile.currentLevelSlNumber))
        levelText.text = "LV." + mainProfile.currentLevelSlNumber.toString()
        levelNameText.text = Util().getLevelToString(activity, mainProfile.currentLevelSlNumber)
        battlerAdapter.setData(battleVideos)
    }

    /**
     * Position of the last clicked grid item of any click type; it starts at 0.
     */
    private var clickPosition: Int = 0
    /**
     * Sends the entry's buIdx and current isLike state with the email stored in
     * SharedPreferencesUtil, not the login data's email. On success, the returned Int is handed to
     * the adapter for the clicked position. item is forced with !!.
     */
    private fun requestBattleEntryLike(item: BattleChallengeVideoData?, position: Int) {
        BounceManager().getInstance()?.let {
            it.getBattleEntryLike(requestQueue, object : BounceManager.RequestListener<Int> {
                override fun onSuccess(resultData: Int) {
                    battlerAdapter.setBattleEntryLike(position, resultData)
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("devuser, errorMsg = " + errorMsg)
                }

                override fun onFail(errorCode: Int?) {
                    // Only the four listed codes show a server error toast; any other code is
                    // ignored.
                    when (errorCode) {
                        ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_DB_CONNECTION_ERROR,
                        ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_QUERY_ERROR,
                        ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_UPDATE_COUNT_ERROR,
                        ErrorRequest.BATTLE_ENTRY_LIKE_ERROR_REQUEST_SELECT_USER_ERROR -> {
                            showToast(activity, activity.getResources().getString(R.string.text_server_error))
                        }
                    }
                }
            }, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(activity), item!!.buIdx, item.isLike)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the dispatchers of the Volley queue created in onCreate.
        requestQueue.stop()
    }

    /**
     * Called from outside the fragment after the comment screen. It updates the comment count of
     * the item at clickPosition, so it assumes no other item was clicked in between.
     */
    fun resetCommentCount(commentCount: Int) {
        BounceLog().e("devuser, mClickPosition = $clickPosition ")
        battlerAdapter.setBattleCommentCountUpdate(clickPosition, commentCount)
    }

    /**
     * Stores the host as activity and listener only when it implements
     * OnUserProfileFragmentListener. A host that does not implement it leaves both unset here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnUserProfileFragmentListener) {
            activity = context as Activity
            if (context is OnUserProfileFragmentListener) {
                this.listener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnUserProfileFragmentListener")
            }
        }
    }

    /**
     * Returns null when the fragment has no arguments. With arguments but no key, getBoolean gives
     * false.
     */
    private fun getIsUserIndexArg(): Boolean? {
        return arguments?.getBoolean(ARGS_IS_USER_INDEX)
    }

    /**
     * getInt gives 0 when the key is absent, for example in a fragment made by the nickname
     * factory.
     */
    private fun getUserIndexArg(): Int? {
        return arguments?.getInt(ARGS_USER_INDEX)
    }

    /**
     * Returns null when there are no arguments or the fragment was made with the user index
     * factory.
     */
    private fun getUserNickNameArg(): String? {
        return arguments?.getString(ARGS_USER_NICK_NAME)
    }
}
