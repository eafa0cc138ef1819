package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.MAPP

class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {


    private var surfaceHolder: SurfaceHolder? = null
    private val scoreThreshold = 0.0f

    private lateinit var mActivity: Activity
    private lateinit var mContainer: View
    private lateinit var mCameraFrameView: View

    private lateinit var mCameraFrameGuideView: View
    private var textureView: AutoFitTextureView? = null

    private lateinit var loadingView: View
    private lateinit var mVideoConvertProgressBar: ProgressBar
    private lateinit var videoView: VideoView

    private lateinit var bottomBarView: View


    private lateinit var mVideoFrontView: View

    private lateinit var mClickView: View
    private lateinit var apiUploadView2: View

    private lateinit var guideImageView: ImageView
    private lateinit var mBackImageView: ImageView
    private lateinit var mHelpImageView: ImageView
    private lateinit var mNextTextView: TextView
    private lateinit var infoTextView: TextView

    private lateinit var mScoreView: View
    private lateinit var mVideoConvertView: View
    private lateinit var videoConvertPercentView: View
    private lateinit var videoConvertPercentTextView: TextView
    private lateinit var mStatusTextView: TextView


    private lateinit var mApiUploadView: View
    private lateinit var apiUploadTextView2: TextView
    private lateinit var infoTextView2: TextView
    private lateinit var mCountImageView: ImageView

    // For testing
    private lateinit var mTestScoreView: View
    private lateinit var testScoreTextView: TextView
    private lateinit var testScoreJpssTextView: TextView
    private lateinit var testScoreJassTextView: TextView
    private lateinit var testScorePasTextView: TextView
    private lateinit var testCountTextView: TextView
    private lateinit var testScoreLineView: View

    private var jointSurfaceView: SurfaceView? = null
    private var isEnabled = true
    /**
     * Stays 0.0 until initViews runs, so reading it earlier gives a zero scale.
     */
    var scaleFactor = 0.0

    companion object {

        /**
         *  Arguments 데이터 키
         */
        internal const val ARGS_TRAINING_DATA = "args_training_data"
        internal const val ARGS_TYPE_DATA = "args_type_data"


        /**
         * The data goes into the arguments Bundle rather than fields so it is restored when the
         * system re-creates the fragment. TrainingLevelData must be Serializable for
         * putSerializable.
         */
        fun newInstance(trainingContentsData: TrainingLevelData,
                        type: Int): MotionRecognitionFragment =
                MotionRecognitionFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(ARGS_TRAINING_DATA, trainingContentsData)
                        putInt(ARGS_TYPE_DATA, type)
                    }
                }

    }


    /**
     * initViews
     *
     *  뷰 초기화
     */
    private fun initViews() {
        // 가이드 레이아웃
        mCameraFrameGuideView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_guide_view)

        // 퍼센트 텍스트
        infoTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_percent_text_view)

        // 가이드 이미지 탭 하면 트레이닝 종료
        mBackImageView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_guide_image_view)
        mBackImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mListener.onFinish()
            }
        })

        // 도움말 이미지 뷰
        mHelpImageView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_help_image_view)
        mHelpImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mListener.onHelpScreen()
            }
        })

        // 카메라 루트 레이아웃
        mCameraFrameView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_camera_root_view)

        // 다음 버튼 OnClick 이벤트
        mNextTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_guide_next_text_view)
        mNextTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismissGuide()
            }
        })

        // 로딩뷰
        loadingView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_loading_view)

        // 영상 재생 뷰
        videoView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_view)

        // 비디오 프레임 뷰
        mVideoFrontView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_frame_view)

        // 텍스쳐 뷰
        textureView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_texture_view)

        // 카메라 전환 버튼
        mClickView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_click_view)
        // The view's enabled flag starts false, so taps are ignored until it is set true. This is
        // separate from the fragment's isEnabled field checked in the listener.
        mClickView.isEnabled = false
        mClickView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if(isEnabled) {
                    val zoomAniStart2 = AnimationUtils.loadAnimation(mActivity, R.anim.scale_expand)
                    mCameraFrameView.startAnimation(zoomAniStart2)

                    // Tablets use their own contraction animation for the frame being shrunk.
                    if(isTablet(mActivity)) {
                        val zoomAniEnd = AnimationUtils.loadAnimation(mActivity, R.anim.scale_contraction_no_duration_tablet)
                        mVideoFrontView.startAnimation(zoomAniEnd)

                    } else {
                        val zoomAniEnd = AnimationUtils.loadAnimation(mActivity, R.anim.scale_contraction_no_duration)
                        mVideoFrontView.startAnimation(zoomAniEnd)
                    }
                    // Resource 0 removes the guide background while the camera frame is enlarged.
                    // The other branch restores the user image.
                    mCameraFrameGuideView.setBackgroundResource(0)


                    // bringToFront puts each view above its siblings, so the last call ends up
                    // topmost. The shrunk video frame is raised first, then every overlay is
                    // raised again so it stays above it. Keep this order when adding overlays.
                    mVideoFrontView.bringToFront()
                    mHelpImageView.bringToFront()
                    mClickView.bringToFront()
                    mScoreView.bringToFront()
                    mTestScoreView.bringToFront()
                    mCountImageView.bringToFront()
                    mVideoConvertView.bringToFront()
                    mApiUploadView.bringToFront()
                } else {
                    val zoomAniStart2 = AnimationUtils.loadAnimation(mActivity, R.anim.scale_expand)
                    mVideoFrontView.startAnimation(zoomAniStart2)

                    if(isTablet(mActivity)) {
                        val zoomAniEnd = AnimationUtils.loadAnimation(mActivity, R.anim.scale_contraction_no_duration_tablet)
                        mCameraFrameView.startAnimation(zoomAniEnd)
                    } else {
                        val zoomAniEnd = AnimationUtils.loadAnimation(mActivity, R.anim.scale_contraction_no_duration)
                        mCameraFrameView.startAnimation(zoomAniEnd)
                    }
                    mCameraFrameGuideView.setBackgroundResource(R.drawable.img_user_1)

                    // Same ordering as the other branch, but the camera frame is raised first, so
                    // the overlays remain above the shrunk camera view.
                    mCameraFrameView.bringToFront()
                    mHelpImageView.bringToFront()
                    mClickView.bringToFront()
                    mScoreView.bringToFront()
                    mTestScoreView.bringToFront()
                    mCountImageView.bringToFront()
                    mVideoConvertView.bringToFront()
                    mApiUploadView.bringToFront()

                }

                // Each tap swaps which frame is enlarged. True means the camera frame is expanded
                // next and the video frame shrunk, false means the reverse. This is the fragment's
                // own field, not the view's enabled flag.
                isEnabled = !isEnabled


            }

        })
        apiUploadView2 = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_camera_frame_view)

        // 모션 인식 뷰
        bottomBarView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_view)

        // 점수 뷰
        mScoreView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_score_view)

        // 점수 이미지 뷰
        guideImageView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_score_image_view)

        // 비디오 변환 진행 상태바
        mVideoConvertView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_progress_view)
        mVideoConvertProgressBar = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_progress_bar)
        // Indeterminate mode shows activity without a percentage. Progress text goes in the
        // percent views instead.
        mVideoConvertProgressBar.setIndeterminate(true)


        videoConvertPercentView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_percent_view)
        videoConvertPercentTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_percent_text_view)
        mStatusTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_percent_2_text_view)

        // API 업로드 상태바
        mApiUploadView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_api_upload_view)
        apiUploadTextView2 = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_api_upload_text_view)
        infoTextView2 = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_rate_text_view)

        mCountImageView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_count_image_view)

        jointSurfaceView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_joint_view)
        // Throws if the layout has no joint view, since the holder is needed for sizing below.
        surfaceHolder = jointSurfaceView!!.holder
        // The joint view keeps its layout visibility unless skeleton mode is on. The check is an
        // explicit == true because the flag may be nullable.
        if (MAPP.IS_SKELETON_VISIBLE_MODE == true){
            jointSurfaceView!!.visibility = View.VISIBLE
        }
        setFacing(1)
        initRotationMaps()
        loadCurrentFrame()


        val wm = mActivity.windowManager
        val display = wm.getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        val fwidth = (width * 0.4).toInt()
        val fheight = (height * 0.4).toInt()

        surfaceHolder!!.setFixedSize(fwidth, fheight)

        // A transparent format lets the drawn skeleton overlay the views beneath it.
        surfaceHolder!!.setFormat(PixelFormat.TRANSPARENT)
        // 768x1024 기준 좌표를 화면 폭에 맞춰 스케일링
        val source_width = 768
        val source_height = 1024

        // Joint coordinates are laid out for a 768x1024 space and scaled to screen width. For
        // example, a 1080 px wide screen gives 1080 / 768 = 1.40625, so the surface becomes 1080 x
        // 1440 and keeps the 3:4 ratio. The height is not checked against the screen's height.
        scaleFactor = width / source_width.toDouble()
        val output_width = (source_width * scaleFactor).toInt()
        val output_height = (source_height * scaleFactor).toInt()
        surfaceHolder!!.setFixedSize(output_width, output_height)
        Log.d("jointView Size", "ratio : " + scaleFactor + ", Output : " + output_width + " x " + output_height)


        // For testing
        mTestScoreView = mContainer.findViewById(R.id.test_score_view)
        testScoreTextView = mContainer.findViewById(R.id.test_score)
        testScoreLineView = mContainer.findViewById(R.id.test_score_line)
        testScoreJpssTextView = mContainer.findViewById(R.id.test_score_jpss)
        testScoreJassTextView = mContainer.findViewById(R.id.test_score_jass)
        testScorePasTextView = mContainer.findViewById(R.id.test_score_pas)
        testCountTextView = mContainer.findViewById(R.id.test_count)

    }

}
