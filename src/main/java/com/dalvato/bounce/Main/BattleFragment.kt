/*
 * Shows a paged, pull-to-refresh list of battle records that BounceManager fetches through this
 * fragment's Volley queue, using the login web token and the stored user email. onAttach sets
 * mActivity and mListener, onCreate builds the adapter and queue from mActivity, and onCreateView
 * inflates the layout and runs setupViews, which wires the listeners and starts the first load.
 * getBattleMainList is called for the first load, for pull-to-refresh and for bottom-of-list
 * paging. It shares pageNumber, isLoading, battleDataList and mBattleMainData with those callers,
 * and applyData pushes the result into the adapter.
 */
package com.dalvato.bounce.Main

import android.annotation.SuppressLint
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
import com.dalvato.bounce.Adapter.BattleAdapter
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

class BattleFragment : BounceFragment() {
    private lateinit var mActivity: Activity
    private lateinit var mContainer: View
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mBattleAdapter : BattleAdapter
    private lateinit var mRequestQueue: RequestQueue
    private lateinit var mBattleMainData: BattleMainData
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    /**
     * Set true before a scroll or refresh request and cleared in applyData and both onFail paths,
     * so repeated bottom-of-list scroll events don't start overlapping page requests.
     */
    private var isLoading: Boolean = false
    /**
     * Holds biCount of the item at selectedPosition, read from a resume fetch and passed to the
     * adapter by applyData.
     */
    private var viewCount = 0

    private lateinit var mListener: OnBattleFragmentListener
    private var battleDataList = ArrayList<BattleData>()
    /**
     * The next page to request: starts at 1, goes up by one after each successful fetch, and goes
     * back to 1 on refresh and in onPause.
     */
    private var pageNumber:Int = 1
    /**
     * -1 means no item has been opened yet; an item click sets it to that item's adapter position.
     */
    private var selectedPosition = -1

    public companion object {
        fun newInstance(): BattleFragment {
            val bundle = Bundle()
            val fragment = BattleFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * A resume result changes only the view count of the item opened last, keeping the rest of the
     * list as shown; any other result gives the adapter the whole battleDataList.
     */
    private fun applyData(isResume:Boolean) {
        isLoading = false
        mSwipeRefreshLayout.isRefreshing = false
        if (isResume) {
            if (selectedPosition > -1 ){
                mBattleAdapter.setBattleViewCount(selectedPosition, viewCount)
            }
        } else {
            mBattleAdapter.setData(battleDataList)
        }
    }

    @SuppressLint("WrongViewCast")
    private fun setupViews(){
        mSwipeRefreshLayout = mContainer.findViewById(R.id.bounce_fragment_battle_swipe_view)
        // Reloads from page 1 only when the network is up; otherwise shows a toast, only if the
        // fragment is added, and stops the spinner so it doesn't spin forever.
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (NetworkUtil.isNetworkConnected(mActivity)) {
                    isLoading = true
                    pageNumber = 1
                    getBattleMainList(true,false)
                } else {
                    if (isAdded) showToast(mActivity,mActivity.resources.getString(R.string.text_error_network_disconnect))
                    mSwipeRefreshLayout.isRefreshing = false
                }
            }
        })

        mRecyclerView = mContainer.findViewById(R.id.bounce_fragment_battle_recycler_view)
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(mActivity,LinearLayoutManager.VERTICAL, false)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When the list fits on screen and can scroll neither way, no page load is
                // started.
                if (!mRecyclerView.canScrollVertically(1) && !mRecyclerView.canScrollVertically(-1)) {
                    // 1 is for down
                    // -1 is for top
                } else {
                    if (!mRecyclerView.canScrollVertically(1)) {
                        if (!isLoading) {
                            if(NetworkUtil.isNetworkConnected(mActivity)){
                                // Stops paging once pageNumber has passed totalPage: with
                                // totalPage 3, the third successful fetch leaves pageNumber at 4,
                                // and 3 < 4 returns here.
                                if(mBattleMainData.totalPage < this@BattleFragment.pageNumber) return
                                this@BattleFragment.isLoading = true
                                this@BattleFragment.getBattleMainList(false,false)
                            } else {
                                showToast(mActivity,mActivity.resources.getString(R.string.text_error_network_disconnect))
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        // Keeps the tapped position so a later resume fetch can update that item's count, then
        // passes the item to the host.
        mBattleAdapter.setOnBattleItemClickListener(object: BattleAdapter.OnBattleItemClickListener {
            override fun onClick(data: BattleData?, position: Int) {
                if (data != null){
                    selectedPosition = position
                    mListener.onBattleDetailScreen(data)
                }
            }
        })

        // Lets up to 25 views of view type 0 wait in the recycled pool before more are discarded.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 25)
        mRecyclerView.adapter = mBattleAdapter

        getBattleMainList(true,false)
    }

    /**
     * Requests page pageNumber; isRefresh resets that to 1 first and replaces the list, and
     * isResume only refreshes the selected item's count.
     */
    fun getBattleMainList(isRefresh: Boolean, isResume: Boolean){
        if (isRefresh) pageNumber = 1
        BounceManager()
            .getInstance()?.getBattleMainList(
                mRequestQueue,
                object : BounceManager.RequestListener<BattleMainData> {
                    override fun onSuccess(resultData: BattleMainData) {
                        mBattleMainData = resultData

                        // A refresh drops the current items and takes the response list itself as
                        // battleDataList.
                        if (isRefresh) {
                            battleDataList.clear()
                            battleDataList = resultData.battleListData
                        }else{
                            // When paging, the first page becomes the list and later pages are
                            // appended, e.g. 10 items plus a 10-item page gives 20.
                            if(battleDataList.size == 0) {
                                battleDataList = resultData.battleListData
                            }else if(battleDataList.size > 0){
                                battleDataList.addAll(resultData.battleListData)
                            }
                        }

                        // Moves to the next page after any success, so the next scroll-triggered
                        // call asks for the page after this one.
                        pageNumber++
                        if (isResume) viewCount = resultData.battleListData[selectedPosition].biCount

                        applyData(isResume)

                        // A plain refresh jumps back to the top; a resume fetch keeps the scroll
                        // position.
                        if (isRefresh && !isResume) mRecyclerView.scrollToPosition(0)
                    }

                    // Only the listed server error codes show a toast. Any other code just stops
                    // the refresh indicator and clears the loading flag.
                    override fun onFail(errorCode: Int?) {
                        isLoading = false
                        mSwipeRefreshLayout.isRefreshing = false

                        when(errorCode){
                            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_PAGE_NUMBER_ERROR,
                            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_DB_ERROR,
                            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_BATTLE_QUERY_ERROR,
                            ErrorRequest.BATTLE_MAIN_LIST_ERROR_REQUEST_GET_BATTLE_INFO_ERROR -> {
                                showToast(mActivity,mActivity.resources.getString(R.string.text_server_error))
                            }else -> return
                        }

                    }

                    // A message failure is only logged; the loading flag and spinner are reset
                    // without a toast.
                    override fun onFail(errorMsg: String?) {
                        BounceLog().d("wooks, errorMsg = " + errorMsg)
                        isLoading = false
                        mSwipeRefreshLayout.isRefreshing = false
                    }
                }, MAPP.LOGIN_DATA.webToken,SharedPreferencesUtil().getUserEmail(mActivity), pageNumber)
    }

    /**
     * Always stores the activity; below API 23 the listener is bound here through
     * onAttachToContext.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    /**
     * Sets mActivity and mListener only when the context implements OnBattleFragmentListener; for
     * any other context neither is assigned here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnBattleFragmentListener) {
            mActivity = context as Activity
            if (context is OnBattleFragmentListener) {
                mListener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnBattleFragmentListener")
            }
        }
    }

    /**
     * Throws a RuntimeException when the host does not implement OnBattleFragmentListener.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is OnBattleFragmentListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnBattleFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs mActivity from onAttach; the adapter and queue are made once per fragment instance
        // and reused when the view is recreated.
        mBattleAdapter = BattleAdapter(mActivity)
        mRequestQueue = Volley.newRequestQueue(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContainer = inflater.inflate(R.layout.bounce_fragment_battle, container, false)

        setupViews()

        return mContainer
    }

    override fun onPause() {
        super.onPause()
        // Clears paging state so the next load after returning starts again from the first page.
        pageNumber = 1
        battleDataList.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue created in onCreate once the fragment is destroyed.
        mRequestQueue.stop()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Interface
     */
    interface OnBattleFragmentListener {
        fun onFinish()
        /**
         * Called on an item click with the non-null tapped item.
         */
        fun onBattleDetailScreen(data: BattleData)
    }
}
