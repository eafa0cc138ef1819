/*
 * Hosts the four-tab main screen. The tabs are a pager that cannot be swiped, holding the
 * training, battle, ranking and practice-room fragments. Around the pager sit a header with
 * profile, flag and level, a locked drawer holding the training map, and an overlay for video
 * download progress. onCreate builds the adapter and Volley queue and reads whether to open on the
 * battle tab; initView then wires every view, selects the starting tab, shows the event popup and
 * consumes any pending push kept in MAPP.PUSH_DATA. Fragments call back through their listener
 * interfaces, and each callback forwards to a private open method or helper here, some starting
 * child screens for a result. onActivityResult refreshes the header or the fragment on the current
 * page, reached through instantiateItem on the current pager index, while mSelectStage carries the
 * chosen training stage as shared static state.
 */
package com.dalvato.bounce.Main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.TrainingMapAdapter
import com.dalvato.bounce.Adapter.ViewPagerAdapter
import com.dalvato.bounce.Base.BounceActivity
import com.dalvato.bounce.BattleDetail.BattleDetailActivity
import com.dalvato.bounce.Comment.CommentActivity
import com.dalvato.bounce.Data.BattleChallengeVideoData
import com.dalvato.bounce.Data.BattleData
import com.dalvato.bounce.Data.EventData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingMapSlideBarData
import com.dalvato.bounce.Dialog.BounceCustomPopup
import com.dalvato.bounce.Dialog.BounceEventPopup
import com.dalvato.bounce.FullScreenImage.FullScreenImageActivity
import com.dalvato.bounce.Intro.IntroActivity
import com.dalvato.bounce.Login.LoginActivity
import com.dalvato.bounce.R
import com.dalvato.bounce.RankingDetail.RankingDetailActivity
import com.dalvato.bounce.Setting.SettingActivity
import com.dalvato.bounce.StudyVideoView.StudyVideoViewActivity
import com.dalvato.bounce.TrainingDetail.TrainingDetailActivity
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.CustomViewPager
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util
import com.dalvato.bounce.WebView.WebViewActivity
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.caltelin.flags.lib.CountryFlag

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

class MainActivity : BounceActivity(), TrainingFragment.OnTrainingFragmentListener, BattleFragment.OnBattleFragmentListener, RankingFragment.OnRankingFragmentListener, PracticeRoomFragment.OnPracticeRoomFragmentListener {
    private lateinit var topView: LinearLayout
    private lateinit var topNotificationImageView: ImageView
    private lateinit var topBadgeImageView: ImageView
    private lateinit var topSettingImageView: ImageView
    private lateinit var profileView: LinearLayout
    private lateinit var profileImageView: SimpleDraweeView
    private lateinit var flagImageView: CircleImageView
    private lateinit var profileNickNameTextView: TextView
    private lateinit var levelIconImageView: ImageView
    private lateinit var levelTextView: TextView
    private lateinit var viewPager: CustomViewPager

    /**
     * Built at construction from supportFragmentManager. The casts in showTab, the map item
     * listener and onActivityResult presume TrainingFragment at index 0, BattleFragment at 1,
     * RankingFragment at 2 and PracticeRoomFragment at 3; any other order throws
     * ClassCastException.
     */
    private var viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)

    private lateinit var trainingView: LinearLayout
    private lateinit var trainingImageView: ImageView
    private lateinit var trainingTextView: TextView
    private lateinit var battleView: LinearLayout
    private lateinit var battleImageView: ImageView
    private lateinit var battleTextView: TextView
    private lateinit var rankingView: LinearLayout
    private lateinit var rankingImageView: ImageView
    private lateinit var rankingTextView: TextView
    private lateinit var practiceRoomView: LinearLayout
    private lateinit var practiceRoomImageView: ImageView
    private lateinit var practiceRoomTextView: TextView

    /**
     * Shown only on the training tab; showTab sets its visibility and the map label next to it
     * copies that value.
     */
    private lateinit var trainingMapImageView: ImageView

    private lateinit var drawerLayout: DrawerLayout

    /**
     * The drawer child that every isDrawerOpen, openDrawer and closeDrawer call in this class
     * targets.
     */
    private lateinit var trainingMapView: View
    private lateinit var trainingMapAdapter: TrainingMapAdapter
    private lateinit var recyclerView: RecyclerView

    /**
     * Overlay shown while a battle video downloads, hidden again on completion or error.
     */
    private lateinit var downloadView: View
    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var downloadPercentTextView: TextView
    private lateinit var downloadPercent2TextView: TextView

    /**
     * Index of the tab last chosen by showTab (0 training, 1 battle, 2 ranking, 3 practice room);
     * onActivityResult reads it to decide whether the practice room page needs a country refresh.
     */
    var position: Int = 0

    /**
     * Set by a first back press and cleared 2000 ms later; a second press inside that window shows
     * the exit confirmation popup.
     */
    private var isFinish = false
    /**
     * Read from the launching intent in onCreate and consumed once by initView to start on the
     * battle tab instead of training.
     */
    private var showBattleOnStart = false

    /**
     * Created in onCreate, passed to BounceManager by loadTrainingMap, and stopped in onDestroy.
     */
    private lateinit var requestQueue: RequestQueue

    /**
     * Holds the server's map list after loadTrainingMap reverses it; it stays uninitialized until
     * the first successful load.
     */
    private lateinit var trainingMapSlideBarListData: ArrayList<TrainingMapSlideBarData>

    /**
     * Binds every view and listener, then picks the starting tab, shows the event popup and
     * handles a pending push. It must run after setContentView, after trainingMapAdapter is
     * created and after showBattleOnStart is read, which is the order onCreate follows.
     */
    private fun initView() {
        topView = findViewById<LinearLayout>(R.id.bounce_activity_main_top_view)

        topNotificationImageView = findViewById<ImageView>(R.id.bounce_activity_main_title_notification_image_view)
        topNotificationImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The notice button does nothing until a language has been saved.
                if (!TextUtils.isEmpty(SharedPreferencesUtil().getSaveLanguage(this@MainActivity))) {
                    // A saved EN, in any letter case, becomes US in the notice path; any other
                    // code is appended unchanged, so a saved ja is appended as ja.
                    val language: String? = if (SharedPreferencesUtil().getSaveLanguage(this@MainActivity)!!.equals("EN", ignoreCase =  true)) {
                        "US"
                    } else {
                        SharedPreferencesUtil().getSaveLanguage(this@MainActivity)!!
                    }

                    val title: String = this@MainActivity.resources.getString(R.string.text_notice)
                    val url: String =  "http://api.app.example:8081/app/notice/" + language

                    // The notice page opens in the in-app WebViewActivity, with terms mode off.
                    openWebView(title, url)
                }
            }
        })

        topBadgeImageView = findViewById<ImageView>(R.id.bounce_activity_main_title_notification_badge_image_view).apply {
            visibility = View.INVISIBLE
        }
        topSettingImageView = findViewById<ImageView>(R.id.bounce_activity_main_title_setting_image_view).apply {
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    openSetting()
                }
            })
        }

        profileView = findViewById<LinearLayout>(R.id.bounce_activity_main_profile_view)

        // Without a saved photo URL the image keeps its layout default and gets no click listener,
        // so tapping it opens nothing.
        profileImageView = findViewById<SimpleDraweeView>(R.id.bounce_activity_main_profile_image_view).apply {
            if (!TextUtils.isEmpty(SharedPreferencesUtil().getUserPhotoUrl(this@MainActivity))) {
                this.setImageURI(Uri.parse(SharedPreferencesUtil().getUserPhotoUrl(this@MainActivity)))

                this.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(this@MainActivity, FullScreenImageActivity::class.java)
                        intent.putExtra("intent_data_full_screen_image_data", SharedPreferencesUtil().getUserPhotoUrl(this@MainActivity))
                        this@MainActivity.startActivity(intent)
                    }
                })
            }
        }

        flagImageView = findViewById<CircleImageView>(R.id.bounce_activity_main_flag_image_view)
        // Precondition: a country code must already be saved; a null value throws
        // NullPointerException at the !! before the flag lookup.
        val countryCode: String = SharedPreferencesUtil().getCountryCode(this@MainActivity)!!

        flagImageView.setImageResource(CountryFlag.flag(this, countryCode))

        profileNickNameTextView = findViewById<TextView>(R.id.bounce_activity_main_profile_nick_name_text_view)
        // The nickname text is only replaced when a non-empty name is saved; otherwise the layout
        // text stays.
        if (!TextUtils.isEmpty(SharedPreferencesUtil().getUserNickName(this@MainActivity))) {
            profileNickNameTextView.text = SharedPreferencesUtil().getUserNickName(this@MainActivity)
        }

        levelIconImageView = findViewById<ImageView>(R.id.bounce_activity_main_profile_level_icon_image_view)
        levelTextView = findViewById<TextView>(R.id.bounce_activity_main_profile_level_text_view)

        // Swiping is turned off so pages change only through showTab. An offscreen limit of 2
        // keeps pages up to two steps from the current one alive, so from tab 1 or 2 all four
        // pages stay created.
        viewPager = findViewById<CustomViewPager>(R.id.bounce_activity_main_view_pager)
        viewPager.adapter = viewPagerAdapter
        viewPager.setPagingEnabled(false)
        viewPager.offscreenPageLimit = 2

        // Each bottom tab view maps to a fixed pager index: training 0, battle 1, ranking 2,
        // practice room 3.
        trainingView = findViewById<LinearLayout>(R.id.bounce_activity_main_training_view)
        trainingImageView = findViewById<ImageView>(R.id.bounce_activity_main_training_image_view)
        trainingTextView = findViewById<TextView>(R.id.bounce_activity_main_training_text_view)
        trainingView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showTab(0)
            }
        })

        battleView = findViewById<LinearLayout>(R.id.bounce_activity_main_battle_view)
        battleImageView = findViewById<ImageView>(R.id.bounce_activity_main_battle_image_view)
        battleTextView = findViewById<TextView>(R.id.bounce_activity_main_battle_text_view)
        battleView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showTab(1)
            }
        })

        rankingView = findViewById<LinearLayout>(R.id.bounce_activity_main_ranking_view)
        rankingImageView = findViewById<ImageView>(R.id.bounce_activity_main_ranking_image_view)
        rankingTextView = findViewById<TextView>(R.id.bounce_activity_main_ranking_text_view)
        rankingView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showTab(2)
            }
        })

        practiceRoomView = findViewById<LinearLayout>(R.id.bounce_activity_main_practice_room_view)
        practiceRoomImageView = findViewById<ImageView>(R.id.bounce_activity_main_practice_room_image_view)
        practiceRoomTextView = findViewById<TextView>(R.id.bounce_activity_main_practice_room_text_view)
        practiceRoomView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                showTab(3)
            }
        })

        // Each tap fetches the map data again; the drawer only opens once that request succeeds.
        trainingMapImageView = findViewById<ImageView>(R.id.bounce_activity_main_training_map_image_view).apply {
            setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    loadTrainingMap()
                }
            })
        }

        // Locked closed so the user cannot swipe the drawer open. It still opens through
        // openDrawer in loadTrainingMap, and closes through closeDrawer on an item click or a back
        // press.
        drawerLayout = findViewById<DrawerLayout>(R.id.bounce_activity_main_container).apply {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        trainingMapView = findViewById<RelativeLayout>(R.id.bounce_activity_main_training_map_view)
        recyclerView = findViewById<RecyclerView>(R.id.bounce_activity_main_training_map_recycler_view).apply {
            // A fixed size lets the list skip measuring itself again when adapter contents change.
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.VERTICAL, false)
        }
        // A disabled stage only shows a toast. An enabled stage closes the drawer, records its
        // stage in mSelectStage and asks the training page to load that stage's list. This relies
        // on the current page being training, which holds because the map button is shown only on
        // tab 0.
        trainingMapAdapter.setOnTrainingMapItemClickListener(object: TrainingMapAdapter.OnTrainingMapItemClickListener {
            override fun onClick(data: TrainingMapSlideBarData?) {
                if (data != null) {
                    if (!data.enable) {
                        Toast.makeText(this@MainActivity, this@MainActivity.resources.getString(R.string.text_error_previous_stage_clear), Toast.LENGTH_SHORT).show()

                        return
                    }

                    if(drawerLayout.isDrawerOpen(trainingMapView)) {
                        drawerLayout.closeDrawer(trainingMapView)
                    }

                    // Kept in the companion so it outlives this instance; an OK return from
                    // settings resets it to 0.
                    mSelectStage = data.stage

                    (viewPager.adapter?.instantiateItem(viewPager, viewPager.getCurrentItem()) as TrainingFragment).getTrainingListData(data.stage)
                }
            }
        })

        // Keeps up to 25 recycled rows of the default view type 0, so scrolling the long map
        // reuses more holders before inflating new ones.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 25)
        recyclerView.adapter = trainingMapAdapter

        downloadView = findViewById<RelativeLayout>(R.id.bounce_activity_main_download_view)
        // Indeterminate until the first progress callback supplies a real percentage.
        downloadProgressBar = findViewById<ProgressBar>(R.id.bounce_activity_main_download_progress_bar).apply {
            this.isIndeterminate = true
        }
        downloadPercentTextView = findViewById<TextView>(R.id.bounce_activity_main_download_percent_text_view)
        downloadPercent2TextView = findViewById<TextView>(R.id.bounce_activity_main_download_percent_2_text_view)

        // The battle flag is cleared once used, so only the first tab selection honours it.
        if(this.showBattleOnStart) {
            showTab(1)

            this.showBattleOnStart = false
        } else {
            showTab(0)
        }

        showEventPopup()

        // A pending push is handled once. Its type picks the screen to open, PUSH or an unknown
        // type opens nothing, and PUSH_DATA is cleared afterwards in every case so the push is not
        // handled again.
        if (MAPP.PUSH_DATA != null) {
            val pushType: String? = MAPP.PUSH_DATA!!.type

            if (pushType != null) {
                when(pushType) {
                    "NOTICE" -> {
                        // NOTICE opens the push's own webLinkUrl under the notice title.
                        val intent = Intent(this@MainActivity, WebViewActivity::class.java)
                        intent.putExtra("intent_data_web_view_title_data", this@MainActivity.resources.getString(R.string.text_notice))
                        intent.putExtra("intent_data_web_view_url_data", MAPP.PUSH_DATA!!.webLinkUrl)
                        intent.putExtra("intent_data_is_terms_data", false)
                        startActivity(intent)
                    }

                    "QUESTION" -> {
                        val intent = Intent(this@MainActivity, WebViewActivity::class.java)
                        intent.putExtra("intent_data_web_view_title_data", this@MainActivity.resources.getString(R.string.text_contact))
                        // The question list URL is built from the login email, encoded as one
                        // path segment, and the saved language as stored.
                        intent.putExtra("intent_data_web_view_url_data", "http://api.app.example:8081/app/config/question/list/" + Uri.encode(MAPP.LOGIN_DATA.email) + "/" + SharedPreferencesUtil().getSaveLanguage(this@MainActivity))
                        intent.putExtra("intent_data_is_terms_data", false)
                        startActivity(intent)
                    }

                    "PUSH" -> {

                    }

                    "COMMENT" -> {
                        val intent = Intent(this@MainActivity, CommentActivity::class.java)
                        // The comment screen receives typeIndex as a string extra.
                        intent.putExtra("intent_data_push_type_index_data", MAPP.PUSH_DATA!!.typeIndex.toString())
                        startActivity(intent)
                    }
                }
            }

            MAPP.PUSH_DATA = null
        }
    }

    /**
     * Runs only when the login data has eventUse equal to 1, and builds the popup content from the
     * event image and link in the login data.
     */
    private fun showEventPopup() {
        if (MAPP.LOGIN_DATA.eventUse == 1) {
            val eventData = EventData()

            eventData.imageUrl = MAPP.LOGIN_DATA.eventImageUrl
            eventData.eventUrl = MAPP.LOGIN_DATA.eventUrl

            val oldEventID: Int? = SharedPreferencesUtil().getSaveEventID(this)
            val newEventID: Int = MAPP.LOGIN_DATA.eventID

            // No saved ID or a different ID: the new ID is saved and the hide flag reset to false,
            // so a new event always appears once even if the previous one was hidden.
            if (oldEventID == null || oldEventID != newEventID) {
                SharedPreferencesUtil().setSaveEventID(this, MAPP.LOGIN_DATA.eventID)
                SharedPreferencesUtil().setShowEvent(this, false)

                val eventPopup = BounceEventPopup(this, eventData)
                eventPopup.setOnBounceEventPopupListener(object : BounceEventPopup.OnBounceEventPopupListener {
                    override fun onClick(isCheck: Boolean, url: String) {
                        // Either button saves the checkbox state as the hide flag. A link that no
                        // installed app can view is only logged.
                        SharedPreferencesUtil().setShowEvent(this@MainActivity, isCheck)

                        try {
                            val uri: Uri = Uri.parse(url);
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            this@MainActivity.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // You don't have any browser to open web page
                            BounceLog().e("You don't have any browser to open web page")
                        }
                    }

                    override fun onCancel(isCheck: Boolean) {
                        SharedPreferencesUtil().setShowEvent(this@MainActivity, isCheck)
                        eventPopup.dismiss()
                    }
                })

                eventPopup.show()
            } else {
                // Same event ID: the popup shows only while the hide flag is false. For example,
                // saved ID 5, login ID 5 and flag true give no popup, and a null flag throws at
                // the !!.
                if (!SharedPreferencesUtil().getShowEvent(this)!!) {
                    val eventPopup = BounceEventPopup(this, eventData)
                    eventPopup.setOnBounceEventPopupListener(object : BounceEventPopup.OnBounceEventPopupListener {
                        override fun onClick(isCheck: Boolean, url: String) {
                            SharedPreferencesUtil().setShowEvent(this@MainActivity, isCheck)

                            try {
                                val uri: Uri = Uri.parse(url);
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                this@MainActivity.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                // You don't have any browser to open web page
                                BounceLog().e("You don't have any browser to open web page")
                            }
                        }

                        override fun onCancel(isCheck: Boolean) {
                            SharedPreferencesUtil().setShowEvent(this@MainActivity, isCheck)
                            eventPopup.dismiss()
                        }
                    })

                    eventPopup.show()
                }
            }
        }
    }

    /**
     * Downloads the video at buVideoUrl into a Bounce folder under external storage, naming the
     * file from the URL, and shows the overlay meanwhile. Null data, or a URL that
     * getTextEmptyCheck reports as empty, only shows the empty-contents toast, while a null
     * buVideoUrl throws at the !!. Start, pause and cancel go to the shared no-op listeners;
     * progress drives the bar and text, and completion or error hides the overlay.
     */
    private fun downloadBattleVideo(data: BattleChallengeVideoData?) {
        if (data != null) {
            if (!Util().getTextEmptyCheck(data.buVideoUrl!!)) {
                downloadView.visibility = View.VISIBLE

                val directory: File = Environment.getExternalStorageDirectory()
                PRDownloader.download(data.buVideoUrl, directory.absolutePath + "/Bounce/", Util().getFileNameFromURL(data.buVideoUrl))
                    .build()
                    .setOnStartOrResumeListener(StartOrResumeNoOp.instance)
                    .setOnPauseListener(PauseNoOp.instance)
                    .setOnCancelListener(CancelNoOp.instance)
                    .setOnProgressListener(object: OnProgressListener {
                        override fun onProgress(progress: Progress) {
                            // The percent is computed in Long with the multiply before the divide
                            // to keep integer precision: 3,500,000 of 7,000,000 bytes gives
                            // 350,000,000 / 7,000,000 = 50.
                            val percent: Long = ((progress.currentBytes * 100) / progress.totalBytes)

                            BounceLog().d("dev, progressPercent = " + percent.toInt())

                            // The first progress callback makes the bar determinate so the percent
                            // can show.
                            downloadProgressBar?.isIndeterminate = false
                            downloadProgressBar?.setProgress(percent.toInt())

                            // The format string receives the Long percent directly.
                            downloadPercentTextView?.text = String.format(this@MainActivity.resources.getString(R.string.text_download_percent), percent)
                            downloadPercent2TextView?.visibility = View.VISIBLE
                        }
                    })
                    .start(object : OnDownloadListener {
                        override fun onDownloadComplete() {
                            BounceLog().d("dev, onDownloadComplete")

                            // Completion hides the overlay, leaves the success message in the
                            // percent text, hides the second label and toasts success.
                            downloadView?.visibility = View.GONE
                            downloadPercentTextView?.text = getString(R.string.text_success_file_download)
                            downloadPercent2TextView?.visibility = View.GONE
                            Toast.makeText(this@MainActivity, this@MainActivity.resources.getString(R.string.text_success_file_download), Toast.LENGTH_SHORT).show()
                        }

                        override fun onError(error: com.downloader.Error?) {
                            BounceLog().d("dev, Downloader onError = " + error)

                            // On error the error is logged and the overlay hidden; no toast is
                            // shown.
                            downloadView?.visibility = View.GONE
                        }
                    })
            } else {
                Toast.makeText(this, resources.getString(R.string.text_error_empty_contents), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, resources.getString(R.string.text_error_empty_contents), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Requests the map list with the web token, the saved email and userSiNumber; if getInstance
     * returns null no request is made. String failures are logged, code failures are ignored, and
     * in both cases the drawer stays closed.
     */
    private fun loadTrainingMap() {
        BounceManager().getInstance()?.getTrainingMapSlideBarData(requestQueue, object: BounceManager.RequestListener<ArrayList<TrainingMapSlideBarData>> {
            override fun onFail(errorMsg: String?) {
                BounceLog().d("dev, errorMsg = " + errorMsg)
            }

            override fun onSuccess(resultData: ArrayList<TrainingMapSlideBarData>) {
                // The list is reversed in place before the adapter sees it, so the server's last
                // entry becomes the top row.
                trainingMapSlideBarListData = resultData
                trainingMapSlideBarListData.reverse()
                trainingMapAdapter.setData(trainingMapSlideBarListData)

                drawerLayout.openDrawer(trainingMapView)

                // Scrolls to size minus userSiNumber. For example, 30 stages with userSiNumber 4
                // scrolls to position 26, the fourth row from the bottom after reversal.
                recyclerView.scrollToPosition(trainingMapSlideBarListData.size - MAPP.USER_TRAINING_DATA.userSiNumber)
            }

            override fun onFail(errorCode: Int?) {}
        }, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(this), MAPP.USER_TRAINING_DATA.userSiNumber)
    }

    /**
     * Battle Detail 화면 출력.
     **/
    private fun openBattleDetail(data: BattleData) {
        // Started for a result so that onActivityResult reloads the battle list on return.
        val intent = Intent(this@MainActivity, BattleDetailActivity::class.java)
        intent.putExtra("intent_data_battle_detail_data", data)

        startActivityForResult(intent, INTENT_BATTLE_RECOUNT_CODE)
    }

    /**
     * Comment 화면 출력.
     **/
    private fun openComment(data: BattleChallengeVideoData) {
        val intent = Intent(this@MainActivity, CommentActivity::class.java)
        intent.putExtra("intent_data_battle_content_data", data)

        startActivityForResult(intent, INTENT_COMMENT_VIEW_CODE)
    }

    /**
     * Full Screen Image 화면 출력.
     **/
    private fun openFullScreenImage(imageUrl: String) {
        val intent = Intent(this@MainActivity, FullScreenImageActivity::class.java)
        intent.putExtra("intent_data_full_screen_image_data", imageUrl)

        startActivity(intent)
    }

    /**
     * WebView 화면 출력.
     **/
    private fun openWebView(title: String, url: String) {
        // Terms mode is off for every page opened through this helper.
        val intent = Intent(this@MainActivity, WebViewActivity::class.java)
        intent.putExtra("intent_data_web_view_title_data", title)
        intent.putExtra("intent_data_web_view_url_data", url)
        intent.putExtra("intent_data_is_terms_data", false)

        startActivity(intent)
    }

    /**
     * Ranking Detail 화면 출력.
     **/
    private fun openRankingDetail(data: BattleData) {
        val intent = Intent(this@MainActivity, RankingDetailActivity::class.java)
        intent.putExtra("intent_data_ranking_detail_data", data)

        startActivity(intent)
    }

    /**
     * Setting 화면 출력.
     **/
    private fun openSetting() {
        // Returns under INTENT_SETTING_REQUEST_CODE, where onActivityResult refreshes the flag and
        // nickname and handles logout or withdrawal.
        intent = Intent(this@MainActivity, SettingActivity::class.java)
        startActivityForResult(getIntent(), INTENT_SETTING_REQUEST_CODE)
    }

    /**
     * Training Detail 화면 출력.
     **/
    private fun openTrainingDetail(data: TrainingLevelData) {
        val intent = Intent(this@MainActivity, TrainingDetailActivity::class.java)
        intent.putExtra("intent_data_training_data", data)

        startActivityForResult(intent, INTENT_TRAINING_NEXT_LEVEL_CODE)
    }

    /**
     * Study Video View 화면 출력.
     **/
    private fun openStudyVideo(trainingLevelData: TrainingLevelData) {
        val intent = Intent(this@MainActivity, StudyVideoViewActivity::class.java)
        intent.putExtra("intent_data_training_data", trainingLevelData)

        startActivity(intent)
    }

    /**
     * Records the index, paints only that tab's icon and label in the accent color while dimming
     * the other three, and shows the map button only on tab 0. It hides the profile header only on
     * tab 3 and switches the pager without animation. An index outside 0 to 3 only updates
     * position and the map label.
     */
    private fun showTab(tabIndex: Int) {
        position = tabIndex

        when(tabIndex) {
            0 -> {
                trainingMapImageView.visibility = View.VISIBLE

                trainingImageView.setImageResource(R.drawable.icon_training_enable_1)
                trainingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_b50ff4))
                battleImageView.setImageResource(R.drawable.icon_battle_disable_1)
                battleTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                rankingImageView.setImageResource(R.drawable.icon_ranking_disable_1)
                rankingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                practiceRoomImageView.setImageResource(R.drawable.icon_practice_room_disable_1)
                practiceRoomTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))

                profileView.visibility = View.VISIBLE

                viewPager.setCurrentItem(tabIndex, false)
            }

            1 -> {
                trainingMapImageView.visibility = View.GONE

                trainingImageView.setImageResource(R.drawable.icon_training_disable_1)
                trainingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                battleImageView.setImageResource(R.drawable.icon_battle_enable_1)
                battleTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_b50ff4))
                rankingImageView.setImageResource(R.drawable.icon_ranking_disable_1)
                rankingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                practiceRoomImageView.setImageResource(R.drawable.icon_practice_room_disable_1)
                practiceRoomTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))

                profileView.visibility = View.VISIBLE

                viewPager.setCurrentItem(tabIndex, false)
            }

            2 -> {
                trainingMapImageView.visibility = View.GONE

                trainingImageView.setImageResource(R.drawable.icon_training_disable_1)
                trainingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                battleImageView.setImageResource(R.drawable.icon_battle_disable_1)
                battleTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                rankingImageView.setImageResource(R.drawable.icon_ranking_enable_1)
                rankingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_b50ff4))
                practiceRoomImageView.setImageResource(R.drawable.icon_practice_room_disable_1)
                practiceRoomTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))

                profileView.visibility = View.VISIBLE

                // The pager switches first so getCurrentItem points at the ranking page when it is
                // fetched and told to reload.
                viewPager.setCurrentItem(tabIndex, false)

                (viewPager.adapter?.instantiateItem(viewPager, viewPager.getCurrentItem()) as RankingFragment).getRankingMain(true);
            }

            3 -> {
                trainingMapImageView.visibility = View.GONE

                trainingImageView.setImageResource(R.drawable.icon_training_disable_1)
                trainingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                battleImageView.setImageResource(R.drawable.icon_battle_disable_1)
                battleTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                rankingImageView.setImageResource(R.drawable.icon_ranking_disable_1)
                rankingTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_999999))
                practiceRoomImageView.setImageResource(R.drawable.icon_practice_room_enable_1)
                practiceRoomTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_b50ff4))

                profileView.visibility = View.GONE

                // Same order as the ranking branch: the switch comes first, then the current page
                // is fetched as the practice room and its profile reloaded.
                viewPager.setCurrentItem(tabIndex, false)

                (viewPager.adapter?.instantiateItem(viewPager, viewPager.getCurrentItem()) as PracticeRoomFragment).getMainUserProfile(true)

                if (position == 3) {
                    (viewPager.adapter?.instantiateItem(viewPager, viewPager.getCurrentItem()) as PracticeRoomFragment).changeCountry()
                }
            }
        }
        // The map label follows the button's visibility, which the matching branch above has just
        // set.
        findViewById<View>(R.id.bounce_activity_main_training_map_word_text_view).visibility = trainingMapImageView.visibility
    }

    /**
     * Results are matched by request code. Every branch that touches a fragment casts the page at
     * the current pager index, so it relies on the user still being on the tab that opened the
     * child screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Settings return refreshes the flag from the saved country code and the nickname from the
        // login data, whatever the result code.
        if (requestCode == INTENT_SETTING_REQUEST_CODE) {
            flagImageView.setImageResource(CountryFlag.flag(this, SharedPreferencesUtil().getCountryCode(this@MainActivity)))
            profileNickNameTextView.text = MAPP.LOGIN_DATA.nickName

            if (position == 3) {
                (viewPager.adapter?.instantiateItem(viewPager, viewPager.getCurrentItem()) as PracticeRoomFragment).changeCountry()
            }

            if (resultCode == Activity.RESULT_OK) {
                // An OK result from settings must carry data: with null data both extras are null
                // and the !! below throws.
                val isLogout: Boolean? = data?.getBooleanExtra("intent_data_logout", false)
                val isWithdrawal: Boolean? = data?.getBooleanExtra("intent_data_withdrawal", false)

                // Logout is checked before withdrawal; either one starts its screen and finishes
                // this activity.
                if (isLogout!!) {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                } else if (isWithdrawal!!) {
                    startActivity(Intent(this, IntroActivity::class.java))
                    finish()
                }

                // The selected stage resets on every OK return from settings, including when
                // neither flag is set.
                mSelectStage = 0
            }
        }

        if (requestCode == INTENT_COMMENT_VIEW_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing count extra is read as 0.
                val changeCommentCount: Int = data!!.getIntExtra("intent_data_comment_count_data", 0)

                (viewPager.adapter?.instantiateItem(viewPager, viewPager.getCurrentItem()) as PracticeRoomFragment).resetCommentCount(changeCommentCount)
            }
        }

        if (requestCode == INTENT_TRAINING_NEXT_LEVEL_CODE) {

        }

        // Any return from battle detail reloads the battle list on the current page, whatever the
        // result code.
        if (requestCode == INTENT_BATTLE_RECOUNT_CODE) {
            (viewPager.adapter?.instantiateItem(viewPager, viewPager.getCurrentItem()) as BattleFragment).getBattleMainList(true, true)
        }
    }

    /**
     * Back first closes an open map drawer. Otherwise a first press only arms isFinish, and a
     * second press within 2000 ms asks for confirmation before finishing. Presses at 0 ms and 1500
     * ms show the popup; presses at 0 ms and 2500 ms just arm it again.
     */
    override fun onBackPressed() {
        when {
            drawerLayout.isDrawerOpen(trainingMapView) -> drawerLayout.closeDrawer(trainingMapView)

            isFinish -> {
                val popup = BounceCustomPopup(this,
                    BounceCustomPopup.TYPE_NORMAL, resources.getString(R.string.text_title_bounce_finish), resources.getString(R.string.text_message_bounce_finish), R.drawable.icon_talk_2)
                popup.setOnBounceCustomPopupListener(object : BounceCustomPopup.OnBounceCustomPopupListener {
                    override fun onSendEmailAuth() {}

                    override fun onConfirm() {
                        popup.dismiss()
                        finish()
                    }

                    override fun onCancel() {
                        popup.dismiss()
                    }
                })
                popup.show()
            }

            else -> {
                isFinish = true

                // Handler() binds to the calling thread's looper, here the main thread, so the
                // reset runs on the UI thread.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        isFinish = false
                    }
                }, 2000L)
            }
        }
    }

    override fun onBattleDetailScreen(data: BattleData) {
        openBattleDetail(data)
    }

    /**
     * Called by a fragment after the profile photo changes; an empty saved URL leaves the current
     * image in place.
     */
    override fun onChangeProfileImage() {
        if (!TextUtils.isEmpty(SharedPreferencesUtil().getUserPhotoUrl(this@MainActivity))) {
            profileImageView.setImageURI(Uri.parse(SharedPreferencesUtil().getUserPhotoUrl(this)))
        }
    }

    override fun onCommentScreen(data: BattleChallengeVideoData) {
        openComment(data)
    }

    /**
     * Fresco must be initialized before setContentView inflates the SimpleDraweeView. The adapter,
     * the queue and the battle flag must be ready before initView reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fresco.initialize(this)
        setContentView(R.layout.bounce_activity_main)

        trainingMapAdapter = TrainingMapAdapter(this)
        requestQueue = Volley.newRequestQueue(this)

        showBattleOnStart = intent.getBooleanExtra("intent_data_show_battle_data", false)

        initView()
    }

    /**
     * Stops the queue's dispatchers once the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue.stop()
    }

    override fun onFinish() {
        finish()
    }

    override fun onFullScreenImage(imageUrl: String) {
        openFullScreenImage(imageUrl)
    }

    override fun onMyBattleContentsDownload(battleChallengeVideoData: BattleChallengeVideoData) {
        downloadBattleVideo(battleChallengeVideoData)
    }

    override fun onRankingDetailScreen(data: BattleData) {
        openRankingDetail(data)
    }

    /**
     * Fills the level header from MAPP.USER_TRAINING_DATA. A title that getTextEmptyCheck reports
     * as empty falls back to the level string for userSlNumber when it is above 0, or blank text
     * otherwise, while a non-empty title is shown as is. The icon always comes from userSiNumber,
     * and a null userTitle throws at the !!.
     */
    override fun onSetUserData() {
        if (Util().getTextEmptyCheck(MAPP.USER_TRAINING_DATA.userTitle!!)) {
            if (MAPP.USER_TRAINING_DATA.userSlNumber > 0) {
                levelTextView.text = Util().getLevelToString(this, MAPP.USER_TRAINING_DATA.userSlNumber)
            } else {
                levelTextView.text = ""
            }
        } else {
            levelTextView.text = MAPP.USER_TRAINING_DATA.userTitle
        }

        levelIconImageView.setImageResource(Util().getLevelIcon(MAPP.USER_TRAINING_DATA.userSiNumber))
    }

    override fun onTrainingDetailScreen(data: TrainingLevelData) {
        openTrainingDetail(data)
    }

    override fun onVideoViewScreen(trainingLevelData: TrainingLevelData) {
        openStudyVideo(trainingLevelData)
    }

    companion object {
        /**
         * Stage picked in the training map, shared by every instance and kept across recreation
         * within the same process.
         */
        var mSelectStage: Int = 0
    }
}
