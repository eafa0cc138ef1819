package com.dalvato.bounce.MotionRecognition

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.Util
import java.io.BufferedReader
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Plays a training video after a 3-2-1 countdown and counts completed passes. In battle mode it
 * also opens the camera and records.
 */
class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {
    private lateinit var mActivity: Activity
    private var backgroundHandler: Handler? = null



    private val maxVideoHeight = 0
    private var frameCount = 0
    private var scaleFactor: Double = 0.0

    private var finished = false
    private var completedCount: Int = 0
    private lateinit var countImageView: ImageView


    var captureState = 0
    val afStateInactive = CameraMetadata.CONTROL_AF_STATE_INACTIVE
    val afStateLocked = CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
    private lateinit var mTestScoreView: View
    private lateinit var videoView: VideoView
    private lateinit var apiUploadView2: View
    private lateinit var infoTextView2: TextView
    private lateinit var loadingView: View
    private lateinit var infoTextView: TextView
    private lateinit var progressBar: ProgressBar

    private var mediaRecorder: MediaRecorder? = null

    override fun onInit(status: Int) {
    }



    private fun initVideoPlayer() {
        val filename: String = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + "Bounce" + "/" + Util().getFileNameFromURL(
            getTrainingData()?.getVideoUrl()
        )
        videoView.setVideoPath(filename)

        videoView.setZOrderOnTop(false)
        videoView.requestFocus()
        loadingView.setVisibility(View.VISIBLE)
        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                loadingView.visibility = View.GONE
                BounceLog().d("wooks, mp.getVideoWidth() = " + mp!!.videoWidth)
                BounceLog().d("wooks, mp.getVideoHeight() = " + mp.videoHeight)


                // Playback starts and is paused right away. It stays held until the countdown
                // below has finished.
                playVideo()
                pauseVideo()
                // Show a 3-2-1 countdown, then restart the video from the first frame
                Handler().postDelayed({
                    countImageView.visibility = View.VISIBLE
                    // Integer division turns the remaining milliseconds into whole seconds for the
                    // checks below. For example, 2999 becomes 2, which shows the "2" image.
                    object : CountDownTimer(4000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            if ((millisUntilFinished / 1000).toString().equals("3")) {
                                countImageView.setImageResource(R.drawable.icon_count_3)
                            } else if ((millisUntilFinished / 1000).toString().equals("2")) {
                                countImageView.setImageResource(R.drawable.icon_count_2)
                            } else if ((millisUntilFinished / 1000).toString().equals("1")) {
                                countImageView.setImageResource(R.drawable.icon_count_1)
                            } else if ((millisUntilFinished / 1000).toString().equals("0")) {
                                // At "0" the start icon stays for one second. Then the video plays
                                // from frame index 0 and the score view appears.
                                countImageView.setImageResource(R.drawable.icon_start)
                                Handler().postDelayed({
                                    countImageView.visibility = View.GONE
                                    frameCount = 0
                                    playVideo()
                                    mTestScoreView.visibility = View.VISIBLE
                                }, 1000)
                            }
                        }

                        override fun onFinish() {
                        }
                    }.start()

                }, 1000)
                // Looping is off so that every pass fires the completion listener. That lets
                // repeats be counted here rather than by the player.
                mp.isLooping = false
                if (getTrainingType() == TYPE_BATTLE) {
                    Handler().postDelayed({

                        startRecording()


                    }, 500)
                }
            }
        })
        videoView.setOnCompletionListener {
            BounceLog().e("wooks, !!!!!!!!!!!!!! mVideoView Complete")
            // Every completion is counted, whatever the mode. In training mode the count decides
            // when to stop.
            completedCount++
            if (getTrainingType() == TYPE_BATTLE) {
                releaseCamera()



                showSaveDialog(false)

            } else if (getTrainingType() == TYPE_TRAINING) {

                // With a repeat count of 3, the third completion ends training. Earlier
                // completions rewind and replay. The double-bang throws if the training data or
                // its repeat count is null.
                if (getTrainingData()?.getRepeatCount()!! == completedCount) {
                    finished = true
                    releaseCamera()

                    apiUploadView2.visibility = View.VISIBLE
                    saveTrainingResultJson()
                } else {
                    // Resets the frame index so that frame lookups restart at the first entry of
                    // the JSON data.
                    frameCount = 0
                    it.seekTo(0)
                    it.start()
                }

            }
        }


        videoView.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                showToast(
                    mActivity,
                    mActivity.resources.getString(R.string.text_error_empty_contents)
                )
                when (what) {
                    MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> BounceLog().e("wooks, MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra)
                    MediaPlayer.MEDIA_ERROR_SERVER_DIED -> BounceLog().e("wooks, MEDIA ERROR SERVER DIED " + extra)
                    MediaPlayer.MEDIA_ERROR_UNKNOWN -> BounceLog().e("wooks, MEDIA ERROR UNKNOWN " + extra)
                }
                // Returning true marks the error as handled. The player therefore does not go on
                // to call the completion listener.
                return true
            }
        })
    }

    private fun lockFocus() {
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder!!.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START
            )
            // Resets the tracked state before the trigger is sent, so the callback judges focus
            // from this request onward.
            captureState = afStateInactive
            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback,
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private var cameraId3: String? = null
    var captureSession: CameraCaptureSession? = null
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private val cameraLock = Semaphore(1)

    @SuppressLint("MissingPermission")
    private fun openCamera(width: Int, height: Int) {
        // The outputs must be set up first, because the camera id used below comes from them. The
        // double-bang throws if it is still null.
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        val manager = activity!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // With a single permit, only one open can run at a time. Waiting past 2.5 s raises an
            // exception instead of blocking forever.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            if (getTrainingType() == TYPE_BATTLE) {
                // The recorder exists only in battle mode and is created before the camera opens.
                mediaRecorder = MediaRecorder()
            }
            manager.openCamera(cameraId3!!, cameraStateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
    }

    lateinit private var cameraStateCallback: CameraDevice.StateCallback
    lateinit private var captureCallback: CameraCaptureSession.CaptureCallback

    private fun loadCurrentFrame() {

        BounceLog().e("wooks, getTrainingContentsData()?.getVideoJson() = " + getTrainingData()?.getVideoJson())
        val filename: String = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Bounce/" + Util().getFileNameFromURL(
            getTrainingData()?.getVideoJson()
        )




        val bufferedReader: BufferedReader =
            File(filename).bufferedReader()
        val text = bufferedReader.use {
            it.readText()
        }
        // The whole file is read and parsed again on each call.
        val resultsJsonObject = JSONObject(text)
        val dataJsonArray = resultsJsonObject.getJSONArray("data")

        // Throws a JSONException if frameCount is past the end of the "data" array.
        val resultJsonObject = dataJsonArray.getJSONObject(frameCount)

        this.resultJson = resultJsonObject
    }

    private lateinit var resultJson: JSONObject
    private fun pauseVideo() {
        videoView.pause()
    }

}
