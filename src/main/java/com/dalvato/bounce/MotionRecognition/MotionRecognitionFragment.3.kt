package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.RequestQueue
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingResultData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import java.io.File

/**
 * Fragment that also receives the TextToSpeech engine's init callback.
 */
class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {

    private lateinit var requestQueue: RequestQueue

    private lateinit var mCameraFrameView: View
    private lateinit var infoTextView: TextView
    private lateinit var infoTextView2: TextView
    private lateinit var apiUploadTextView: TextView
    private lateinit var videoConvertPercentTextView: TextView
    private lateinit var countImageView: ImageView
    private lateinit var mStatusTextView: TextView
    private lateinit var mClickView: View
    private lateinit var guideView: View
    private lateinit var videoConvertPercentView: View

    private lateinit var textToSpeech: TextToSpeech

    private lateinit var activity: Activity

    private var flashEnabled = false

    interface OnMotionRecognitionFragmentListener {
        fun onFinish()
        fun onHelpScreen()
        fun onTrainingFinish(trainingContentsData: TrainingLevelData, trainingResultData: TrainingResultData)
        fun onBattleFinish(trainingContentsData: TrainingLevelData, battleResultData: BattleResultData)
    }

    /**
     * Every outcome hides the upload view and deletes the result file before the listener is
     * called. Only success reports onTrainingFinish; both failure paths report onFinish.
     */
    private fun uploadTrainingResult(filePath: File) {
        BounceLog().e("jdoe, getTrainingContentsData()!!.getNumber() = " + getTrainingContentsData()!!.getNumber())

        BounceManager().getInstance()?.getTrainingResult(requestQueue, object : BounceManager.RequestListener<TrainingResultData> {
            override fun onSuccess(resultData: TrainingResultData) {
                mApiUploadView.visibility = View.GONE
                deleteTrainingResultFile()
                // Throws if the training contents data is null.
                mListener.onTrainingFinish(getTrainingContentsData()!!, resultData)
            }

            override fun onFail(errorCode: Int?) {
                mApiUploadView.visibility = View.GONE
                deleteTrainingResultFile()
                // Known server error codes show a toast; any other code only finishes
                if (errorCode == ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_EMAIL_ERROR) {
                    showToast(activity, activity.resources.getString(R.string.text_error_checked_email))
                } else if (errorCode == ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_LEVEL_INVERT_INTEGER_ERROR) {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                } else if (errorCode == ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_UPLOAD_ERROR) {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                } else if (errorCode == ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_NOT_ONE_ERROR) {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                } else if (errorCode == ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_FILE_MOVE_ERROR) {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                } else if (errorCode == ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_CURRENT_LEVEL_SELECT_ERROR) {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                } else if (errorCode == ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_RESULT_INSERT_ERROR) {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                } else if (errorCode == ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_UPDATE_ERROR) {
                    showToast(activity, activity.resources.getString(R.string.text_server_error))
                }
                // Reached for every numeric error code, including null or unlisted codes, so the
                // screen always closes after an int failure.
                mListener.onFinish()
            }

            // String failures show no toast. They only log and close.
            override fun onFail(errorMsg: String?) {
                mApiUploadView.visibility = View.GONE
                BounceLog().d("jdoe, errorMsg = " + errorMsg)
                deleteTrainingResultFile()
                mListener.onFinish()
            }
        }, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email, getTrainingContentsData()!!.getNumber(), Uri.fromFile(filePath), activity)
    }

    private fun getTrainingType(): Int? {
        // Null when the fragment has no arguments. Bundle.getInt gives 0 if the key is absent.
        return arguments?.getInt("args_type_data")
    }

    private fun createVideoFilePath(context: Context): String? {
        // bounceDirPath is joined without a separator, so it must end with one. For example,
        // "<dir>/" + "bounce_<millis>" + ".mp4".
        val dir = File(bounceDirPath)
        if (!dir.exists()) {
            // mkdir creates only the last directory level, and its result is not checked.
            dir.mkdir()
        }
        // Kept in the companion without the ".mp4" extension, so it is shared by all instances and
        // the last call wins.
        videoFileName = "bounce_" + System.currentTimeMillis()

        return bounceDirPath + videoFileName + ".mp4"
    }

    private fun dismissGuide() {
        guideView.visibility = View.GONE
        flashEnabled = true
        var animationFileCameraGuide: Animation
        // Throws if isTablet returns null.
        if (isTablet(activity)!!) {
            animationFileCameraGuide = AnimationUtils.loadAnimation(activity, R.anim.scale_contraction_tablet)
        } else {
            animationFileCameraGuide = AnimationUtils.loadAnimation(activity, R.anim.scale_contraction)
        }

        mCameraFrameView.startAnimation(animationFileCameraGuide)
        // Shows the guide and help views 500 ms after the frame animation starts.
        Handler().postDelayed(object : Runnable
        {
            override fun run()
            {
                mCameraFrameGuideView.visibility = View.VISIBLE
                mHelpImageView.visibility = View.VISIBLE
            }
        },500)
        initVideoPlayer()
        mClickView.setEnabled(true)
        // After shutdown this TextToSpeech instance cannot speak again.
        textToSpeech!!.shutdown()
    }

    companion object {
        /**
         * Reading it before assignment throws UninitializedPropertyAccessException.
         */
        private lateinit var bounceDirPath: String
        private var videoFileName : String? = null

        fun newInstance(trainingContentsData: TrainingLevelData, type: Int) : MotionRecognitionFragment {
            val args = Bundle()
            val fragment = MotionRecognitionFragment()
            args.putSerializable("args_training_data", trainingContentsData)
            // The key must match the one read in getTrainingType.
            args.putInt("args_type_data", type)
            fragment.arguments = args
            return fragment
        }
    }
}
