/*
 * Shows one training level: its title, level, description, a muted looping preview video, and a
 * choice of 1, 3, 5 or 10 repetitions. The level data travels in the arguments Bundle built by
 * newInstance and is read back through the trainingData getter on every access. The host activity
 * must implement OnTrainingDetailFragmentListener; attach stores it, onCreate builds a Volley
 * queue from the attached activity, and onCreateView inflates the layout and runs initViews to
 * wire every view. The repetition buttons only change repeatCount and the check icons, while the
 * start, with-training and study buttons first report a click through BounceManager and then hand
 * the level data to the host.
 */
package com.dalvato.bounce.TrainingDetail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.annotation.RequiresApi

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.MAPP

class TrainingDetailFragment : BounceFragment() {
    /**
     * Set during attach and used by onCreate to build the request queue, so it relies on attach
     * running before onCreate.
     */
    private lateinit var activity: Activity
    private lateinit var containerView: View

    private lateinit var oneTimeView: View
    private lateinit var threeTimeView: View
    private lateinit var fiveTimeView: View
    private lateinit var tenTimeView: View
    private lateinit var withTrainingView: View
    private lateinit var studyView: View
    private lateinit var levelTextView: TextView
    private lateinit var messageTextView: TextView
    private lateinit var titleStageTextView: TextView
    private lateinit var titleTextView: TextView
    private lateinit var videoView: VideoView
    private lateinit var oneTimeCheckImageView: ImageView
    private lateinit var threeTimeCheckImageView: ImageView
    private lateinit var fiveTimeCheckImageView: ImageView
    private lateinit var tenTimeCheckImageView: ImageView
    private lateinit var videoStartImageView: ImageView

    /**
     * The default of 3 matches the 3-times option that initViews marks at its end. It is copied
     * into trainingData.repeatCount before onGuideScreen and is sent with exercise click reports.
     */
    private var repeatCount = 3
    /**
     * Set to true when the prepared video is wider than it is tall.
     */
    private var landscape = false

    private lateinit var requestQueue: RequestQueue
    private lateinit var listener: OnTrainingDetailFragmentListener

    /**
     * The level is read from arguments on each access, so it is null when the fragment was built
     * without newInstance, and every `!!` below then throws.
     */
    private val trainingData: TrainingLevelData?
        get() = arguments?.getSerializable(ARGS_TRAINING_DATA) as TrainingLevelData?

    companion object {
        const val ARGS_TRAINING_DATA = "args_training_data"

        // The level goes into the arguments Bundle rather than a field, so the framework keeps it
        // when it recreates the fragment.
        fun newInstance(trainingData: TrainingLevelData): TrainingDetailFragment {
            val bundle = Bundle()
            val fragment = TrainingDetailFragment()

            bundle.putSerializable(ARGS_TRAINING_DATA, trainingData)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * The host activity implements these callbacks to move to the next screen or to close this
     * one.
     */
    interface OnTrainingDetailFragmentListener {
        fun onGuideScreen(trainingContentsData: TrainingLevelData)

        fun onWithTrainingScreen(trainingContentsData: TrainingLevelData)

        fun onFinish()

        fun onStudyVideoScreen(trainingContentsData: TrainingLevelData)
    }

    @SuppressLint("SetTextI18n")
    private fun initViews()
    {
        containerView.findViewById<ImageView>(R.id.bounce_fragment_training_detail_back_image_view).setOnClickListener {
            listener.onFinish()
        }

        titleStageTextView = containerView.findViewById(R.id.bounce_fragment_training_detail_title_stage_text_view)
        titleStageTextView.text = trainingData?.stageTitle

        titleTextView = containerView.findViewById(R.id.bounce_fragment_training_detail_title_text_view)
        // For number 2 and stage title "Jump", the title reads "2. Jump".
        titleTextView.text = trainingData?.number.toString() + ". " + trainingData!!.stageTitle

        videoView = containerView.findViewById(R.id.bounce_fragment_training_detail_video_view)

        videoStartImageView = containerView.findViewById(R.id.bounce_fragment_training_detail_video_start_image_view)
        // The chosen count is written into the level data before the host gets it, so the guide
        // screen sees the current selection. The click report is only started, and the host is
        // called without waiting for its result.
        videoStartImageView.setOnClickListener {
            requestContentsVideoClick(BounceManager.CONTENTS_CLICK_TYPE_DO_EXERCISE)

            trainingData?.repeatCount = repeatCount
            listener.onGuideScreen(trainingData!!)
        }

        levelTextView = containerView.findViewById(R.id.bounce_fragment_training_detail_level_text_view)
        // For number 2 this shows "LV.2".
        levelTextView.text = "LV." + trainingData?.number.toString()

        messageTextView = containerView.findViewById(R.id.bounce_fragment_training_detail_message_text_view)

        // desc must not be null here because `!!` throws. Text that getTextEmptyCheck reports as
        // empty is shown as a blank string instead.
        if (getTextEmptyCheck(trainingData?.desc!!))
        {
            messageTextView.text = ""
        }
        else
        {
            messageTextView.text = trainingData?.desc
        }

        studyView = containerView.findViewById(R.id.bounce_fragment_training_detail_study_view)
        // A study click reports the guide type, so requestContentsVideoClick sends 0 as the count
        // rather than repeatCount.
        studyView.setOnClickListener {
            requestContentsVideoClick(BounceManager.CONTENTS_CLICK_TYPE_DO_GUIDE)

            listener.onStudyVideoScreen(trainingData!!)
        }

        oneTimeView = containerView.findViewById(R.id.bounce_fragment_training_detail_1_time_view)
        oneTimeCheckImageView = containerView.findViewById(R.id.bounce_fragment_training_detail_1_time_check_image_view)
        // Each option pairs a selection index with a count: 0 is 1, 1 is 3, 2 is 5 and 3 is 10.
        // The icon update and the count must stay in step.
        oneTimeView.setOnClickListener {
            updateTimeSelection(0)

            repeatCount = 1
        }

        threeTimeView = containerView.findViewById(R.id.bounce_fragment_training_detail_3_time_view)
        threeTimeCheckImageView = containerView.findViewById(R.id.bounce_fragment_training_detail_3_time_check_image_view)
        threeTimeView.setOnClickListener {
            updateTimeSelection(1)

            repeatCount = 3
        }

        fiveTimeView = containerView.findViewById(R.id.bounce_fragment_training_detail_5_time_view)
        fiveTimeCheckImageView = containerView.findViewById(R.id.bounce_fragment_training_detail_5_time_check_image_view)
        fiveTimeView.setOnClickListener {
            updateTimeSelection(2)

            repeatCount = 5
        }

        tenTimeView = containerView.findViewById(R.id.bounce_fragment_training_detail_10_time_view)
        tenTimeCheckImageView = containerView.findViewById(R.id.bounce_fragment_training_detail_10_time_check_image_view)
        tenTimeView.setOnClickListener {
            updateTimeSelection(3)

            repeatCount = 10
        }

        withTrainingView = containerView.findViewById(R.id.bounce_fragment_training_detail_with_training_view)
        // Behaves the same as the video start button: it reports an exercise click, copies the
        // count and opens the guide screen.
        withTrainingView.setOnClickListener {
            requestContentsVideoClick(BounceManager.CONTENTS_CLICK_TYPE_DO_EXERCISE)

            trainingData?.repeatCount = repeatCount
            listener.onGuideScreen(trainingData!!)
        }

        // The preview is only set up on API 23 and later, matching initVideoPlayer's @RequiresApi.
        // On older versions the VideoView is never given a source.
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            initVideoPlayer()
        }

        // 3회 체크를 기본으로 함
        updateTimeSelection(1)
    }

    @RequiresApi(23)
    private fun initVideoPlayer()
    {
        BounceLog().d("trace, xxxxxxx URL = " + trainingData?.videoUrl)
        videoView.setVideoURI(Uri.parse(trainingData?.videoUrl))
        videoView.setZOrderOnTop(false)
        videoView.requestFocus()

        // Playback is restarted whenever buffering ends. Returning false leaves the info event
        // unmarked as handled.
        videoView.setOnInfoListener { mp, what, extra ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            {
                videoView.requestFocus()
                videoView.start()
            }

            return@setOnInfoListener false
        }

        videoView.setOnPreparedListener {

            mp ->

            BounceLog().d("trace, mp.getVideoWidth() = " + mp.videoWidth)
            BounceLog().d("trace, mp.getVideoHeight() = " + mp.videoHeight)
            // For a 1280x720 video this is true, and for 720x1280 it is false. Equal sides also
            // give false.
            landscape = mp.videoWidth > mp.videoHeight

            val params = videoView.layoutParams as RelativeLayout.LayoutParams

            // A portrait video, for example 720x1280, is pinned to both the top and bottom of its
            // parent so it spans the parent's full height. A landscape or square video keeps its
            // layout rules unchanged.
            if (mp.videoWidth < mp.videoHeight)
            {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }

            videoView.layoutParams = params

            // 영상 시작
            playVideo()

            // 음소거
            // Only this preview's player is silenced; the device's music stream is left as it is.
            mp.setVolume(0f, 0f)

            // 동영상 무한루프
            mp.isLooping = true
        }
        // Returning true marks every playback error as handled, so VideoView shows no error dialog
        // and playback simply stops.
        videoView.setOnErrorListener { _, _, _ -> true }
    }

    private fun playVideo()
    {
        videoView.requestFocus()
        videoView.start()
    }
    
    /**
     * btn_check_1 marks the chosen option and btn_check clears the other three. An index outside 0
     * to 3 leaves the icons as they are. The caller sets repeatCount itself.
     */
    private fun updateTimeSelection(index: Int)
    {
        when (index)
        {
            0 -> {
                oneTimeCheckImageView.setImageResource(R.drawable.btn_check_1)
                threeTimeCheckImageView.setImageResource(R.drawable.btn_check)
                fiveTimeCheckImageView.setImageResource(R.drawable.btn_check)
                tenTimeCheckImageView.setImageResource(R.drawable.btn_check)
            }
            1 -> {
                oneTimeCheckImageView.setImageResource(R.drawable.btn_check)
                threeTimeCheckImageView.setImageResource(R.drawable.btn_check_1)
                fiveTimeCheckImageView.setImageResource(R.drawable.btn_check)
                tenTimeCheckImageView.setImageResource(R.drawable.btn_check)
            }
            2 -> {
                oneTimeCheckImageView.setImageResource(R.drawable.btn_check)
                threeTimeCheckImageView.setImageResource(R.drawable.btn_check)
                fiveTimeCheckImageView.setImageResource(R.drawable.btn_check_1)
                tenTimeCheckImageView.setImageResource(R.drawable.btn_check)
            }
            3 -> {
                oneTimeCheckImageView.setImageResource(R.drawable.btn_check)
                threeTimeCheckImageView.setImageResource(R.drawable.btn_check)
                fiveTimeCheckImageView.setImageResource(R.drawable.btn_check)
                tenTimeCheckImageView.setImageResource(R.drawable.btn_check_1)
            }
        }
    }

    /** requestContentsVideoClick
     *
     * @param type : Contents type
     *
     */
    private fun requestContentsVideoClick(type: Int?)
    {
        // The null-safe call below skips the report entirely if getInstance returns null.
        val manager: BounceManager? = BounceManager().getInstance()

        // A success is ignored and a failure is only logged, so a failed report never blocks
        // navigation. Login token, email, the user's training siNumber and the level number go
        // with every report. The count is repeatCount only for exercise clicks: choosing 5 and
        // pressing start sends 5, while a study click sends 0.
        manager?.getContentsVideoClickAPI(requestQueue, object: BounceManager.RequestListener<String>
        {
            override fun onSuccess(resultData: String) {

            }

            override fun onFail(errorMsg: String?) {
                BounceLog().d("trace, errorMsg = " + errorMsg)
            }

            override fun onFail(errorCode: Int?) {

            }
        }, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email, MAPP.USER_TRAINING_DATA.siNumber, trainingData!!.number, if (type == BounceManager.CONTENTS_CLICK_TYPE_DO_EXERCISE) repeatCount else 0 , type)
    }

    /**
     * This Activity overload keeps the activity for the request queue. Below API 23 it also routes
     * to onAttachToContext for the listener check.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        this.activity = activity

        if (android.os.Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity)
        }
    }

    /**
     * Throws when the host does not implement the listener, so a wrongly hosted fragment fails at
     * attach instead of on its first click.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is TrainingDetailFragment.OnTrainingDetailFragmentListener)
        {
            listener = context
        }
        else
        {
            throw RuntimeException(context.toString() + " must implement OnTrainingDetailFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Each fragment instance owns its own queue, and onDestroy stops it.
        requestQueue = Volley.newRequestQueue(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping halts Volley's dispatchers, so click reports still waiting in the queue are not
        // sent after this point.
        requestQueue.stop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        containerView = inflater.inflate(R.layout.bounce_fragment_training_detail, container, false)

        initViews()

        return containerView
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * On this path activity and listener are only assigned when the host implements the listener.
     * Otherwise nothing is assigned here and no exception is thrown.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        val isTrainingDetailFragmentListener = context is OnTrainingDetailFragmentListener

        if (isTrainingDetailFragmentListener)
        {
            activity = context as Activity

            if (isTrainingDetailFragmentListener)
            {
                listener = context as OnTrainingDetailFragmentListener
            }
            else
            {
                throw RuntimeException(context.toString() + " must implement OnTrainingDetailFragmentListener")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
