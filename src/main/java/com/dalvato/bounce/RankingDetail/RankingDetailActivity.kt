/*
 * Shows the detail screen for one ranking. onCreate reads a BattleData from the launching Intent
 * into the shared companion field RANKING_DATA, and initViews then fills the title, description
 * and two counts and wires three tabs to a pager. The tabs change pages only through selectTab,
 * which recolours the labels, shows one underline and moves the pager. Fragments call back through
 * the listener methods at the end of the class to close the screen or to open the image, profile
 * or video activity, each started with one Intent extra. RANKING_DATA must be assigned before
 * initViews runs, because initViews reads it straight away.
 */
package com.dalvato.bounce.RankingDetail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalvato.bounce.Adapter.RankingViewPagerAdapter
import com.dalvato.bounce.Base.BounceActivity
import com.dalvato.bounce.Data.BattleData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.FullScreenImage.FullScreenImageActivity
import com.dalvato.bounce.R
import com.dalvato.bounce.StudyVideoView.StudyVideoViewActivity
import com.dalvato.bounce.UserProfile.UserProfileActivity
import com.dalvato.bounce.Util.CustomViewPager

class RankingDetailActivity : BounceActivity(),
    RankingAllFragment.OnRankingAllFragmentListener,
    RankingAreaFragment.OnRankingAreaFragmentListener,
    RankingFriendFragment.OnRankingFriendFragmentListener {

    private lateinit var backImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var coverTextView: TextView

    private lateinit var allRankingTextView: TextView
    private lateinit var areaRankingTextView: TextView
    private lateinit var friendRankingTextView: TextView

    private lateinit var totalEntryCountTextView: TextView
    private lateinit var totalBattleCountTextView: TextView

    /**
     * Holds the index last passed to selectTab, where 0 is all, 1 is area and 2 is friend. It is
     * set even when selectTab gets a value outside that range.
     */
    private var currentTabIndex = 0
    private lateinit var viewPager: CustomViewPager
    /**
     * selectTab passes tab indices directly as page positions, so pages 0, 1 and 2 of this adapter
     * back the all, area and friend tabs.
     */
    private val pagerAdapter = RankingViewPagerAdapter(supportFragmentManager)

    private lateinit var allRankingView: View
    private lateinit var areaRankingView: View
    private lateinit var friendRankingView: View

    private lateinit var allRankingLineView: View
    private lateinit var areaRankingLineView: View
    private lateinit var friendRankingLineView: View

    private lateinit var timeStampView: View

    /**
     * The field is static, so every instance of this activity shares it and the latest onCreate
     * overwrites it. Reading it before any assignment throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var RANKING_DATA: BattleData
    }

    private fun initViews() {
        backImageView =
            findViewById(R.id.bounce_activity_ranking_detail_back_image_view)
        backImageView.setOnClickListener {
            finish()
        }

        titleTextView =
            findViewById(R.id.bounce_activity_ranking_detail_title_text_view)
        titleTextView.setText(RANKING_DATA.blTitle)

        timeStampView =
            findViewById(R.id.bounce_activity_ranking_detail_time_stamp_view)

        coverTextView =
            findViewById(R.id.bounce_activity_ranking_detail_cover_text_view)
        coverTextView.setText(RANKING_DATA.blDesc)

        viewPager = findViewById(R.id.bounce_activity_ranking_detail_view_pager)
        viewPager.adapter = pagerAdapter
        // Paging is switched off here, so the tab click listeners below move between pages by
        // calling selectTab.
        viewPager.setPagingEnabled(false)

        allRankingView =
            findViewById(R.id.bounce_activity_ranking_detail_all_ranking_view)
        // The clicked view is ignored. Only the fixed index matters, and it has to match the page
        // order of the adapter.
        allRankingView.setOnClickListener { v: View? -> selectTab(0) }
        allRankingTextView =
            findViewById(R.id.bounce_activity_ranking_detail_all_ranking_text_view)
        allRankingLineView =
            findViewById(R.id.bounce_activity_ranking_detail_all_ranking_line_view)

        areaRankingView =
            findViewById(R.id.bounce_activity_ranking_detail_area_ranking_view)
        areaRankingView.setOnClickListener { v: View? -> selectTab(1) }
        areaRankingTextView =
            findViewById(R.id.bounce_activity_ranking_detail_area_ranking_text_view)
        areaRankingLineView =
            findViewById(R.id.bounce_activity_ranking_detail_area_ranking_line_view)

        friendRankingView =
            findViewById(R.id.bounce_activity_ranking_detail_friend_ranking_view)
        friendRankingView.setOnClickListener { v: View? -> selectTab(2) }
        friendRankingTextView =
            findViewById(R.id.bounce_activity_ranking_detail_friend_ranking_text_view)
        friendRankingLineView =
            findViewById(R.id.bounce_activity_ranking_detail_friend_ranking_line_view)

        totalEntryCountTextView =
            findViewById(R.id.bounce_fragment_all_ranking_total_entry_count_text_view)
        // The number is converted to a string first, because setText with a plain Int would treat
        // it as a string resource id and not as text.
        totalEntryCountTextView.setText(RANKING_DATA.userUnique.toString())

        totalBattleCountTextView =
            findViewById(R.id.bounce_fragment_all_ranking_total_battle_count_text_view)
        // The total comes from userTotal, while the entry count above comes from userUnique.
        totalBattleCountTextView.setText(RANKING_DATA.userTotal.toString())

        // GONE removes the timestamp from the layout entirely, so it takes up no space.
        timeStampView.visibility = View.GONE

        // This call comes last because selectTab touches every tab label, underline and the pager.
        // Calling it before they are bound would throw on the lateinit fields.
        selectTab(0)
    }

    /**
     * Each open helper sends one extra under a fixed string key, and the receiving activity has to
     * read the same key to get the value.
     */
    private fun openFullScreenImage(imageUrl: String) {
        val intent = Intent(this, FullScreenImageActivity::class.java)
        intent.putExtra("intent_data_full_screen_image_data", imageUrl)
        startActivity(intent)
    }

    private fun openUserProfile(nickName: String) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("intent_data_user_nick_name_data", nickName)
        startActivity(intent)
    }

    private fun openVideoScreen(trainingLevelData: TrainingLevelData) {
        val intent = Intent(this, StudyVideoViewActivity::class.java)
        intent.putExtra("intent_data_training_data", trainingLevelData)
        startActivity(intent)
    }

    /**
     * For the chosen tab, the label gets text_color_ff427c and the underline becomes VISIBLE. The
     * other two labels get text_color_999999 and their underlines become INVISIBLE, which hides
     * them but keeps their space, so the tab row does not shift. For example, selectTab(1) turns
     * area pink and underlined, leaves all and friend grey, and shows page 1. Any other index
     * falls to the empty branch, and the views stay as they were.
     */
    private fun selectTab(tab: Int) {
        currentTabIndex = tab
        when (tab) {
            0 -> {
                allRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_ff427c
                    )
                )
                allRankingLineView.setVisibility(View.VISIBLE)

                areaRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_999999
                    )
                )
                areaRankingLineView.setVisibility(View.INVISIBLE)

                friendRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_999999
                    )
                )
                friendRankingLineView.setVisibility(View.INVISIBLE)

                // Passing false jumps to the page without the scroll animation.
                viewPager.setCurrentItem(tab, false)
            }

            1 -> {
                allRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_999999
                    )
                )
                allRankingLineView.setVisibility(View.INVISIBLE)

                areaRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_ff427c
                    )
                )
                areaRankingLineView.setVisibility(View.VISIBLE)

                friendRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_999999
                    )
                )
                friendRankingLineView.setVisibility(View.INVISIBLE)

                viewPager.setCurrentItem(tab, false)
            }

            2 -> {
                allRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_999999
                    )
                )
                allRankingLineView.setVisibility(View.INVISIBLE)

                areaRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_999999
                    )
                )
                areaRankingLineView.setVisibility(View.INVISIBLE)

                friendRankingTextView.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.text_color_ff427c
                    )
                )
                friendRankingLineView.setVisibility(View.VISIBLE)

                viewPager.setCurrentItem(tab, false)
            }

            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bounce_activity_ranking_detail)

        // If the extra is missing or is some other type, this cast throws, so the screen cannot
        // open without it. It has to run before initViews, which reads RANKING_DATA.
        RANKING_DATA =
            intent.getSerializableExtra("intent_data_ranking_detail_data") as BattleData

        initViews()
    }

    /**
     * When a fragment requests it, the screen closes the same way the back image does.
     */
    override fun onFinish() {
        finish()
    }

    /**
     * This and the next two overrides forward fragment requests to the private helpers above, so
     * all navigation starts from this activity.
     */
    override fun onFullScreenImage(imageUrl: String) {
        openFullScreenImage(imageUrl)
    }

    override fun onUserPublicProfileScreen(nickName: String) {
        openUserProfile(nickName)
    }

    override fun onVideoScreen(trainingLevelData: TrainingLevelData) {
        openVideoScreen(trainingLevelData)
    }
}
