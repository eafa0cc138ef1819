/*
 * Shows the user's friend ranking: a fragment that inflates its layout, fills in the user's
 * nickname and lists ranking rows in a vertical RecyclerView fed by an AllRankingAdapter. The
 * lifecycle order matters: onAttach stores the host activity, onCreate builds the adapter from it,
 * and onCreateView inflates the layout and calls bindViews, which wires that adapter into the
 * list. The host activity is expected to implement OnRankingFriendFragmentListener and is kept as
 * fragmentListener.
 */
package com.dalvato.bounce.RankingDetail

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalvato.bounce.Adapter.AllRankingAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.RankingHeaderData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.facebook.drawee.view.SimpleDraweeView

class RankingFriendFragment : BounceFragment() {

    private lateinit var activity: Activity
    private lateinit var containerView: View
    private lateinit var rankingTextView: TextView
    private lateinit var myNickNameTextView: TextView
    private lateinit var myLevelTextView: TextView
    private lateinit var myScoreTextView: TextView
    private lateinit var profileImageView: SimpleDraweeView
    private lateinit var recyclerView: RecyclerView

    private lateinit var friendRankingAdapter: AllRankingAdapter

    /**
     * Stays null until an attach path finds a host implementing the interface.
     */
    private var fragmentListener: OnRankingFriendFragmentListener? = null

    interface OnRankingFriendFragmentListener {

        fun onFinish()
    }

    /**
     * Below API level M this overload runs the listener check through onAttachToContext, which
     * throws if the activity doesn't implement the interface.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    /**
     * Must run after onCreate, since it uses friendRankingAdapter and activity, both lateinit.
     */
    private fun bindViews() {
        rankingTextView = containerView.findViewById(R.id.bounce_fragment_friend_ranking_text_view)
        profileImageView = containerView.findViewById(R.id.bounce_fragment_friend_ranking_profile_image_view)
        myNickNameTextView = containerView.findViewById(R.id.bounce_fragment_friend_ranking_my_profile_nick_name_text_view)
        // The nickname is read from preferences once per view creation, so later changes show only
        // when the view is rebuilt.
        myNickNameTextView.text = SharedPreferencesUtil().getUserNickName(activity)
        myLevelTextView = containerView.findViewById(R.id.bounce_fragment_friend_ranking_my_profile_level_text_view)
        myScoreTextView = containerView.findViewById(R.id.bounce_fragment_friend_ranking_my_profile_score_text_view)
        recyclerView = containerView.findViewById(R.id.bounce_fragment_friend_ranking_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        friendRankingAdapter.setOnAllRankingItemClickListener(object : AllRankingAdapter.OnAllRankingItemClickListener {
            override fun onClick(clickType: Int, data: RankingHeaderData?) {
                TODO("Not yet implemented")
            }
        })
        // Lets up to 25 views of type 0 wait for reuse instead of the default 5.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 25)
        recyclerView.adapter = friendRankingAdapter
    }

    protected fun onAttachToContext(context: Context) {
        if (context is OnRankingFriendFragmentListener) {
            fragmentListener = context
        } else {
            throw RuntimeException("$context must implement OnRankingFriendFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here rather than in onCreateView, so the same adapter is reused when the
        // fragment's view is recreated.
        friendRankingAdapter = AllRankingAdapter(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        containerView = inflater.inflate(R.layout.bounce_fragment_friend_ranking, container, false)
        bindViews()

        return containerView
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * A context that doesn't implement the listener leaves both activity and fragmentListener
     * unset here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnRankingFriendFragmentListener) {
            activity = context as Activity
            if (context is OnRankingFriendFragmentListener) {
                fragmentListener = context
            } else {
                throw RuntimeException("$context must implement OnRankingFriendFragmentListener")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The attached Bundle is empty and nothing in this class reads it.
         */
        fun newInstance(): RankingFriendFragment {

            val args = Bundle()
            val fragment = RankingFriendFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
