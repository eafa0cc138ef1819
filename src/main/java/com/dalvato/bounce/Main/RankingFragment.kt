/*
 * Shows a paged list of battle rankings, loading each page through BounceManager on a Volley
 * queue. initViews wires pull-to-refresh and reaching the end of the list to getRankingMain. Its
 * callbacks update battleMain, battleList and pageNumber, then hand the list to the adapter
 * through showData. The loading flag is shared by the scroll listener and the callbacks so that no
 * second page request starts while one is pending. onAttach must store the activity before
 * onCreate builds the adapter and queue, and both must exist before onCreateView runs initViews.
 */
package com.dalvato.bounce.Main

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.RankingAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.BattleData
import com.dalvato.bounce.Data.BattleMainData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.NetworkUtil
import com.dalvato.bounce.Util.SharedPreferencesUtil
import java.util.ArrayList

class RankingFragment : BounceFragment() {
    private lateinit var activity: Activity
    private lateinit var container: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var rankingAdapter: RankingAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var requestQueue: RequestQueue
    /**
     * Set before a page or refresh request and cleared by showData and by both onFail callbacks.
     */
    private var loading: Boolean = false
    private lateinit var listener: OnRankingFragmentListener
    private var initialized: Boolean = true
    /**
     * The page the next request asks for. A refresh resets it to 1 and each success adds one, so
     * after the first load it is 2.
     */
    private var pageNumber = 1
    /**
     * Holds the latest response; its totalPage tells the scroll listener when to stop paging.
     */
    private var battleMain = BattleMainData()
    private var battleList = ArrayList<BattleData>()

    interface OnRankingFragmentListener {
        fun onRankingDetailScreen(data: BattleData)
        fun onFinish()
    }

    /**
     * Shared success path: it clears the request guard, stops the refresh spinner and pushes the
     * current list to the adapter.
     */
    private fun showData() {
        loading = false
        swipeRefreshLayout.isRefreshing = false
        rankingAdapter.setData(battleList)
    }

    private fun initViews() {
        swipeRefreshLayout = container.findViewById(R.id.bounce_fragment_ranking_swipe_view)
        // A refresh asks for page 1 again and replaces the list, but only while a network
        // connection is present.
        swipeRefreshLayout.setOnRefreshListener {
            if (NetworkUtil.isNetworkConnected(activity)) {
                loading = true
                getRankingMain(isRefresh = true)
            } else {
                if(isAdded) {
                    showToast(activity, activity.resources.getString(R.string.text_error_network_disconnect))
                }
                // No request was sent, so no callback will stop the spinner; it is stopped here
                // instead.
                swipeRefreshLayout.isRefreshing = false
            }
        }
        recyclerView = container.findViewById(R.id.bounce_fragment_ranking_recycler_view)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            // Paging is checked when the scroll state changes. It runs only when the list can
            // scroll up but not down, meaning the user has reached the bottom.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Nothing to page when the list cannot scroll at all
                if (!this@RankingFragment.recyclerView.canScrollVertically(1) && !this@RankingFragment.recyclerView.canScrollVertically(-1)) {
                    return
                }
                if (!this@RankingFragment.recyclerView.canScrollVertically(1) && !loading) {
                    if (NetworkUtil.isNetworkConnected(activity)) {
                        // pageNumber is one past the last page loaded. With totalPage 3 and
                        // pageNumber 4, all pages are loaded and nothing is requested. With
                        // pageNumber 3, page 3 is still fetched.
                        if (battleMain.totalPage < pageNumber) {
                            return
                        }
                        loading = true
                        getRankingMain(isRefresh = false)
                    } else {
                        showToast(activity, activity.resources.getString(R.string.text_error_network_disconnect))
                    }
                }
            }
        })
        rankingAdapter.setOnRankingItemClickListener(object : RankingAdapter.OnRankingItemClickListener {
            override fun onClick(data: BattleData?) {
                if(data != null) {
                    listener.onRankingDetailScreen(data)
                }
            }
        })
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 25)
        recyclerView.adapter = rankingAdapter
        // The first load goes through the refresh path, so it starts at page 1 and scrolls to the
        // top.
        getRankingMain(true)
    }

    /**
     * Requests page pageNumber. If isRefresh is true, it first resets to page 1 and the result
     * replaces the list. Otherwise the result is appended.
     */
    fun getRankingMain(isRefresh: Boolean) {
        if(isRefresh) {
            pageNumber = 1
        }
        // The page number, token and email are read when the call is made. The safe call skips the
        // request if getInstance returns null.
        BounceManager().getInstance()?.getRankingMain(requestQueue,
                object : BounceManager.RequestListener<BattleMainData> {
                    override fun onSuccess(resultData: BattleMainData) {
                        battleMain = resultData
                        if(isRefresh) {
                            battleList.clear()
                            // The old list is emptied, then the response's own list becomes
                            // battleList.
                            battleList =  resultData.battleListData
                        } else {
                            // An empty list takes the response list as it is. A non-empty one
                            // appends the new page to its end.
                            if(battleList.size == 0) {
                                battleList = resultData.battleListData
                            } else if(battleList.size > 0){
                                battleList.addAll(resultData.battleListData)
                            }
                        }
                        showData()
                        // The counter moves only after a success, so a failed page is asked for
                        // again on the next attempt.
                        pageNumber++
                        if(isRefresh) {
                            recyclerView.scrollToPosition(0)
                        }
                    }

                    override fun onFail(errorCode: Int?) {
                        loading = false
                        swipeRefreshLayout.isRefreshing = false
                        // Only the four listed codes lead to the server-error toast. Any other
                        // code, including null, returns after the spinner stops.
                        when(errorCode) {
                            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_PAGE_NUMBER_ERROR -> run {}
                            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_DB_ERROR -> run {}
                            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_QUERY_ERROR -> run {}
                            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_GET_BATTLE_INFO_ERROR -> run {}
                            else -> {
                                return
                            }
                        }
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    }

                    // A message failure is only logged, the paging guard is cleared and the
                    // spinner stops.
                    override fun onFail(errorMsg: String?) {
                        BounceLog().d("debug, errorMsg = " + errorMsg)
                        loading = false
                        swipeRefreshLayout.isRefreshing = false
                    }
                }, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(activity), pageNumber)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the activity stored by onAttach, which runs before onCreate.
        rankingAdapter = RankingAdapter(activity)
        requestQueue = Volley.newRequestQueue(activity)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity and listener are stored only when the host implements
        // OnRankingFragmentListener. Otherwise neither is set here.
        val isListener = context is OnRankingFragmentListener
        if (isListener) {
            this.activity = context as Activity
            if (isListener) {
                this.listener = context as OnRankingFragmentListener
            } else {
                throw RuntimeException(context.toString() + " must implement OnRankingFragmentListener")
            }
        }
    }

    /**
     * Always stores the activity. Below API level M, it also binds the listener through
     * onAttachToContext.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.container = inflater.inflate(R.layout.bounce_fragment_ranking, container, false)
        initViews()
        return this.container
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue this fragment created in onCreate.
        requestQueue.stop()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Throws if the host does not implement OnRankingFragmentListener, so a host that lacks it
     * fails at attach time.
     */
    protected fun onAttachToContext(context: Context) {
        val isListener = context is OnRankingFragmentListener
        if (isListener) {
            this.listener = context as OnRankingFragmentListener
        } else {
            throw RuntimeException(context.toString() + " must implement OnRankingFragmentListener")
        }
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle; no options are passed in.
         */
        fun newInstance(): RankingFragment {
            val args = Bundle()
            val fragment = RankingFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
