package com.dalvato.bounce.MotionRecognition

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.SparseIntArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.android.volley.RequestQueue
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.poseEvaluation
import java.text.DecimalFormat

import kotlin.math.roundToInt

import org.json.JSONObject
import org.tensorflow.lite.examples.posenet.lib.BodyPart
import org.tensorflow.lite.examples.posenet.lib.Posenet

class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {

    private lateinit var activity: Activity
    private var surfaceHolder: SurfaceHolder? = null
    private lateinit var mClickView: View
    private lateinit var poseNet: Posenet
    private lateinit var requestQueue: RequestQueue
    private lateinit var textToSpeech: TextToSpeech
    private lateinit var videoConvertView: View

    private lateinit var infoTextView2: TextView
    private var jointSurfaceView: SurfaceView? = null
    private var cameraId2: String? = null
    private var cameraId3: String? = null
    private val scoreThreshold = 0f
    private var isEnabled = true

    private var hasPreviewStarted = false
    private var frameCount = 0
    private var completedCount = 0
    private var resultJson: JSONObject? = null

    private var flashEnabled = false
    private lateinit var mStatusTextView: TextView

    private var listener: OnMotionRecognitionFragmentListener? = null

    private lateinit var testScoreTextView: TextView
    private lateinit var testScoreJpssTextView: TextView
    private lateinit var testScoreJassTextView: TextView
    private lateinit var testScorePasTextView: TextView
    private lateinit var testCountTextView: TextView
    private lateinit var testScoreLineView: View
    private var angleHistory = ArrayList<Double>()


    /**
     * A [Handler] for camera capture callbacks and timeouts.
     */
    private var backgroundHandler: Handler? = null
    private val callbackHandler = MemoryLeakHandler()

    /**
     * Every message reaching this handler is only logged; callbackHandler is emptied after each
     * frame.
     */
    private class MemoryLeakHandler : Handler(){
        override fun handleMessage(msg: Message) {
            BounceLog().e("jdoe, [MemoryLeak] Handle Message + $msg")
        }
    }

    private val afStateNone = 0
    private val afStateScanning = 0
    private val afStateLocked = 0
    private var captureState = afStateNone
    private lateinit var captureCallback: CameraCaptureSession.CaptureCallback

    private val captureMessageWhat = 0


    private var previewWidth = 640
    private val lineWidth = 1.0f

    private var paint = Paint()

    private lateinit var bodyPartPairs: List<Pair<BodyPart, BodyPart>>

    /**
     * Estimates the pose in [bitmap], evaluates it and updates the score views.
     */
    @SuppressLint("SetTextI18n")
    private fun processFrame(bitmap: Bitmap, frameCount: Int) {
        val croppedBitmap = cropBitmapToSquare(bitmap)
        // Cropping to a square first keeps the aspect ratio when scaling to the 257x257 input
        // passed to PoseNet.
        val scaledBitmap: Bitmap = Bitmap.createScaledBitmap(croppedBitmap, 257, 257, true)

        val person = poseNet.estimateSinglePose(scaledBitmap)

        try {

            // The previous resultJson is passed in, so each evaluation can build on the last
            // stored result.
            val (visible_pos, poseJson, result) = poseEvaluation(
                frameCount,
                setVisibilityState(person,frameCount),
                resultJson
            )

            var grade:String

            cameraId2 = ""
            cameraId2 = result.toString()
            BounceLog().d("jdoe, Result JSON = $cameraId2")

            // Overwrites the 17 PoseNet keypoints with the evaluated visibility and positions, so
            // drawing uses the evaluated pose rather than the raw estimate.
            for(i in 0..16) {
                person.keyPoints[i].score = visible_pos[i].v * 1.0f
                person.keyPoints[i].position.x = visible_pos[i].x
                person.keyPoints[i].position.y = visible_pos[i].y
            }

            val JPSS = result.getJSONObject("result").getDouble("JPSS")
            val JASS = result.getJSONObject("result").getDouble("JASS")
            val PAS = result.getJSONObject("result").getDouble("PAS")

            angleHistory.add(PAS)
            // Keeps a rolling window of the last 10 PAS values: the 11th add drops the oldest, so
            // the size never exceeds 10 after this check.
            if (angleHistory.size == 11) {
                angleHistory.removeAt(0)
            }

            // Mean over 1 to 10 entries, which smooths frame-to-frame jitter in the displayed
            // score.
            val PASavg = angleHistory.average()

            val df = DecimalFormat("#0.00")
            // Rounds to two decimals before grading, so 0.758 becomes 0.76 and is graded
            // Excellent.
            val displayScore = df.format(PASavg).toDouble()

            var color_score = ContextCompat.getColor(activity, R.color.text_color_FF0000)


            // Grade bands are 0.76 and up for Excellent, 0.51 to below 0.76 for Good, and anything
            // lower for Bad.
            if (displayScore >= 0.76) {
                grade = "Excellent"
                color_score = ContextCompat.getColor(activity, R.color.text_color_02D634)
            } else if (displayScore >= 0.51) {
                grade = "Good"
                color_score = ContextCompat.getColor(activity, R.color.text_color_005aff)

            } else {
                grade = "Bad"
                color_score = ContextCompat.getColor(activity, R.color.text_color_FF0000)
            }

            BounceLog().e("jdoe, ======================================")
            BounceLog().e("jdoe, SCORE = $displayScore")
            BounceLog().e("jdoe, Frame Count = ${this.frameCount} / $grade")
            // Yields a percentage string, e.g. 0.76 becomes "76.00".
            val scorecal = String.format("%04.2f",displayScore * 100)
            BounceLog().e("jdoe, displayScore = $scorecal")

            val scorecal2 = scorecal.toFloat()

            testScoreTextView.text = "$grade"
            testScoreTextView.setTextColor(color_score)
            testScoreLineView.setBackgroundColor(color_score)
            testScoreJpssTextView.text = "JPSS = ${String.format("%.2f",JPSS)}"
            testScoreJassTextView.text = "JASS = ${String.format("%.2f",JASS)}"
            testScorePasTextView.text = "PAS = ${String.format("%.2f",PAS)}"
            testCountTextView.text = "Count = $completedCount"
            infoTextView2.setTextColor(color_score)
            // Shown as a whole percent, e.g. 0.76 becomes "76%".
            infoTextView2.text = "${displayScore.times(100).roundToInt()}%"

            // The pose is drawn only while the joint overlay is visible; the bitmap matches the
            // source frame size.
            if (jointSurfaceView!!.visibility == View.VISIBLE) {
                val canvas = surfaceHolder!!.lockCanvas()
                val screenshotBitmap =
                    Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                drawPose(canvas, person, screenshotBitmap, JPSS, JASS, PAS, displayScore, grade)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            BounceLog().e("jdoe, processImage Error : $e ")
            // Any failure in evaluation or drawing resets the frame counter field, not the
            // frameCount parameter.
            this.frameCount = 0
        }

        // Clear pending callbacks and messages so they do not pile up on the handler.
        callbackHandler.removeCallbacksAndMessages(null)


        // The status text is updated on the UI thread only when flash is off. The guide is
        // dismissed once the rounded person score exceeds 85, e.g. 0.86 gives 86.
        if (!flashEnabled){
            activity.runOnUiThread(Runnable {
                mStatusTextView.text = "${person.score.times(100).roundToInt()} %"

                if (person.score.times(100).roundToInt() > 85) {
                    dismissGuide()
                }
            })

        }


    }

    /**
     * Remove pending messages with [captureMessageWhat] from the background handler.
     */
    private fun removeTimeoutMessages() {
        // Only messages whose what equals captureMessageWhat are removed; posted runnables stay
        // queued.
        backgroundHandler?.removeMessages(captureMessageWhat)
    }

    private lateinit var autoFocusRunnable : Runnable


    /**
     * Reschedule [autoFocusRunnable] to run after 3 seconds.
     */
    private fun scheduleTimeout() {
        // Removing first leaves at most one pending autoFocusRunnable, so each call restarts the
        // 3000 ms wait.
        backgroundHandler!!.removeCallbacks(autoFocusRunnable)
        backgroundHandler!!.postDelayed(autoFocusRunnable, 3000)
    }

    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var captureSession: CameraCaptureSession? = null

    private fun triggerPrecapture() {
        try {
            // The AE precapture trigger is set on the shared builder, so later builds from it also
            // carry the trigger.
            previewRequestBuilder!!
                .set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            captureState = afStateScanning
            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun raiseVolume() {
        // Unmute the music stream
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // ADJUST_UNMUTE needs API level M. Flag 0 changes the music stream without showing
            // volume UI.
            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        }
    }

    private fun initPaint() {
        paint.color = Color.RED
        paint.textSize = 80.0f
        paint.strokeWidth = 8.0f
    }

    /**
     * Fill the rotation maps
     */
    private fun initRotationMaps() {
        // Rotation index 0 to 3 is mapped to degrees; the second map runs through the same indices
        // in the opposite order.
        focusStateMap.append(0, 90)
        focusStateMap.append(1, 0)
        focusStateMap.append(2, 270)
        focusStateMap.append(3, 180)

        exposureStateMap.append(0, 270)
        exposureStateMap.append(1, 180)
        exposureStateMap.append(2, 90)
        exposureStateMap.append(3, 0)
    }


    companion object {

        /**
         * Rotation index to degrees.
         */
        private val focusStateMap = SparseIntArray()

        private val exposureStateMap = SparseIntArray()
    }
}
