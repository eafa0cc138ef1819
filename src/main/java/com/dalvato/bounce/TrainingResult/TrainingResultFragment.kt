/*
 * Shows the score screen after a training session or a battle, built from the arguments that
 * newInstance stores: a level, either a training result or a battle result, and a type number.
 * onAttach sets the host activity as the listener, and onCreate makes the request queue and the
 * recommendation adapter. onCreateView inflates the layout and runs initViews, which wires the
 * buttons; updateVisibility and bindResultViews then choose the training or battle widgets and
 * fill them. In training mode the fragment also refreshes the shared training list from the server
 * to find the next level. Button presses go back to the host through
 * OnTrainingResultFragmentListener, and some of them also report a click to the server.
 */
package com.dalvato.bounce.TrainingResult

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Adapter.TrainingAdapter
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingMainData
import com.dalvato.bounce.Data.TrainingResultData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util

import org.eazegraph.lib.charts.BarChart
import org.eazegraph.lib.models.BarModel

/**
 * 트레이닝, 배틀 결과 화면
 */
class TrainingResultFragment : BounceFragment() {

    /**
     * The inflated root of this fragment's layout, not the parent passed to onCreateView; every
     * view lookup in initViews searches it.
     */
    private lateinit var container: View
    /**
     * Host callbacks, set in onAttach; a click handler that ran before attachment would fail on
     * the uninitialized lateinit.
     */
    private lateinit var listener: OnTrainingResultFragmentListener
    /**
     * Host activity, used as the Context for the request queue, adapter, layout manager,
     * animations, strings and toasts; onCreate reads it, so an onAttach overload must set it
     * first.
     */
    private lateinit var activity: Activity

    private lateinit var titleTextView: TextView // 서브 타이틀

    // Accuracy, Timing, Return coper wire
    private lateinit var accuracyBarChart: BarChart
    private lateinit var timingBarChart: BarChart
    private lateinit var copperWireBarChart: BarChart

    private lateinit var scoreTextView: TextView
    private lateinit var successIconImageView: ImageView

    private lateinit var starSaveView: LinearLayout
    private lateinit var levelTextView: TextView

    private lateinit var starSaveTextView: TextView

    // 트레이닝 모드일경우.
    private lateinit var repeatAndNextTrainingView: LinearLayout // 다시하기 다음레벨
    private lateinit var repeatTextView: TextView // 다시하기 버튼
    private lateinit var nextTrainingTextView: TextView // 다음레벨 버튼
    private lateinit var goTrainingRoomTextView: TextView // 트레이닝 메인 버튼

    // 배틀모드일 경우.
    private lateinit var reEntryAndBattleMainView: LinearLayout // 재참여 배틀메인
    private lateinit var battleCountView: LinearLayout
    private lateinit var battleMyCountTextView: TextView
    private lateinit var currentCountTextView: TextView

    private lateinit var levelUpView: RelativeLayout
    private lateinit var levelUpMessageTextView: TextView
    private lateinit var levelUpConfirmTextView: TextView

    // 추천트레이닝.
    private lateinit var recommendView: LinearLayout // 추천트레이닝
    private lateinit var recommendTrainingRecyclerView: RecyclerView
    private lateinit var trainingAdapter: TrainingAdapter

    // 베틀 결과
    private lateinit var battleReEntryView: LinearLayout // 재참여
    private lateinit var goBattleMainView: LinearLayout // 배틀 메인
    private lateinit var bestScoreTextView: TextView
    private lateinit var avgScoreTextView: TextView
    private lateinit var worstScoreTextView: TextView
    private lateinit var totalEntryCountTextView: TextView
    private lateinit var totalBattleCountTextView: TextView

    /**
     * Target of the next-level button. It starts as an empty TrainingLevelData and is replaced
     * only when getTrainingListData succeeds and finds a level numbered one above the current one,
     * so a press before that answer arrives sends the empty instance.
     */
    private var nextLevelData = TrainingLevelData()


    /**
     * Created in onCreate and shared by both server calls in this fragment.
     */
    private lateinit var requestQueue: RequestQueue

    /**
     * Read fresh from the arguments on each access; it is non-null only when the battle overload
     * of newInstance built this fragment, and the battle branch of bindResultViews dereferences it
     * with !!.
     */
    private val battleResultData: BattleResultData?
        get() = arguments?.getSerializable(ARGS_BATTLE_RESULT_DATA) as BattleResultData?

    /**
     * 운동하기 클릭을 서버에 전달한다.
     */
    private fun requestContentsVideoClick() {
        // Reports an exercise click for the current level to the server, sending the login token
        // and email, the stage number from the shared training data, and the level's number and
        // repeat count. Nothing happens on success, a string error is only logged, and a numeric
        // error is ignored; with no manager instance no request is made.
        val bounceManager = BounceManager().getInstance()
        if (null != bounceManager) {
            val requestListener = object : BounceManager.RequestListener<String> {
                override fun onSuccess(data: String) {
                }

                override fun onFail(errorData: String?) {
                    BounceLog().d("jdoe, errorMsg = " + errorData)
                }

                override fun onFail(errorData: Int?) {
                }
            }
            bounceManager.getContentsVideoClickAPI(
                    requestQueue, requestListener, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email,
                    MAPP.USER_TRAINING_DATA.siNumber,
                    trainingLevelDetailData!!.number, trainingLevelDetailData!!.repeatCount, BounceManager.CONTENTS_CLICK_TYPE_DO_EXERCISE)
        }
    }

    /**
     * The level this result belongs to, present under both newInstance overloads; the click
     * handlers and the next-level search use it with !!.
     */
    private val trainingLevelDetailData: TrainingLevelData?
        get() = arguments?.getSerializable(ARGS_TRAINING_DATA) as TrainingLevelData?

    private val trainingResultData: TrainingResultData?
        get() = arguments?.getSerializable(ARGS_TRAINING_RESULT_DATA) as TrainingResultData?


    private val resultType: Int?
        get() = arguments?.getInt(ARGS_TYPE_DATA)

    /**
     * Looks up every view, attaches click handlers, sets up the recommendation grid, then fills
     * the screen. onCreate must have run first, because this uses the adapter and the request
     * queue. It runs on every onCreateView, so a recreated view is wired again from scratch.
     */
    @SuppressLint("SetTextI18n")
    private fun initViews() {
        titleTextView = container.findViewById(R.id.bounce_fragment_training_result_score_title_text_view)
        titleTextView.text = trainingLevelDetailData?.title

        scoreTextView = container.findViewById(R.id.bounce_fragment_training_result_score_text_view)
        levelTextView = container.findViewById(R.id.bounce_fragment_training_result_score_level_text_view)

        starSaveView = container.findViewById(R.id.bounce_fragment_training_result_star_save_view)
        starSaveTextView = container.findViewById(R.id.bounce_fragment_training_result_star_save_text_view)

        successIconImageView = container.findViewById(R.id.bounce_fragment_training_result_success_icon_image_view)

        accuracyBarChart = container.findViewById(R.id.bounce_fragment_training_result_bar_chart_accuracy)
        timingBarChart = container.findViewById(R.id.bounce_fragment_training_result_bar_chart_timing)
        copperWireBarChart = container.findViewById(R.id.bounce_fragment_training_result_bar_chart_copper_wire)

        repeatAndNextTrainingView = container.findViewById(R.id.bounce_fragment_training_result_repeat_and_next_training_view)

        repeatTextView = container.findViewById(R.id.bounce_fragment_training_result_repeat_text_view)
        // Repeating a level first reports the click, then asks the host to restart the same level.
        repeatTextView.setOnClickListener {
            requestContentsVideoClick()
            listener.onRepeatTraining(trainingLevelDetailData!!)
        }

        nextTrainingTextView = container.findViewById(R.id.bounce_fragment_training_result_next_training_text_view)
        nextTrainingTextView.setOnClickListener {
            listener.onNextTraining(nextLevelData)
        }

        goTrainingRoomTextView = container.findViewById(R.id.bounce_fragment_training_result_go_training_room_text_view)
        goTrainingRoomTextView.setOnClickListener {
            listener.onGoTrainingRoom()
        }

        battleCountView = container.findViewById(R.id.bounce_fragment_training_result_battle_count_view)
        battleMyCountTextView = container.findViewById(R.id.bounce_fragment_training_result_battle_my_count_text_view)
        currentCountTextView = container.findViewById(R.id.bounce_fragment_training_result_battle_current_count_text_view)

        recommendTrainingRecyclerView = container.findViewById(R.id.bounce_fragment_training_result_recommend_training_recycler_view)
        recommendTrainingRecyclerView.setHasFixedSize(true)

        // Three recommendation columns on a tablet, two otherwise.
        val spanCount = if (isTablet(activity)) 3 else 2

        val gridLayoutManager = GridLayoutManager(activity, spanCount)
        recommendTrainingRecyclerView.layoutManager = gridLayoutManager

        // Picking a recommended level reports the click for the current result's level, not the
        // picked one. It also copies the current repeat count onto the picked item before opening
        // its guide screen; a null item is ignored.
        trainingAdapter.setOnTrainingItemClickListener(object : TrainingAdapter.OnTrainingItemClickListener {
            override fun onClick(trainingData: TrainingLevelData?) {
                if (null != trainingData) {
                    requestContentsVideoClick()
                    trainingData.repeatCount = trainingLevelDetailData!!.repeatCount
                    listener.onGuideScreen(trainingData)
                }
            }
        })

        // Keeps up to 25 spare item views of view type 0 for reuse in the grid.
        recommendTrainingRecyclerView.recycledViewPool.setMaxRecycledViews(0, 25)
        recommendTrainingRecyclerView.adapter = trainingAdapter

        levelUpView = container.findViewById(R.id.bounce_fragment_training_result_level_up_view)
        levelUpMessageTextView = container.findViewById(R.id.bounce_fragment_training_result_level_up_message_text_view)

        levelUpConfirmTextView = container.findViewById(R.id.bounce_fragment_training_result_level_up_confirm_text_view)
        levelUpConfirmTextView.setOnClickListener {
            // 레벨업 화면 확인. 화면이 두번 나오지 않게...
            TrainingResultActivity.mIsLevelUpView = false
            levelUpView.visibility = View.GONE
        }

        reEntryAndBattleMainView = container.findViewById(R.id.bounce_fragment_training_result_battle_re_entry_main_view)
        recommendView = container.findViewById(R.id.bounce_fragment_training_result_recommend_view)

        bestScoreTextView = container.findViewById(R.id.bounce_fragment_training_result_battle_best_score_text_view)
        avgScoreTextView = container.findViewById(R.id.bounce_fragment_training_result_battle_avg_score_text_view)
        worstScoreTextView = container.findViewById(R.id.bounce_fragment_training_result_battle_worst_score_text_view)
        totalEntryCountTextView = container.findViewById(R.id.bounce_fragment_training_result_battle_total_entry_count_text_view)
        totalBattleCountTextView = container.findViewById(R.id.bounce_fragment_training_result_battle_total_battle_count_text_view)

        battleReEntryView = container.findViewById(R.id.bounce_fragment_training_result_battle_re_entry_view)
        // Re-entering a battle goes through the same onRepeatTraining callback as repeating a
        // training, but without the click report.
        battleReEntryView.setOnClickListener {
            listener.onRepeatTraining(trainingLevelDetailData!!)
        }

        goBattleMainView = container.findViewById(R.id.bounce_fragment_training_result_battle_go_main_view)
        goBattleMainView.setOnClickListener {
            listener.onGoBattleMain()
        }

        // Must come after every view above is bound, since updateVisibility and bindResultViews
        // touch those views directly.
        updateVisibility()

        // 트레이닝 일경우 메인 생긴후 데이터를 갱신한다. ( 타이틀 )
        if (resultType == getTYPE_TRAINING()) {
            // The list request runs only in training mode, because only the training layout shows
            // the next-level button that needs its answer.
            getTrainingListData()
        }
    }

    /**
     * Any type other than the training type gets the battle layout: battle counts and the re-entry
     * and battle-main buttons appear, while repeat, next-level and recommendations are hidden.
     * Training reverses each of these. It then fills the views.
     */
    private fun updateVisibility() {
        // 뷰타입..
        if (resultType != getTYPE_TRAINING()) {
            repeatTextView.visibility = View.GONE
            battleCountView.visibility = View.VISIBLE

            repeatAndNextTrainingView.visibility = View.GONE
            reEntryAndBattleMainView.visibility = View.VISIBLE

            recommendView.visibility = View.GONE
        } else {
            repeatTextView.visibility = View.VISIBLE
            battleCountView.visibility = View.GONE

            repeatAndNextTrainingView.visibility = View.VISIBLE
            reEntryAndBattleMainView.visibility = View.GONE

            recommendView.visibility = View.VISIBLE
        }

        bindResultViews()
    }

    /**
     * Fills the score, star points, blinking result icon and three bar charts from whichever
     * result object the type selects. The type must therefore match the newInstance overload used,
     * or the !! on the absent result throws. Battle mode adds rank and summary numbers; training
     * mode may show the level-up panel and loads the recommendations.
     */
    @SuppressLint("SetTextI18n")
    private fun bindResultViews() {
        if (resultType != getTYPE_TRAINING()) {
            scoreTextView.text = battleResultData!!.score.toString()
            starSaveTextView.text = battleResultData!!.starPoint.toString()
            // The icon comes from Util's mapping of the total score, and the blink animation
            // starts at once.
            successIconImageView.setImageResource(Util().getScoreToIcon(battleResultData!!.score))
            val aniBlink = AnimationUtils.loadAnimation(activity, R.anim.blink)
            successIconImageView.startAnimation(aniBlink)

            // Accuracy
            val accuracyScore = battleResultData!!.score1.toFloat()
            // Each chart gets three bars: transparent 100s on both sides and the score in the
            // middle. For example, an accuracy of 72 yields bars 100, 72, 100, and only the middle
            // one is drawn in colour.
            accuracyBarChart.addBar(BarModel(100f, android.R.color.transparent))
            accuracyBarChart.addBar(BarModel(accuracyScore, Color.parseColor("#85ddfb")))
            accuracyBarChart.addBar(BarModel(100f, android.R.color.transparent))
            accuracyBarChart.startAnimation()

            // Timing
            val timingScore = battleResultData!!.score2.toFloat()
            timingBarChart.addBar(BarModel(100f, android.R.color.transparent))
            timingBarChart.addBar(BarModel(timingScore, Color.parseColor("#85ddfb")))
            timingBarChart.addBar(BarModel(100f, android.R.color.transparent))
            timingBarChart.startAnimation()

            // Return Copper Wire
            val copperWireScore = battleResultData!!.score.toFloat()
            copperWireBarChart.addBar(BarModel(100f, android.R.color.transparent))
            copperWireBarChart.addBar(BarModel(copperWireScore, Color.parseColor("#85ddfb")))
            copperWireBarChart.addBar(BarModel(100f, android.R.color.transparent))
            copperWireBarChart.startAnimation()

            // 배틀 정보.
            currentCountTextView.text = battleResultData!!.rank.toString() + " " + activity.resources.getString(R.string.text_rank)
            bestScoreTextView.text = battleResultData!!.high.toString()
            avgScoreTextView.text = battleResultData!!.average.toString()
            worstScoreTextView.text = battleResultData!!.low.toString()
            totalEntryCountTextView.text = battleResultData!!.totalUser.toString()
            totalBattleCountTextView.text = battleResultData!!.totalCount.toString()
        } else {
            scoreTextView.text = trainingResultData!!.score.toString()
            starSaveTextView.text = trainingResultData!!.startPoint.toString()
            successIconImageView.setImageResource(Util().getScoreToIcon(trainingResultData!!.score))
            val aniBlink = AnimationUtils.loadAnimation(activity, R.anim.blink)
            successIconImageView.startAnimation(aniBlink)

            // Accuracy
            val accuracyScore = trainingResultData!!.score1.toFloat()
            accuracyBarChart.addBar(BarModel(100f, android.R.color.transparent))
            accuracyBarChart.addBar(BarModel(accuracyScore, Color.parseColor("#85ddfb")))
            accuracyBarChart.addBar(BarModel(100f, android.R.color.transparent))
            accuracyBarChart.startAnimation()

            // Timing
            val timingScore = trainingResultData!!.score2.toFloat()
            timingBarChart.addBar(BarModel(100f, android.R.color.transparent))
            timingBarChart.addBar(BarModel(timingScore, Color.parseColor("#85ddfb")))
            timingBarChart.addBar(BarModel(100f, android.R.color.transparent))
            timingBarChart.startAnimation()

            // Return Copper Wire
            val copperWireScore = trainingResultData!!.score.toFloat()
            copperWireBarChart.addBar(BarModel(100f, android.R.color.transparent))
            copperWireBarChart.addBar(BarModel(copperWireScore, Color.parseColor("#85ddfb")))
            copperWireBarChart.addBar(BarModel(100f, android.R.color.transparent))
            copperWireBarChart.startAnimation()

            // 스테이터스 값이 3일경우 레벨업
            if (trainingResultData!!.status == 3) {
                val levelDesc = trainingResultData!!.levelDesc
                if (!getTextEmptyCheck(levelDesc!!)) {
                    TrainingResultActivity.mIsLevelUpView = true
                    levelUpView.visibility = View.VISIBLE
                    levelUpMessageTextView.text = trainingResultData!!.levelDesc!!
                }
            }

            if (resultType == getTYPE_BATTLE()) {
                goTrainingRoomTextView.text = activity.resources!!.getString(R.string.text_re_entry_battle)
            }

            // Recommended levels come from the training result itself, not from the server list
            // fetched in getTrainingListData.
            trainingAdapter.setData(trainingResultData!!.levelListData)

        }
    }

    /**
     * 트레이닝 메인 데이터를 갱신하고 다음 레벨 데이터를 찾는다.
     */
    fun getTrainingListData() {
        // On success the fetched data replaces the app-wide MAPP.USER_TRAINING_DATA, then the list
        // is scanned for the first entry whose number is the current level's plus one; for level
        // 4, the first entry numbered 5 becomes nextLevelData. Its stage title joins the user's
        // stage number and the stage title, so 3 and "Basic" give "3. Basic".
        val bounceManager = BounceManager().getInstance()
        if (null != bounceManager) {
            val requestListener = object : BounceManager.RequestListener<TrainingMainData> {
                override fun onSuccess(data: TrainingMainData) {
                    // Replacing the shared data here also changes the stage number that
                    // requestContentsVideoClick sends on later clicks.
                    MAPP.USER_TRAINING_DATA = data
                    for (i in 0 until MAPP.USER_TRAINING_DATA.levelListData.size) {
                        // Complete Level.
                        if (trainingLevelDetailData!!.number + 1 == (MAPP.USER_TRAINING_DATA.levelListData[i] as TrainingLevelData).number) {
                            nextLevelData = MAPP.USER_TRAINING_DATA.levelListData[i] as TrainingLevelData
                            break
                        }
                    }

                    if (null != nextLevelData) {
                        nextLevelData!!.stageTitle = MAPP.USER_TRAINING_DATA.userSiNumber.toString() + ". " + MAPP.USER_TRAINING_DATA.siTitle
                    }
                }

                override fun onFail(errorData: String?) {
                    BounceLog().d("jdoe, errorMsg = " + errorData)
                }

                // Both known error codes show the same server-error toast; any other code, or
                // null, is dropped without a message.
                override fun onFail(errorCode: Int?) {
                    if (null != errorCode) {
                        if (errorCode == ErrorRequest.TRAINING_LIST_DATA_ERROR_REQUEST_USER_ERROR) {
                            val errorMessage = activity.resources!!.getString(R.string.text_server_error)
                            showToast(activity, errorMessage)
                        } else if (errorCode == ErrorRequest.TRAINING_LIST_DATA_ERROR_REQUEST_NO_EMAIL) {
                            // Email Null.
                            val errorMessage = activity.resources!!.getString(R.string.text_server_error)
                            showToast(activity, errorMessage)
                        }
                    }
                }
            }

            // The email here comes from SharedPreferencesUtil, whereas the click report uses the
            // email in MAPP.LOGIN_DATA.
            bounceManager.getTrainingListData(requestQueue, requestListener, MAPP.LOGIN_DATA.webToken, SharedPreferencesUtil().getUserEmail(activity), 0)
        }
    }

    /**
     * Attach path for older platforms: the host must implement the listener interface, or a
     * RuntimeException naming the context is thrown.
     */
    protected fun onAttachToContext(context: Context) {
        if (context !is OnTrainingResultFragmentListener) {
            throw RuntimeException(context.toString()
                    + " must implement OnTrainingResultFragmentListener")
        } else {
            listener = context
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both objects need the activity set during attach, which the fragment lifecycle runs
        // before onCreate.
        requestQueue = Volley.newRequestQueue(activity)
        trainingAdapter = TrainingAdapter(activity)
    }

    override fun onCreateView(
            inflater: LayoutInflater
            , container: ViewGroup?
            , savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the parent; the framework adds the returned view itself.
        this.container = inflater.inflate(R.layout.bounce_fragment_training_result, container, false)
        initViews()
        return this.container
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * On this path the activity and listener are set only when the host implements the interface;
     * a host that does not leaves both uninitialized, with no error raised here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTrainingResultFragmentListener) {
            activity = context as Activity
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
    }


    /**
     * Records the activity in every case. Below API 23 it also checks and sets the listener
     * through onAttachToContext, since the Context overload of onAttach is the newer one.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity

        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity)
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnTrainingResultFragmentListener {
        /**
         * Navigation callbacks for the host; each button wired in initViews maps to one of them.
         */
        fun onFinish()
        fun onRepeatTraining(trainingContentsData: TrainingLevelData)
        fun onNextTraining(trainingContentsData: TrainingLevelData)
        fun onGoTrainingRoom()
        fun onGuideScreen(trainingContentsData: TrainingLevelData)
        fun onGoBattleMain()
    }

    companion object {

        /**
         * Bundle keys shared by newInstance and the argument getters. Both overloads set the level
         * and type keys, and each sets only its own result key.
         */
        const val ARGS_BATTLE_RESULT_DATA = "args_battle_result_data"
        const val ARGS_TRAINING_DATA = "args_training_data"
        const val ARGS_TRAINING_RESULT_DATA = "args_training_result_data"
        const val ARGS_TYPE_DATA = "args_type_data"

        /**
         * Builds the screen from a training result. The type is stored as a boxed Integer through
         * putSerializable and read back by resultType with getInt.
         */
        fun newInstance(trainingContentsData: TrainingLevelData, trainingResultData: TrainingResultData, type: Int): TrainingResultFragment {
            val bundle = Bundle()
            val fragment = TrainingResultFragment()
            bundle.putSerializable(ARGS_TRAINING_DATA, trainingContentsData)
            bundle.putSerializable(ARGS_TRAINING_RESULT_DATA, trainingResultData)
            bundle.putSerializable(ARGS_TYPE_DATA, type)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * @param trainingContentsData TrainingLevelData
         *
         * @param battleResultData BattleResultData
         *
         * @param type Int
         *
         * @return TrainingResultFragment
         */
        fun newInstance(trainingContentsData: TrainingLevelData, battleResultData: BattleResultData, type: Int): TrainingResultFragment {
            // Same as the training overload, but it stores a battle result instead, which the
            // battle branch of bindResultViews requires.
            val bundle = Bundle()
            val fragment = TrainingResultFragment()
            bundle.putSerializable(ARGS_TRAINING_DATA, trainingContentsData)
            bundle.putSerializable(ARGS_BATTLE_RESULT_DATA, battleResultData)
            bundle.putSerializable(ARGS_TYPE_DATA, type)
            fragment.arguments = bundle
            return fragment
        }
    }
}
