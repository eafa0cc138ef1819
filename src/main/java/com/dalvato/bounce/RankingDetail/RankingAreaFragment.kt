/*
 * Shows a pull-to-refresh list of area ranking entries fetched from a server. Attaching stores the
 * host activity and its listener, and onCreate then builds the adapter and a Volley request queue
 * from that activity, so attach must come first. onCreateView inflates the layout, and initViews
 * binds the views and starts the first request. A successful response replaces the adapter data. A
 * failure stops the refresh spinner and, depending on the error code, shows the empty-data view or
 * a server-error toast.
 */
package com.dalvato.bounce.RankingDetail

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
import com.dalvato.bounce.Adapter.AreaRankingAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.AreaRankingData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.NetworkUtil
import com.dalvato.bounce.Util.SharedPreferencesUtil

import java.util.ArrayList

class RankingAreaFragment : BounceFragment() {
    private lateinit var activity: Activity
    private lateinit var areaRankingAdapter: AreaRankingAdapter
    private lateinit var containerView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var enableView: View
    private var isEndOfScroll: Boolean = false
    private lateinit var emptyDataView: View
    private lateinit var requestQueue: RequestQueue
    /**
     * Stays null unless the host context implements OnRankingAreaFragmentListener.
     */
    private var listener: OnRankingAreaFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity and listener are stored only when the context implements the interface, so
        // the check inside this block always passes.
        if (context is OnRankingAreaFragmentListener) {
            this.activity = context as Activity
            if (context !is OnRankingAreaFragmentListener) {
                throw RuntimeException("$context must implement OnRankingAreaFragmentListener")
            }
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects are built from the activity stored during attach, so onCreate must not run
        // before attach.
        areaRankingAdapter = AreaRankingAdapter(activity)
        requestQueue = Volley.newRequestQueue(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        containerView = inflater.inflate(R.layout.bounce_fragment_area_ranking, container, false)

        // initViews also sends the first request, so every view a callback touches is bound before
        // a response can arrive.
        initViews()

        return containerView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        // Below Android M the listener is set through onAttachToContext, which throws if the
        // activity does not implement the interface.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    protected fun onAttachToContext(context: Context) {
        if (context is OnRankingAreaFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnRankingAreaFragmentListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue created in onCreate when the fragment is destroyed.
        requestQueue.stop()
    }

    private fun showRankingData(areaRankingListData: ArrayList<AreaRankingData>) {
        // Hands the whole list to the adapter, so each refresh shows only the latest server
        // result.
        areaRankingAdapter.setData(areaRankingListData)
    }

    private fun requestRankingList() {
        // If getInstance returns null, no request is sent and a running refresh spinner is not
        // cleared here.
        val bounceManager = BounceManager().getInstance()
        bounceManager?.let {
            // The request sends the login web token, the email saved in shared preferences and the
            // biIdx held by RankingDetailActivity.
            bounceManager.getRankingListCountry(requestQueue,
                    object : BounceManager.RequestListener<ArrayList<AreaRankingData>> {
                        override fun onSuccess(resultData: ArrayList<AreaRankingData>) {
                            // Each callback clears the spinner first, so a pull-to-refresh never
                            // stays spinning after a reply.
                            swipeRefreshLayout.isRefreshing = false
                            showRankingData(resultData)
                        }

                        override fun onFail(errorCode: Int?) {
                            swipeRefreshLayout.isRefreshing = false
                            // A no-data code hides the list container and shows the empty view.
                            // The four listed server codes show a toast instead. Any other code,
                            // or null, only stops the spinner.
                            if (errorCode == ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_NO_DATA) {
                                enableView.visibility = View.GONE
                                emptyDataView.visibility = View.VISIBLE
                            } else if ((errorCode == ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_BI_IDX_ERROR) ||
                                    (errorCode == ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_GET_BATTLE_LIST_ERROR) ||
                                    (errorCode == ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_EMAIL_ERROR) ||
                                    (errorCode == ErrorRequest.RANKING_LIST_COUNTRY_ERROR_REQUEST_DB_QUERY_ERROR)) {
                                showToast(activity, activity.resources.getString(R.string.text_server_error))
                            }
                        }

                        // A failure that carries a message is only logged, and the list is left
                        // unchanged.
                        override fun onFail(errorMsg: String?) {
                            BounceLog().d("jdoe, errorMsg = " + errorMsg)
                            swipeRefreshLayout.isRefreshing = false
                        }

                    }, MAPP.LOGIN_DATA.webToken,
                    SharedPreferencesUtil().getUserEmail(activity), RankingDetailActivity.RANKING_DATA.biIdx)
        }
    }

    private fun initViews() {
        enableView = containerView.findViewById(R.id.bounce_fragment_area_ranking_enable_view)
        emptyDataView = containerView.findViewById(R.id.bounce_fragment_area_ranking_empty_data_view)

        swipeRefreshLayout = containerView.findViewById(R.id.bounce_fragment_area_ranking_swipe_view)
        swipeRefreshLayout.setOnRefreshListener {
            // When offline, the toast appears only while the fragment is added, because the
            // activity's resources are needed for the text. The spinner is cleared in either case.
            if (NetworkUtil.isNetworkConnected(activity)) {
                isEndOfScroll = true
                requestRankingList()
            } else {
                if (isAdded) {
                    showToast(activity, activity.resources.getString(R.string.text_error_network_disconnect))
                }
                swipeRefreshLayout.isRefreshing = false
            }
        }

        recyclerView = containerView.findViewById(R.id.bounce_fragment_area_ranking_recycler_view)
        // Item changes are treated as not changing the RecyclerView's own size, which avoids a
        // full relayout.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        areaRankingAdapter.setOnAreaRankingItemClickListener(object : AreaRankingAdapter.OnAreaRankingItemClickListener {
            override fun onClick(data: AreaRankingData?) {

            }
        })
        // Keeps up to 25 recycled holders for view type 0.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 25)
        recyclerView.adapter = areaRankingAdapter

        // The first load runs without the refresh spinner; only a pull gesture shows it.
        requestRankingList()
    }

    interface OnRankingAreaFragmentListener {
        fun onFinish()
    }

    companion object {
        fun newInstance(): RankingAreaFragment {
            // The fragment gets an empty arguments bundle; it reads no arguments.
            val args = Bundle()
            val fragment = RankingAreaFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
