/*
 * Shows the full ranking list for the battle in RankingDetailActivity.RANKING_DATA, one page at a
 * time, with a row above it for the signed-in user's own entry. onAttach takes the host activity
 * as the listener, onCreate builds the adapter and the Volley queue, and onCreateView inflates the
 * layout and calls initViews. initViews wires swipe-to-refresh, scroll-to-bottom paging and item
 * clicks, then asks for page 1. Every page goes through requestRankingList, whose success callback
 * merges the rows into the list and calls updateViews. The refresh listener, the scroll listener
 * and the request callbacks all share currentPage, isLoading and hasHeader.
 */
package com.dalvato.bounce.RankingDetail

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.AllRankingAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.MainProfileData
import com.dalvato.bounce.Data.RankingData
import com.dalvato.bounce.Data.RankingHeaderData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.NetworkUtil
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.caltelin.flags.lib.CountryFlag

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DateFormat
import java.text.SimpleDateFormat

class RankingAllFragment : BounceFragment() {
    /**
     * Set in onAttach from the host activity; it is lateinit, so a click callback that runs before
     * attach would throw.
     */
    private lateinit var listener: OnRankingAllFragmentListener

    /**
     * The host activity must implement this to receive navigation requests from this fragment.
     */
    interface OnRankingAllFragmentListener {
        fun onFinish()

        fun onVideoScreen(trainingLevelData: TrainingLevelData)

        fun onFullScreenImage(imageUrl: String)

        fun onUserPublicProfileScreen(nickName: String)
    }

    private lateinit var activity: Activity
    private lateinit var containerView: View

    /**
     * Only a RANKING_LIST_ALL_ERROR_REQUEST_NO_DATA failure swaps these two: the list area is
     * hidden and the empty-data view is shown.
     */
    private lateinit var enableView: View
    private lateinit var emptyDataView: View

    /**
     * This block holds the user's own ranking row and is filled from the first entry of
     * rankingHeaderList.
     */
    private lateinit var myRankingView: View
    private lateinit var myRankingTextView: TextView
    private lateinit var myProfileNickNameTextView: TextView
    private lateinit var myProfileLevelTextView: TextView
    private lateinit var myProfileScoreTextView: TextView
    private lateinit var myEntryTimeTextView: TextView
    private lateinit var myProfileImageView: SimpleDraweeView
    private lateinit var myProfileFlagImageView: CircleImageView

    private lateinit var recyclerView: RecyclerView
    private lateinit var allRankingAdapter: AllRankingAdapter

    /**
     * Blocks further page requests while one is in flight; updateViews and both onFail callbacks
     * clear it.
     */
    private var isLoading: Boolean = false
    /**
     * Set when page 1 returns header rows, so the user's row stays visible even when a later page
     * leaves rankingHeaderList empty.
     */
    private var hasHeader: Boolean = false

    /**
     * The 1-based page to request next; each successful load adds one. After pages 1 and 2 load it
     * is 3, and if totalPage is 2 the scroll listener stops, since 2 < 3.
     */
    private var currentPage = 1

    /**
     * Holds the last successful response; here only its totalPage is read, as the paging limit.
     */
    private var rankingData: RankingData = RankingData()
    private var rankingHeaderList: ArrayList<RankingHeaderData> = ArrayList<RankingHeaderData>()
    private var rankingContentsList: ArrayList<RankingHeaderData> = ArrayList<RankingHeaderData>()

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var requestQueue: RequestQueue

    /**
     * Asks the server for the public profile first and opens the profile screen only if that
     * succeeds; only the nickname is handed on, not the returned profile data.
     */
    private fun requestUserPublicProfile(nickName: String) {
        val bounceManager = BounceManager().getInstance()
        if (bounceManager != null) {
            bounceManager.getPublicProfile(requestQueue,
                    object : BounceManager.RequestListener<MainProfileData> {
                        override fun onSuccess(resultData: MainProfileData) {
                            if (resultData == null) return

                            listener.onUserPublicProfileScreen(nickName)
                        }

                        override fun onFail(errorMsg: String?) {
                            BounceLog().d("dev, errorMsg = $errorMsg")
                        }

                        override fun onFail(errorCode: Int?) {
                            // Each known error code maps to a toast; any other code, or a null
                            // code, fails silently.
                            if (errorCode != null && errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_NO_USER_NICK_NAME) {
                                showToast(activity,
                                        activity.resources.getString(R.string.text_error_no_match_user))
                            } else if (errorCode != null && errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_ERROR) {
                                showToast(activity,
                                        activity.resources.getString(R.string.text_error_checked_email))
                            } else if (errorCode != null && (errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_USER_LEVEL_ERROR || errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_BATTLE_LIST_DB_ERROR || errorCode == ErrorRequest.PUBLIC_PROFILE_ERROR_REQUEST_EMAIL_GET_BATTLE_LIST_QUERY_ERROR)) {
                                showToast(activity,
                                        activity.resources.getString(R.string.text_server_error))
                            }
                        }
                    }, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email, nickName, "recent", 1, false)
        }
    }

    /**
     * Fetches currentPage for the current battle; a refresh first resets the page to 1 so the
     * result replaces the list.
     */
    private fun requestRankingList(isRefresh: Boolean) {
        if (isRefresh) {
            currentPage = 1
        }

        val bounceManager = BounceManager().getInstance()
        if (bounceManager != null) {
            bounceManager.getRankingListAll(requestQueue,
                    object : BounceManager.RequestListener<RankingData> {
                        override fun onSuccess(resultData: RankingData) {
                            swipeRefreshLayout.setRefreshing(false)

                            rankingData = resultData

                            // The header list is replaced only when the page has content rows; a
                            // page with no rows keeps the previous header.
                            if (resultData.rankingContentsListData.size > 0) {
                                rankingHeaderList.clear()
                                rankingHeaderList = resultData.rankingHeaderListData

                                if (currentPage == 1 && resultData.rankingHeaderListData.size > 0) {
                                    hasHeader = true
                                }
                            }

                            // After assignment, the field refers to the response's own list, so
                            // later appends go into that list object.
                            if (isRefresh) {
                                rankingContentsList.clear()
                                rankingContentsList = resultData.rankingContentsListData
                            } else {
                                // An empty list is simply replaced; otherwise the new page's rows
                                // are added after the existing ones.
                                if (rankingContentsList.size == 0) {
                                    rankingContentsList = resultData.rankingContentsListData
                                } else if (rankingContentsList.size > 0) {
                                    rankingContentsList.addAll(resultData.rankingContentsListData)
                                }
                            }

                            // updateViews also clears isLoading, which reopens paging.
                            updateViews()

                            // The page counter moves on even after a refresh, so the next scroll
                            // asks for page 2.
                            currentPage++
                        }

                        override fun onFail(errorMsg: String?) {
                            BounceLog().d("dev, errorMsg = $errorMsg")
                            swipeRefreshLayout.setRefreshing(false)
                            isLoading = false
                        }

                        // The header is cleared but updateViews is not called, so the user's row
                        // keeps its old values until the next successful load; currentPage is left
                        // unchanged.
                        override fun onFail(errorCode: Int?) {
                            swipeRefreshLayout.setRefreshing(false)
                            isLoading = false

                            rankingHeaderList.clear()

                            if (errorCode != null && errorCode == ErrorRequest.RANKING_LIST_ALL_ERROR_REQUEST_NO_DATA) {
                                enableView.setVisibility(View.GONE)
                                emptyDataView.setVisibility(View.VISIBLE)
                            } else if (errorCode != null && errorCode == ErrorRequest.RANKING_LIST_ALL_ERROR_REQUEST_GET_BATTLE_DETAIL_ERROR) {
                                showToast(activity,
                                        activity.resources.getString(R.string.text_server_error))
                            } else if (errorCode != null && errorCode == ErrorRequest.RANKING_LIST_ALL_ERROR_REQUEST_EMAIL_ERROR) {
                                showToast(activity,
                                        activity.resources.getString(R.string.text_server_error))
                            } else if (errorCode != null && errorCode == ErrorRequest.RANKING_LIST_ALL_ERROR_REQUEST_DB_QUERY_ERROR) {
                                showToast(activity,
                                        activity.resources.getString(R.string.text_server_error))
                            }
                        }
                    }, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(activity),
                    RankingDetailActivity.RANKING_DATA.biIdx, currentPage)
        }
    }

    /**
     * Pushes the current lists into the views; both the success path and the swipe spinner depend
     * on it to reset loading state.
     */
    private fun updateViews() {
        isLoading = false

        swipeRefreshLayout.setRefreshing(false)

        // The first header entry is taken to be the signed-in user's own ranking.
        if (rankingHeaderList.size > 0) {
            myRankingView.setVisibility(View.VISIBLE)
            myRankingTextView.setText(rankingHeaderList.get(0).rank.toString())
            myProfileImageView.setImageURI(Uri.parse(rankingHeaderList.get(0).uiProfileUrl))
            myProfileLevelTextView.setText(rankingHeaderList.get(0).ldTitle)

            // parse reads only the leading year-month-day part of regDate and ignores any trailing
            // text, so formatting it back yields just the date.
            val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")

            val date = dateFormat.parse(rankingHeaderList.get(0).regDate)

            myEntryTimeTextView.setText(dateFormat.format(date))
            myProfileScoreTextView.setText(rankingHeaderList.get(0).buResult.toString())
        } else if (hasHeader) {
            myRankingView.setVisibility(View.VISIBLE)
        } else {
            myRankingView.setVisibility(View.GONE)
        }

        // The adapter always gets the whole accumulated list, not just the newest page.
        allRankingAdapter.setData(rankingContentsList)
    }

    /**
     * Needs containerView inflated and allRankingAdapter created in onCreate, and ends by loading
     * page 1.
     */
    private fun initViews() {
        enableView = containerView.findViewById<LinearLayout>(R.id.bounce_fragment_all_ranking_enable_view)
        emptyDataView = containerView.findViewById<LinearLayout>(R.id.bounce_fragment_all_ranking_empty_data_view)

        swipeRefreshLayout = containerView.findViewById(R.id.bounce_fragment_all_ranking_swipe_view)
        // A refresh resets the page and the header flag before requesting; when offline it only
        // shows a toast, and only if the fragment is still added, then stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (NetworkUtil.isNetworkConnected(activity)) {
                    isLoading = true

                    currentPage = 1
                    hasHeader = false

                    requestRankingList(true)
                } else {
                    if (isAdded()) {
                        showToast(activity,
                                activity.resources.getString(R.string.text_error_network_disconnect))
                    }

                    swipeRefreshLayout.setRefreshing(false)
                }
            }
        })

        myRankingView = containerView.findViewById<LinearLayout>(R.id.bounce_fragment_all_ranking_my_ranking_view)
        myRankingTextView = containerView.findViewById<TextView>(R.id.bounce_fragment_all_ranking_text_view)

        myProfileImageView = containerView.findViewById<SimpleDraweeView>(R.id.bounce_fragment_all_ranking_profile_image_view)
        myProfileFlagImageView = containerView.findViewById<CircleImageView>(R.id.bounce_fragment_all_ranking_flag_image_view)

        // Throws if no country code has been stored in preferences.
        val countryCode = SharedPreferencesUtil().getCountryCode(activity)!!

        myProfileFlagImageView.setImageResource(CountryFlag.flag(activity, countryCode))

        myProfileNickNameTextView = containerView.findViewById<TextView>(R.id.bounce_fragment_all_ranking_my_profile_nick_name_text_view)
        myProfileNickNameTextView.setText(SharedPreferencesUtil().getUserNickName(activity))

        myProfileLevelTextView = containerView.findViewById<TextView>(R.id.bounce_fragment_all_ranking_my_profile_level_text_view)

        myEntryTimeTextView = containerView.findViewById<TextView>(R.id.bounce_fragment_all_ranking_entry_time_text_view)

        myProfileScoreTextView = containerView.findViewById<TextView>(R.id.bounce_fragment_all_ranking_my_profile_score_text_view)

        recyclerView = containerView.findViewById<RecyclerView>(R.id.bounce_fragment_all_ranking_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL,
                false))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // canScrollVertically(1) is false at the bottom of the list; if it can't scroll
                // either way, the content fits on screen and no further page is fetched.
                if (!recyclerView.canScrollVertically(1) && !recyclerView.canScrollVertically(-1)) {
                    // The list cannot scroll in either direction, nothing to load
                } else if (!recyclerView.canScrollVertically(1) && !isLoading) {
                    if (NetworkUtil.isNetworkConnected(activity)) {
                        // Stops once every page the server reported has been loaded.
                        if (rankingData.totalPage < currentPage) {
                            return
                        }

                        // Set before the request so repeated scroll-state events at the bottom
                        // don't send duplicate page requests; updateViews or a failure clears it.
                        isLoading = true

                        // After a failed refresh the next page is page 1 again, which replaces
                        // the list rather than adding to it.
                        requestRankingList(currentPage == 1)
                    } else {
                        showToast(activity,
                                activity.resources.getString(R.string.text_error_network_disconnect))
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // A click with null data is ignored; any click type other than profile or video does
        // nothing.
        allRankingAdapter.setOnAllRankingItemClickListener(object : AllRankingAdapter.OnAllRankingItemClickListener {
            override fun onClick(clickType: Int, data: RankingHeaderData?) {
                if (data == null) {
                    return
                }

                when (clickType) {
                    // Throws if the row has no nickname.
                    AllRankingAdapter.CLICK_TYPE_USER_PROFILE -> requestUserPublicProfile(data.uiNickName!!)
                    AllRankingAdapter.CLICK_TYPE_BATTLE_VIDEO -> {
                        val trainingLevelData = TrainingLevelData()
                        trainingLevelData.videoGuide = data.buMovie!!
                        // The video title joins the player's nickname and the battle title,
                        // separated by " - ".
                        trainingLevelData.title = data.uiNickName + " - " + RankingDetailActivity.RANKING_DATA.blTitle
                        listener.onVideoScreen(trainingLevelData)
                    }
                    else -> {
                    }
                }
            }
        })

        // Keeps up to 25 recycled views of view type 0.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 25)
        recyclerView.setAdapter(allRankingAdapter)

        // This runs on every view creation, so recreating the view reloads from page 1.
        requestRankingList(true)
    }

    /**
     * Below API 23 this also routes through onAttachToContext, which throws if the host does not
     * implement the listener.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        this.activity = activity

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    protected fun onAttachToContext(context: Context) {
        if (context is OnRankingAllFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnRankingAllFragmentListener")
        }
    }

    /**
     * Created once per fragment instance, before onCreateView, which uses both the adapter and the
     * queue.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        allRankingAdapter = AllRankingAdapter(activity)

        requestQueue = Volley.newRequestQueue(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        containerView = inflater.inflate(R.layout.bounce_fragment_all_ranking, container, false)

        initViews()

        return containerView
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * activity and listener are assigned only when the context implements
     * OnRankingAllFragmentListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnRankingAllFragmentListener) {
            activity = context as Activity
            if (context is OnRankingAllFragmentListener) {
                listener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnRankingAllFragmentListener")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stops the queue created in onCreate, ending its dispatching as the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue.stop()
    }

    companion object {
        /**
         * Passes an empty arguments bundle; the battle comes from
         * RankingDetailActivity.RANKING_DATA instead.
         */
        fun newInstance(): RankingAllFragment {
            val args = Bundle()

            val fragment = RankingAllFragment()
            fragment.setArguments(args)

            return fragment
        }
    }
}
