/*
 * Shows the signed-in user's practice dashboard: a profile header, training stats, score charts
 * and a paged grid of the user's battle challenge videos. initViews first fills the header from
 * stored preferences and the global login and training data. It then calls getMainUserProfile,
 * whose success callback merges the returned page of videos into battlerChallengeVideoList and
 * passes everything to bindProfileData. Pull-to-refresh restarts at page 1, and scrolling to the
 * bottom requests the next page; isRefreshing, isLoadingProfile and canLoadMore together let only
 * one profile request run at a time. Photo changes go from onActivityResult to
 * handleProfileImageUri to requestChangeProfileImage, and video actions reach the host through
 * OnPracticeRoomFragmentListener.
 */
package com.dalvato.bounce.Main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.BattlerChallengeVideoAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.BattleChallengeVideoData
import com.dalvato.bounce.Data.MainProfileData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingMainData
import com.dalvato.bounce.Dialog.BounceCustomPopup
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.eazegraph.lib.charts.BarChart
import org.eazegraph.lib.charts.PieChart
import org.eazegraph.lib.models.BarModel
import org.eazegraph.lib.models.PieModel

/**
 * The host activity must implement OnPracticeRoomFragmentListener. onCreate builds the request
 * queue and the adapter before onCreateView runs initViews, which depends on both.
 */
class PracticeRoomFragment : BounceFragment() {

    /**
     * URI of the last picked image. It is set only when the picker returns a non-null URI, and
     * requestChangeProfileImage reads it to get the uploaded file name.
     */
    private var imageUri: Uri? = null
    /**
     * Decoded, and possibly rotated, picked image. requestChangeProfileImage unwraps it with !!,
     * so it must be non-null before that call; handleProfileImageUri only makes the call after a
     * successful decode.
     */
    private var bitmap: Bitmap? = null

    /**
     * True while a pull-to-refresh or next-page load is pending, and the scroll listener ignores
     * the bottom of the list while it is set. bindProfileData and both onFail callbacks clear it.
     */
    private var isRefreshing = false
    /**
     * When true, a successful profile response replaces the video list instead of appending to it.
     * The scroll listener sets it to false before each next-page request.
     */
    private var isReloading = false
    /**
     * onPause clears this, which makes bottom-of-scroll paging return early. Every profile
     * response, success or failure, sets it back to true.
     */
    private var canLoadMore = true
    /**
     * Set while a getMainUserProfile request is in flight, so a second call returns without
     * sending anything. It is cleared in the success callback and in both failure callbacks.
     */
    private var isLoadingProfile = false
    /**
     * Page number sent with the next profile request. It is reset to 1 by first-page loads,
     * pull-to-refresh and onPause, and rises by one after each success. For example, after page 1
     * succeeds it becomes 2, so the next bottom scroll asks for page 2.
     */
    private var pageCount = 1
    /**
     * Adapter position of the most recently clicked video, recorded for every click type.
     * resetCommentCount uses it to choose which item's comment count to update.
     */
    private var clickPosition = 0

    // Volley Request Queue
    private lateinit var requestQueue: RequestQueue
    /**
     * Set in onAttach. It is the context for requests, toasts, resources and the content resolver.
     */
    private lateinit var activity: Activity
    /**
     * The host activity, cast to the callback interface in onAttach.
     */
    private lateinit var listener: OnPracticeRoomFragmentListener

    // Loading Popup
    private var loadingPopup: com.dalvato.bounce.Dialog.BounceLoadingPopup? = null

    // RecyclerView Adapter
    private lateinit var battlerChallengeVideoAdapter: BattlerChallengeVideoAdapter

    /**
     * Inflated root from onCreateView. Every findViewById in initViews and changeCountry searches
     * under it.
     */
    private lateinit var containerView: View

    // GUI Components
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Reaching the bottom of this scroll view triggers loading the next page of videos.
     */
    private lateinit var scrollView: NestedScrollView

    /**
     * Grid of battle challenge videos, fed by battlerChallengeVideoAdapter.
     */
    private lateinit var recyclerView: RecyclerView

    /**
     * Two slices, 100 minus the recent result followed by the recent result, so the second slice
     * shows the result as a share of 100.
     */
    private lateinit var recentResultChart: PieChart

    /**
     * Same two-slice layout as recentResultChart, built from highResult.
     */
    private lateinit var highResultChart: PieChart

    /**
     * Three bars: the recent result, a middle bar of value 100, and the high result.
     */
    private lateinit var barChartAccuracy: BarChart

    /**
     * Same three-bar layout, built from recentScore1 and highScore1.
     */
    private lateinit var barChartTiming: BarChart

    /**
     * Same three-bar layout, built from recentScore2 and highScore2.
     */
    private lateinit var barChartCopperWire: BarChart

    /**
     * Shown when the video list is empty, after the last item is deleted, or after any profile
     * request failure.
     */
    private lateinit var battleEmptyImageView: ImageView

    /**
     * Shows the stored photo URL at startup and the picked URI after a change. Tapping it opens
     * the current profile image URL full screen.
     */
    private lateinit var profileImageView: SimpleDraweeView

    private lateinit var flagImageView: CircleImageView

    /**
     * Tapping it opens the image picker; the result comes back through onActivityResult.
     */
    private lateinit var profileEditImageView: ImageView

    private lateinit var levelIconImageView: ImageView

    /**
     * Called only from getMainUserProfile's success callback, after the page has been merged into
     * battlerChallengeVideoList. It stops the refresh spinner, fills the stat texts and rebuilds
     * all five charts from the response.
     */
    @SuppressLint("SetTextI18n")
    private fun bindProfileData(mainProfileData: MainProfileData) {
        // Stopping the spinner and clearing isRefreshing here re-enables both pull-to-refresh and
        // bottom-of-scroll paging.
        swipeRefreshLayout.isRefreshing = false
        isRefreshing = false

        todayCountTextView.text = mainProfileData.statsTodayCount
        todayTimeTextView.text = mainProfileData.statsTodayTime
        totalCountTextView.text = mainProfileData.statsTotalCount
        totalTimeTextView.text = mainProfileData.statsTotalTime
        latestLevelTextView.text = "Lv " + mainProfileData.currentLevelSlNumber.toString()
        latestDateTextView.text = mainProfileData.currentRegDate
        // A nextLevelSlNumber of 0 is shown as "Lv 48"; any other value is shown as is. For
        // example, 12 gives "Lv 12".
        nextLevelTextView.text =
            "Lv " + (if (mainProfileData.nextLevelSlNumber == 0) {
                "48"
            } else {
                mainProfileData.nextLevelSlNumber.toString()
            })

        // Battle 정보
        battleEntryCountTextView.text = mainProfileData.battleCount.toString()
        battleBestScoreTextView.text = mainProfileData.battleResult.toString()

        // Clearing first keeps repeated binds, and the placeholder slices added in initViews, from
        // stacking extra slices.
        recentResultChart.clearChart()
        // With recentResult 72, the slices get values 28 and 72.
        recentResultChart.addPieSlice(
            PieModel(
                "",
                100f - mainProfileData.recentResult,
                Color.parseColor("#FFD1D2")
            )
        )
        recentResultChart.addPieSlice(
            PieModel(
                "",
                mainProfileData.recentResult.toFloat(),
                Color.parseColor("#FE6761")
            )
        )
        // Starting the animation redraws the chart with the new slices.
        recentResultChart.startAnimation()

        // Built the same way as the recent chart. With highResult 90, the slices are 10 and 90.
        highResultChart.clearChart()
        highResultChart.addPieSlice(
            PieModel(
                "",
                100f - mainProfileData.highResult,
                Color.parseColor("#C8EBF9")
            )
        )
        highResultChart.addPieSlice(
            PieModel(
                "",
                mainProfileData.highResult.toFloat(),
                Color.parseColor("#85DDFB")
            )
        )
        highResultChart.startAnimation()

        recentScoreTextView.text = mainProfileData.recentResult.toString()
        highScoreTextView.text = mainProfileData.highResult.toString()

        // Each bar chart is cleared before its three bars are added, for the same reason as the
        // pie charts.
        barChartAccuracy.clearChart()
        barChartAccuracy.addBar(
             BarModel(
                mainProfileData.recentResult.toFloat(),
                Color.parseColor("#fe6761")
            )
        )
        // The middle bar always has value 100, whatever scores arrive.
        barChartAccuracy.addBar(
            BarModel(
                100f,
                android.R.color.transparent
            )
        )
        barChartAccuracy.addBar(
             BarModel(
                mainProfileData.highResult.toFloat(),
                Color.parseColor("#85ddfb")
            )
        )
        barChartAccuracy.startAnimation()

        barChartTiming.clearChart()
        // The timing chart uses the first score pair, recentScore1 and highScore1.
        barChartTiming.addBar(
             BarModel(
                 mainProfileData.recentScore1.toFloat(),
                Color.parseColor("#fe6761")
            )
        )
        barChartTiming.addBar(
             BarModel(
                100f,
                android.R.color.transparent
            )
        )
        barChartTiming.addBar(
             BarModel(
                 mainProfileData.highScore1.toFloat(),
                Color.parseColor("#85ddfb")
            )
        )
        barChartTiming.startAnimation()

        barChartCopperWire.clearChart()
        // The copper wire chart uses the second score pair, recentScore2 and highScore2.
        barChartCopperWire.addBar(
             BarModel(
                 mainProfileData.recentScore2.toFloat(),
                Color.parseColor("#fe6761")
            )
        )
        barChartCopperWire.addBar(
             BarModel(
                100f,
                android.R.color.transparent
            )
        )
        barChartCopperWire.addBar(
             BarModel(
                 mainProfileData.highScore2.toFloat(),
                Color.parseColor("#85ddfb")
            )
        )
        barChartCopperWire.startAnimation()

        // Passes the accumulated field rather than the response's list, so earlier pages stay
        // visible after a next-page load.
        battlerChallengeVideoAdapter.setData(battlerChallengeVideoList)
    }

    /**
     * Previews the picked URI at once, decodes it through MediaStore, rotates it when needed and
     * then uploads it. A null URI only clears the preview, and nothing is sent.
     */
    private fun handleProfileImageUri(
        uri: Uri?,
    ) {
        BounceLog().d("dev, imageUri = " + uri)
        profileImageView.setImageURI(uri)

        if (uri != null) {
            imageUri = uri

            // The decoded bitmap is stored in the field because requestChangeProfileImage reads it
            // from there.
            bitmap = android.provider.MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)

            if (bitmap != null) {
                var needsRotation = false
                // The orientation is read from the file path that Util resolves for the content
                // URI, not from the bitmap.
                val orientation = Util().getOrientationOfImage(Util().getFilePath(activity, uri))

                // A reported orientation of 90, 180 or 270 rotates the bitmap by that many
                // degrees. Any other value uploads the bitmap as decoded.
                if (orientation == 90)
                    needsRotation = true
                else if (orientation == 180)
                    needsRotation = true
                else if (orientation == 270)
                    needsRotation = true

                if (needsRotation) {
                    // Rotates by the reported degrees. For example, an orientation of 90 uploads a
                    // bitmap turned by 90.
                    bitmap = Util().getRotatedBitmap(bitmap, orientation)
                }

                // The upload starts only once a bitmap exists.
                requestChangeProfileImage()
            }
        }
    }

    /**
     * buIdx identifies the entry on the server, and position is the adapter index captured when
     * the item was clicked. On success the item at that position is removed, and the empty image
     * appears when the list becomes empty.
     */
    private fun requestBattleEntryDelete(buIdx: Int, position: Int) {
        val requestListener =
            object : BounceManager.RequestListener<String> {
                override fun onSuccess(resultData: String) {
                    if(resultData == null)
                        return

                    // Removal happens only after the server confirms, so a failed delete leaves
                    // the grid unchanged.
                    battlerChallengeVideoAdapter.deleteItem(position)
                    if(battlerChallengeVideoAdapter.itemCount == 0)
                        battleEmptyImageView.setVisibility(View.VISIBLE)
                }

                // Message failures are only logged.
                override fun onFail(errorMsg: String?) {
                    BounceLog().d("dev, errorMsg = " + errorMsg)
                }

                // Only the two listed codes show a toast; any other code is ignored.
                override fun onFail(errorCode: Int?) {
                    if(errorCode == ErrorRequest.BATTLE_ENTRY_DELETE_ERROR_REQUEST_EMAIL_ERROR) {
                        // 이메일 확인 에러
                        showToast(activity, activity.resources.getString(R.string.text_error_checked_email))
                    } else if(errorCode == ErrorRequest.BATTLE_ENTRY_DELETE_ERROR_REQUEST_DELETE_ERROR) {
                        // 데이터 삭제 에러
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    }
                }
            }

        // Because of the safe call, no request is sent and no callback fires if getInstance
        // returns null.
        BounceManager().getInstance()?.getBattleEntryDelete(
            requestQueue,
            requestListener,
            MAPP.LOGIN_DATA.webToken,
            MAPP.LOGIN_DATA.email,
            buIdx,
        )
    }

    /**
     * Uploads the bitmap with a file name taken from imageUri, or an empty name when there is no
     * URI. On success it prefixes the returned path with a fixed server base, stores the result in
     * LOGIN_DATA and preferences, and tells the host.
     */
    private fun requestChangeProfileImage() {
        // Precedence: with no imageUri, or a null file name, the name sent is "".
        val imageUriString = if (imageUri != null) getFileNameFromUri(imageUri!!) ?: "" else ""

        val requestListener =
            object : BounceManager.RequestListener<String> {
                override fun onSuccess(resultData: String) {
                    // An empty result leaves the stored profile URL unchanged and does not notify
                    // the host.
                    if (TextUtils.isEmpty(resultData))
                        return

                    // The server returns a relative path, which becomes the full URL used by the
                    // full-screen viewer and by the stored preferences.
                    MAPP.LOGIN_DATA.profileImageUrl = "http://profile-api.example:8081/" + resultData

                    SharedPreferencesUtil().setUserPhotoUrl(activity, MAPP.LOGIN_DATA.profileImageUrl)
                    listener.onChangeProfileImage()
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("dev, errorMsg = " + errorMsg)
                }

                // The empty-file and file-error codes share one message. Codes that are not listed
                // show nothing.
                override fun onFail(errorCode: Int?) {
                    if(errorCode == ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_EMPTY_IMAGE_FILE) {
                        // 이미지가 선택되지 않음
                        showToast(activity, activity.resources.getString(R.string.text_error_empty_image_file))
                    } else if(errorCode == ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_IMAGE_FILE_ERROR) {
                        // 이미지 파일 에러
                        showToast(activity, activity.resources.getString(R.string.text_error_empty_image_file))
                    } else if(errorCode == ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_NO_EMAIL) {
                        // 이메일 확인
                        showToast(activity, activity.resources.getString(R.string.text_error_change_nation_and_language_empty_email))
                    } else if(errorCode == ErrorRequest.CHANGE_PROFILE_IMAGE_ERROR_REQUEST_UPDATE_DB_ERROR) {
                        // DB 변경 에러
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    }
                }
            }

        BounceManager().getInstance()?.getChangeProfileImage(
            requestQueue,
            requestListener,
            MAPP.LOGIN_DATA.webToken,
            MAPP.LOGIN_DATA.email,
            imageUriString,
            bitmap!!
        )
    }

    /**
     * For a content URI, uses DISPLAY_NAME from the first row of the query. Otherwise, or when no
     * row is found, it takes the text after the last slash of the path. For example, a path of
     * /a/b/photo.jpg gives "photo.jpg". The fallback needs uri.path to be non-null.
     */
    private fun getFileNameFromUri(uri: Uri): String {
        var fileName: String? = null
        val scheme = uri.scheme
        if (scheme != null && scheme == "content") {
            // use closes the cursor when the block ends, even if it throws.
            activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        if (fileName == null) {
            var path = uri.path
            val lastSlash = path!!.lastIndexOf('/')
            // A path with no slash is returned whole.
            if (lastSlash != -1) {
                path = path.substring(lastSlash + 1)
            }
            fileName = path
        }
        return fileName!!
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        swipeRefreshLayout = containerView.findViewById(R.id.bounce_fragment_practice_room_swipe_view)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Offline refreshes never reach a callback, so the spinner is stopped right here
                // instead.
                if (NetworkUtil.isNetworkConnected(activity)) {
                    // A pull-to-refresh starts again from page 1. bindProfileData stops the
                    // spinner on success, and onFail stops it on failure; both clear isRefreshing.
                    isRefreshing = true
                    pageCount = 1
                    getMainUserProfile(true)
                } else {
                    // The isAdded check avoids showing a toast after the fragment is detached.
                    if (isAdded())
                        showToast(activity, activity.resources.getString(R.string.text_error_network_disconnect))
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        })

        scrollView = containerView.findViewById(R.id.bounce_fragment_practice_room_scroll_view)
        scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            // The bottom is reached when scrollY is at least the child height minus the viewport
            // height. For example, a 3000px child in an 1800px view reaches it at scrollY 1200.
            // Only downward scrolls count, and only while no load is pending.
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) { // Grab the last child placed in the ScrollView, we need it to determinate the bottom position.
                if (v.getChildAt(v.childCount - 1) != null) {
                    val childAt = v.getChildAt(v.childCount - 1)
                    if (scrollY >= childAt.measuredHeight - v.measuredHeight &&  // if diff is zero, then the bottom has been reached
                        scrollY > oldScrollY &&
                        !isRefreshing
                    ) {
                        if (NetworkUtil.isNetworkConnected(activity)) {
                            BounceLog().d("dev, mPageCount = " + pageCount)

                            // Stops once the next page would be past the last one. For example,
                            // with totalPage 3, pageCount becomes 4 after three successes and no
                            // more requests are sent.
                            if (mainProfileData.totalPage < pageCount) {
                                return
                            }

                            if (!canLoadMore)
                                return

                            // isRefreshing blocks more bottom-of-scroll loads until
                            // bindProfileData or a failure clears it.
                            isRefreshing = true
                            // A next-page load must append, so replace mode is turned off first.
                            isReloading = false
                            getMainUserProfile(false)
                        } else {
                            showToast(activity, activity.resources.getString(R.string.text_error_network_disconnect))
                        }
                    }
                }
            }
        })

        profileImageView = containerView.findViewById(R.id.bounce_fragment_practice_room_profile_image_view)
        profileImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener.onFullScreenImage(MAPP.LOGIN_DATA.profileImageUrl)
            }
        })

        val sharedPreferencesUtil = SharedPreferencesUtil()
        // Shows the locally stored photo URL before any server response arrives.
        if (!TextUtils.isEmpty(sharedPreferencesUtil.getUserPhotoUrl(activity))) {
            profileImageView.setImageURI(Uri.parse(sharedPreferencesUtil.getUserPhotoUrl(activity)!!))
        }

        profileEditImageView = containerView.findViewById(R.id.bounce_fragment_practice_room_profile_edit_image_view)
        profileEditImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the gallery. The chosen image arrives in onActivityResult under the same
                // request code.
                val photo = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(photo, getINTENT_SELECT_IMAGE_REQUEST_CODE())
            }
        })

        userNickNameTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_nick_name_text_view)
        userNickNameTextView.setText(sharedPreferencesUtil.getUserNickName(activity))

        userEmailTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_email_text_view)
        userEmailTextView.setText(sharedPreferencesUtil.getUserEmail(activity))

        countryTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_country_text_view)
        // The stored country code is required here (!!). It drives both the country name and the
        // flag.
        val countryCode = SharedPreferencesUtil().getCountryCode(activity)!!
        countryTextView.setText(getCountryName(countryCode))

        flagImageView = containerView.findViewById(R.id.bounce_fragment_practice_room_flag_image_view)
        flagImageView.setImageResource(CountryFlag.flag(activity, countryCode))

        levelIconImageView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_level_icon_image_view)
        // The icon is chosen by userSiNumber, while the level number text below uses userSlNumber.
        levelIconImageView.setImageResource(Util().getLevelIcon(MAPP.USER_TRAINING_DATA.userSiNumber))

        levelNumberTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_level_number_text_view)
        levelNumberTextView.setText("LV. " + MAPP.USER_TRAINING_DATA.userSlNumber.toString())

        levelTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_level_text_view)
        // When Util().getTextEmptyCheck is true for userTitle, the label comes from the level
        // number, or is blank when that number is 0 or less. Otherwise userTitle is shown.
        if (Util().getTextEmptyCheck(MAPP.USER_TRAINING_DATA.userTitle!!)) {
            if (MAPP.USER_TRAINING_DATA.userSlNumber > 0) {
                levelTextView.text = Util().getLevelToString(activity, MAPP.USER_TRAINING_DATA.userSlNumber)
            } else {
                levelTextView.text = ""
            }
        } else {
            levelTextView.text = MAPP.USER_TRAINING_DATA.userTitle
        }

        userDateTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_date_text_view)
        // Builds month, day and short weekday in the default locale, each followed by its
        // localized suffix string and separated by spaces.
        val currentDate = Calendar.getInstance().time
        val month = SimpleDateFormat("MM", Locale.getDefault()).format(currentDate)
        val day = SimpleDateFormat("dd", Locale.getDefault()).format(currentDate)
        val weekday = SimpleDateFormat("EE", Locale.getDefault()).format(currentDate)
        userDateTextView.setText(
            month + activity.resources.getString(R.string.text_month) + " " + day + activity.resources.getString(R.string.text_day) + " " + weekday + activity.resources.getString(
                R.string.text_weekday
            )
        )

        todayCountTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_stats_today_count_text_view)
        todayTimeTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_stats_today_time_text_view)
        totalCountTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_stats_total_count_text_view)
        totalTimeTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_stats_total_time_text_view)
        latestLevelTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_latest_level_text_view)
        latestDateTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_latest_date_text_view)
        nextLevelTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_next_level_text_view)

        shortCutTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_shortcut_text_view)
        // Reads mainProfileData when tapped, so before the first response it uses the default
        // MainProfileData.
        shortCutTextView.setOnClickListener { getTrainingListData(Util().getTrainingStage(mainProfileData.nextLevelSlNumber)) }

        // Point
        pointTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_point_text_view)
        // The point total is formatted with Util().unitConvert before display.
        pointTextView.setText(Util().unitConvert(MAPP.LOGIN_DATA.point.toString()))

        recentResultChart = containerView.findViewById(R.id.tab1_circle_chart_1)
        highResultChart = containerView.findViewById(R.id.tab1_circle_chart_2)

        // Placeholder slices of 100 and 0 let the charts draw before data arrives; bindProfileData
        // clears them.
        recentResultChart.addPieSlice(
            PieModel(
                "",
                100f,
                Color.parseColor("#FFD1D2")
            )
        )
        recentResultChart.addPieSlice(
            PieModel(
                "",
                0f,
                Color.parseColor("#FE6761")
            )
        )
        recentResultChart.startAnimation()

        highResultChart.addPieSlice(
            PieModel(
                "",
                100f,
                Color.parseColor("#C8EBF9")
            )
        )
        highResultChart.addPieSlice(
            PieModel(
                "",
                0f,
                Color.parseColor("#85DDFB")
            ),
        )
        highResultChart.startAnimation()

        barChartAccuracy = containerView.findViewById(R.id.bounce_fragment_practice_room_bar_chart_accuracy)
        barChartTiming = containerView.findViewById(R.id.bounce_fragment_practice_room_bar_chart_timing)
        barChartCopperWire = containerView.findViewById(R.id.bounce_fragment_practice_room_bar_chart_copper_wire)

        // Battle
        battleEntryCountTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_battle_entry_count_text_view)
        battleBestScoreTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_battle_best_score_text_view)

        recentScoreTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_recent_score_text_view)
        highScoreTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_high_score_text_view)

        recyclerView = containerView.findViewById(R.id.bounce_fragment_practice_room_recycler_view)
        recyclerView.setHasFixedSize(true)

        // Tablets get three columns, and other devices get two.
        val spanCount = if (isTablet(activity)) {
            3
        } else {
            2
        }

        val layoutManager =
            GridLayoutManager(activity, spanCount)
        recyclerView.layoutManager = layoutManager
        // Click types: 1 asks for confirmation before deleting, 2 opens comments, 4 downloads, 6
        // plays the video, and 3 and 5 show a short toast. A null item is ignored.
        battlerChallengeVideoAdapter.setOnBattlerChallengeVideoItemClickListener(
            object :
                BattlerChallengeVideoAdapter.OnBattlerChallengeVideoItemClickListener {
                override fun onClick(
                    battleChallengeVideoData: BattleChallengeVideoData?,
                    clickType: Int,
                    position: Int
                ) {
                    if (battleChallengeVideoData == null)
                        return

                    // The position is recorded for every click type, which is how
                    // resetCommentCount later knows which item to update.
                    clickPosition = position

                    when (clickType) {
                        1 -> {
                            // Item Delete
                            val title = activity.resources.getString(R.string.text_title_delete_challenge_video);
                            val message = battleChallengeVideoData.blTitle + activity.resources.getString(R.string.text_message_delete_challenge_video);

                            // Confirm sends the delete request and then dismisses the popup.
                            // Cancel only dismisses it.
                            val bounceCustomPopup = BounceCustomPopup(activity, BounceCustomPopup.TYPE_NORMAL, title, message, R.drawable.icon_del_2)
                            bounceCustomPopup.setOnBounceCustomPopupListener(
                                object : BounceCustomPopup.OnBounceCustomPopupListener {
                                    override fun onCancel() {
                                        bounceCustomPopup.dismiss()
                                    }

                                    override fun onConfirm() {
                                        requestBattleEntryDelete(battleChallengeVideoData.buIdx, position)
                                        bounceCustomPopup.dismiss()
                                    }

                                    override fun onSendEmailAuth() {

                                    }
                                })
                            bounceCustomPopup.show()
                        }

                        2 -> listener.onCommentScreen(battleChallengeVideoData)
                        3 -> Toast.makeText(activity, "// TODO: Implement LIKE API", Toast.LENGTH_SHORT).show()
                        4 -> listener.onMyBattleContentsDownload(battleChallengeVideoData)
                        5 -> Toast.makeText(activity, "// TODO: Implement Contents Share API", Toast.LENGTH_SHORT).show()
                        6 -> {
                            // Play Battle Video
                            val data = TrainingLevelData()
                            data.videoGuide = battleChallengeVideoData.buVideoUrl!!
                            data.title = battleChallengeVideoData.blTitle!!
                            listener.onVideoViewScreen(data)
                        }
                    }
                }
            })
        // Keeps up to 25 recycled views of view type 0 in the pool.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 25)
        recyclerView.adapter = battlerChallengeVideoAdapter

        battleEmptyImageView =
            containerView.findViewById(R.id.bounce_fragment_practice_room_empty_battle_entry_image_view)

        // Posting the call delays the scroll to the top until after the first layout pass, when
        // the content has been measured.
        scrollView.post(object : Runnable {
            override fun run() {
                scrollView.fullScroll(View.FOCUS_UP)
            }
        })

        // 유저 정보 가져오기
        getMainUserProfile(true)
    }

    // Value
    private lateinit var todayCountTextView: TextView

    /**
     * Today, total, latest and next-level texts are all filled by bindProfileData.
     */
    private lateinit var todayTimeTextView: TextView

    private lateinit var totalCountTextView: TextView

    private lateinit var totalTimeTextView: TextView

    private lateinit var latestLevelTextView: TextView

    private lateinit var latestDateTextView: TextView

    private lateinit var nextLevelTextView: TextView

    /**
     * Tapping it loads the training list for the next level's stage.
     */
    private lateinit var shortCutTextView: TextView

    private lateinit var userNickNameTextView: TextView

    private lateinit var userEmailTextView: TextView

    private lateinit var countryTextView: TextView

    private lateinit var levelNumberTextView: TextView

    private lateinit var levelTextView: TextView

    private lateinit var userDateTextView: TextView

    private lateinit var pointTextView: TextView

    /**
     * Battle entry count and best score come from the profile response.
     */
    private lateinit var battleEntryCountTextView: TextView

    // Battle Best Score
    private lateinit var battleBestScoreTextView: TextView

    private lateinit var highScoreTextView: TextView

    private lateinit var recentScoreTextView: TextView

    /**
     * Public refresh of the country name and flag, read again from stored preferences, and of the
     * nickname from LOGIN_DATA.
     */
    fun changeCountry() {
        if (flagImageView == null) {
            flagImageView = containerView.findViewById(R.id.bounce_fragment_practice_room_flag_image_view)
            countryTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_country_text_view)
            userNickNameTextView = containerView.findViewById(R.id.bounce_fragment_practice_room_user_nick_name_text_view)
        }

        countryTextView.setText(getCountryName(SharedPreferencesUtil().getCountryCode(activity)!!))
        flagImageView.setImageResource(CountryFlag.flag(activity, SharedPreferencesUtil().getCountryCode(activity)!!))
        userNickNameTextView.text = MAPP.LOGIN_DATA.nickName
    }

    /**
     * All pages loaded so far. A first page or reload replaces it with the response's list, and
     * later pages append to it.
     */
    private var battlerChallengeVideoList = ArrayList<BattleChallengeVideoData>()

    /**
     * The latest profile response, default-constructed until the first success. The scroll
     * listener reads totalPage from it, and the shortcut and training lookup read
     * nextLevelSlNumber.
     */
    private var mainProfileData = MainProfileData()
    /**
     * Loads one page of the profile. isFirstPage resets pageCount to 1 even when the call then
     * returns because another request is in flight.
     */
    fun getMainUserProfile(isFirstPage: Boolean) {
        if (isFirstPage) {
            pageCount = 1
        }
        if (isLoadingProfile) {
            // A refresh that arrives while a load is running gets no callback of its own, so its
            // spinner is stopped here.
            swipeRefreshLayout.isRefreshing = false
            return
        }
        isLoadingProfile = true
        val requestListener =
            object : BounceManager.RequestListener<MainProfileData> {
                override fun onSuccess(resultData: MainProfileData) {
                    if(resultData == null)
                        return

                    mainProfileData = resultData

                    BounceLog().e("dev, mMainProfileData.getTotalPage() = " + mainProfileData.totalPage)

                    // Merge rules. A first page or reload replaces the list, and an empty list
                    // takes the page as is; anything else is appended. For example, 10 items plus
                    // a page 2 of 10 gives 20.
                    if (isFirstPage || isReloading) {
                        battlerChallengeVideoList.clear()
                        // After clear, the field points at the response's own list object.
                        battlerChallengeVideoList = resultData.battleChallengeVideoListData!!
                    } else if (battlerChallengeVideoList.size == 0){
                        battlerChallengeVideoList = resultData.battleChallengeVideoListData!!
                    } else {
                        if (battlerChallengeVideoList.size > 0) {
                            battlerChallengeVideoList.addAll(resultData.battleChallengeVideoListData!!)
                        }
                    }

                    // Visibility is decided from the merged list, not from the single page.
                    if(battlerChallengeVideoList.size == 0)
                        battleEmptyImageView.visibility = View.VISIBLE
                    else
                        battleEmptyImageView.visibility = View.GONE

                    bindProfileData(resultData)

                    // pageCount advances only on success, so after a failure the next scroll asks
                    // for the same page again.
                    pageCount += 1
                    canLoadMore = true
                    isLoadingProfile = false
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("dev, errorMsg = " + errorMsg)

                    // Both failure paths show the empty image and clear all three flags, so
                    // refresh and paging can try again.
                    battleEmptyImageView.visibility = View.VISIBLE
                    swipeRefreshLayout.isRefreshing = false
                    isRefreshing = false
                    canLoadMore = true
                    isLoadingProfile = false
                }

                override fun onFail(errorCode: Int?) {
                    battleEmptyImageView.visibility = View.VISIBLE
                    swipeRefreshLayout.isRefreshing = false
                    isRefreshing = false

                    canLoadMore = true
                    isLoadingProfile = false

                    // Unlisted error codes clear the state without showing a toast.
                    if(errorCode == ErrorRequest.USER_MAIN_PROFILE_ERROR_REQUEST_EMAIL_ERROR) {
                        // 이메일 확인 에러
                        showToast(activity, activity.resources.getString(R.string.text_error_checked_email))
                    } else if(errorCode == ErrorRequest.USER_MAIN_PROFILE_ERROR_GET_USER_LEVEL) {
                        // 레벨 정보 가져오기 에러
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    } else if(errorCode == ErrorRequest.USER_MAIN_PROFILE_ERROR_EMPTY_USER_LEVEL) {
                        // 레벨 정보 비었음
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    } else if(errorCode == ErrorRequest.USER_MAIN_PROFILE_ERROR_DB_CONNECT_ERROR) {
                        // 네트워크 또는 DB 에러
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    } else if(errorCode == ErrorRequest.USER_MAIN_PROFILE_ERROR_STAGE_NEXT_LEVEL_ERROR) {
                        // 다음 레벨 아이디 가져오기 에러
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    }
                }
            }
        // The current pageCount is read when the request is built, after any first-page reset.
        BounceManager().getInstance()
            ?.getMainUserProfile(requestQueue, requestListener, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email, pageCount)
    }

    /**
     * Fetches the training list for a stage and picks the level whose number equals
     * mainProfileData.nextLevelSlNumber. It sets that level's stageTitle and opens the detail
     * screen. If no level matches, a new TrainingLevelData carrying only the stage title is passed
     * on.
     */
    fun getTrainingListData(stage: Int) {
        val requestListener =
            object : BounceManager.RequestListener<TrainingMainData> {
                override fun onSuccess(resultData: TrainingMainData) {
                    // With no next level (0), the screen is not opened.
                    if (mainProfileData.nextLevelSlNumber == 0)
                        return

                    var trainingLevelData = TrainingLevelData()
                    val listCount = resultData.levelListData.size
                    for (i in 0 until listCount) {
                        if (mainProfileData.nextLevelSlNumber == resultData.levelListData[i].number) {
                            trainingLevelData = resultData.levelListData[i]
                            break
                        }
                    }

                    // For example, userSiNumber 3 and siTitle "Basics" give "3. Basics".
                    trainingLevelData.stageTitle =
                        resultData.userSiNumber.toString() + ". " + resultData.siTitle

                    listener.onTrainingDetailScreen(trainingLevelData)
                }

                override fun onFail(errorMsg: String?) {
                    BounceLog().d("dev, errorMsg = " + errorMsg)
                }

                override fun onFail(errorCode: Int?) {
                    if(errorCode == ErrorRequest.TRAINING_LIST_DATA_ERROR_REQUEST_USER_ERROR) {
                        // 서버 에러
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    } else if(errorCode == ErrorRequest.TRAINING_LIST_DATA_ERROR_REQUEST_NO_EMAIL) {
                        // 이메일 확인 에러
                        showToast(activity, activity.resources.getString(R.string.text_server_error))
                    }
                }
            }
        BounceManager().getInstance()
            ?.getTrainingListData(requestQueue,  requestListener, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(activity), stage)
    }

    /**
     * Only a successful result from the image picker request code is handled; a cancelled pick
     * does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == getINTENT_SELECT_IMAGE_REQUEST_CODE()) {
            handleProfileImageUri(data?.getData())
        }
    }

    /**
     * Stores the activity. Below API 23 it also runs onAttachToContext, which throws if the host
     * lacks the listener interface.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    protected fun onAttachToContext(context: Context) {
        if (context is OnPracticeRoomFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnPracticeRoomFragmentListener")
        }
    }

    /**
     * Sets activity and listener only when the context implements the interface. Any other host
     * leaves both lateinit fields unset.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnPracticeRoomFragmentListener) {
            activity = context as Activity
            if (context is OnPracticeRoomFragmentListener) {
                listener = context
            } else {
                throw RuntimeException("$context must implement OnPracticeRoomFragmentListener")
            }
        }
    }

    /**
     * Creates the queue, adapter and loading popup from activity, which onAttach has already set.
     * initViews needs the adapter to exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Volley Request Queue 생성
        requestQueue = Volley.newRequestQueue(activity)

        // RecyclerView Adapter 생성
        battlerChallengeVideoAdapter = BattlerChallengeVideoAdapter(activity, true)

        // Loading Popup 생성
        loadingPopup = com.dalvato.bounce.Dialog.BounceLoadingPopup(activity, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        containerView = inflater.inflate(R.layout.bounce_fragment_practice_room, container, false)

        initViews()

        return containerView
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue ends request processing once the fragment is destroyed.
        requestQueue.stop()
    }

    /**
     * Pausing disables bottom-of-scroll paging and rewinds to page 1; the next profile response
     * re-enables paging.
     */
    override fun onPause() {
        super.onPause()
        canLoadMore = false
        pageCount = 1
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()

        // scrollView is always set by this point, because initViews runs in onCreateView, before
        // onStart.
        scrollView.fullScroll(View.FOCUS_UP)
    }

    /**
     * Navigation and profile callbacks that the host activity must provide. The fragment calls
     * them from view clicks and request callbacks.
     */
    interface OnPracticeRoomFragmentListener {
        /**
         * 프컬로 돌아가기
         */
        fun onFinish()

        /**
         * 트레이닝 레벨 상세 화면
         * @param trainingLevelData 트레이닝 레벨 데이터 (Shortcut 버튼 클릭시 사용)
         */
        fun onTrainingDetailScreen(trainingLevelData: TrainingLevelData)

        /**
         * 동영상 재생 화면
         *
         * @param trainingLevelData 트레이닝 레벨 데이터
         */
        fun onVideoViewScreen(trainingLevelData: TrainingLevelData)

        /**
         * Battle Contents 파일 다운로드
         *
         * @param battleChallengeVideoData 배틀 챌린지 영상 데이터
         */
        fun onMyBattleContentsDownload(battleChallengeVideoData: BattleChallengeVideoData)

        /**
         * 프로필 사진 변경
         */
        fun onChangeProfileImage()

        /**
         * 댓글 화면
         *
         * @param data
         */
        fun onCommentScreen(data: BattleChallengeVideoData)

        /**
         * 프로필 사진 풀 스크린
         *
         * @param imageUrl
         */
        fun onFullScreenImage(imageUrl: String)
    }

    /**
     * Updates the comment count of the item at clickPosition, which is the last clicked video.
     */
    fun resetCommentCount(commentCount: Int) {
        BounceLog().e("dev, mClickPosition = " + clickPosition + " ")
        battlerChallengeVideoAdapter.setBattleCommentCountUpdate(clickPosition, commentCount)
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle; no arguments are read.
         */
        fun newInstance(): PracticeRoomFragment {
            val args = Bundle()
            val fragment = PracticeRoomFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
