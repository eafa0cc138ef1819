package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.Size
import android.widget.ProgressBar
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Camera2.AutoFocusHelper
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingResultData
import com.dalvato.bounce.Util.BounceLog
import java.nio.charset.Charset
import java.util.Comparator
import kotlin.math.roundToInt
import org.tensorflow.lite.examples.posenet.lib.Person

class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {

    private var isRecording = false
    private var isFocusLocked = false
    private var progressBar: ProgressBar? = null
    private var backgroundHandler: Handler? = null
    private var flashEnabled = false
    private var listener: OnMotionRecognitionFragmentListener? = null
    private var trainingType = 0
    private var activeArea: Rect? = null
    private lateinit var mActivity: Activity

    private var textureView: AutoFitTextureView? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var mCameraCharacteristics: CameraCharacteristics? = null

    private var cameraId2 = ""
    private val scoreThreshold: Float
    var previousFrameKeypoints: ArrayList<jointCoord>
    private var statusText: String? = null
    private var valueList: ArrayList<Double>? = null

    private val callbackHandler: MemoryLeakHandler
    private val afStateLocked: Int
    private val maxVideoHeight: Int

    private var afRegions: Array<MeteringRectangle>? = null
    private var aeRegions: Array<MeteringRectangle>? = null
    private var autoFocus = false
    private var afAvailable = false
    private val captureCallback: CameraCaptureSession.CaptureCallback

    fun setManualFocusAt(x: Int, y: Int) {
        val windowManager = mActivity.getWindowManager()
        val display = windowManager.getDefaultDisplay()
        val rotation = display.getRotation()

        val focusArray = FloatArray(2)
        // Normalized to 0..1 of the view, so the point does not depend on preview size.
        focusArray[0] = x.toFloat() / textureView!!.width
        focusArray[1] = y.toFloat() / textureView!!.height

        val m = Matrix()
        // Rotates about the view centre (0.5, 0.5) by the display rotation.
        m.setRotate(rotation.toFloat(), 0.5.toFloat(), 0.5.toFloat())
        m.mapPoints(focusArray)

        if (previewRequestBuilder != null) {
            // Set before the trigger, so takePicture captures directly instead of locking focus
            // again.
            isFocusLocked = true
            updateManualFocus(focusArray[0], focusArray[1])
            if (null != captureSession) {
                try {
                    // The START trigger goes out in one capture only; the repeating request
                    // carries IDLE so the trigger is not resent every frame.
                    previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                    captureSession!!.capture(previewRequestBuilder!!.build(), null, backgroundHandler)

                    previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                    captureSession!!.setRepeatingRequest(previewRequestBuilder!!.build(), null, backgroundHandler)
                } catch (e: CameraAccessException) {
                    BounceLog().e("jdoe, Failed to set manual focus." + e)
                } catch (e: IllegalStateException) {
                    BounceLog().e("jdoe, Failed to set manual focus." + e)
                }

            }
            // Runs even when there is no session or the trigger capture failed.
            scheduleTimeout()
        }
    }

    fun setVisibilityState(person: Person, frameCount: Int): ArrayList<jointCoord> {
        var coordList = arrayListOf<jointCoord>()
        var k = 0
        // Walks keypoints 0 through 16, so person.keyPoints must hold at least 17 entries.
        while (k <= 16) {
            val keypoint = person.keyPoints[k]
            // A score below the threshold marks the joint invisible (v = 0); at or above it gives
            // v = 1 with the detected position.
            if (keypoint.score < scoreThreshold) {  // 신뢰도가 낮아서 좌표를 없애야 하는 상황
                // This is zero only when the score rounds to 0, i.e. below 0.5: 0.3 gives 0, while
                // 0.6 gives 1 / 10 = 0.1.
                val noise = keypoint.score.roundToInt() / 10.toFloat() // 신뢰도가 0에 가까운 경우에는 노이즈로 판단.
                if (noise == 0f) {
                    // On the first frame there is no earlier pose, so the joint falls back to (0,
                    // 0).
                    if (frameCount == 1) { // 만약 첫 프레임에 해당하면
                        coordList.add(jointCoord(0, 0, 0))
                    } else {
                        // Reuses the last frame's position, so previousFrameKeypoints must already
                        // hold 17 entries from an earlier call.
                        coordList.add(jointCoord(0, previousFrameKeypoints[k].x, previousFrameKeypoints[k].y))
                    }
                } else {
                    // Scores from 0.5 up to the threshold keep the detected position while still
                    // being flagged invisible.
                    coordList.add(jointCoord(0, keypoint.position.x, keypoint.position.y))
                }
            } else {
                coordList.add(jointCoord(1, keypoint.position.x, keypoint.position.y))
            }
            k++
        }
        // Kept for the next call, which copies positions from it for joints scored near zero.
        previousFrameKeypoints = coordList
        return coordList
    }

    fun takePicture() {
        // With autofocus usable and not yet locked, the capture is scheduled first and then focus
        // is locked; otherwise it captures straight away.
        if (!this.isFocusLocked && this.autoFocus && this.afAvailable) {
            BounceLog().e("jdoe, takePicture lockFocus")
            scheduleCapture()
            lockFocus()
            return
        }
        BounceLog().e("jdoe, takePicture captureStill")
        takePicture2()
    }

    /**
     * Requires previewRequestBuilder to be set; the zero-weight regions also replace any regions
     * set by updateManualFocus.
     */
    fun updateAutoFocus() {
        if (autoFocus) {
            if (!afAvailable) {
                previewRequestBuilder!!.set(
                        CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            } else {
                if (isRecording) {
                    previewRequestBuilder!!.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                } else {
                    previewRequestBuilder!!.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                }
            }
        } else {
            previewRequestBuilder!!.set(
                    CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
        }

        afRegions = AutoFocusHelper.getZeroWeightRegion()
        aeRegions = AutoFocusHelper.getZeroWeightRegion()
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions)
    }

    /**
     * Needs mCameraCharacteristics with SENSOR_ORIENTATION present, or it throws.
     */
    fun updateManualFocus(x: Float, y: Float) {
        val sensorOrientation = mCameraCharacteristics!!.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        afRegions = AutoFocusHelper.afRegionsForNormalizedCoord(x, y, activeArea, sensorOrientation)
        aeRegions = AutoFocusHelper.aeRegionsForNormalizedCoord(x, y, activeArea, sensorOrientation)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions)
        // AUTO mode makes focus follow the given regions and the trigger, not a continuous scan.
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////// Internal Storage Methods ///////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    fun writeFile(context: Context?, str: String) {
        // A missing stream or a write error is printed and swallowed; the stream is closed after
        // every write.
        try {
            val logStream = getLogStream()!!
            val bytes = str.toByteArray(Charset.forName("utf-8"))
            logStream.write(bytes)
            logStream.flush()
            logStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // mActivity is set only when the host implements the listener; otherwise it stays
        // uninitialized and setManualFocusAt will throw.
        if (context is OnMotionRecognitionFragmentListener) {
            mActivity = context as Activity
            if (context is OnMotionRecognitionFragmentListener) {
                listener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnMotionRecognitionFragmentListener")
            }
        }
    }

    interface OnMotionRecognitionFragmentListener {
        fun onFinish()
        fun onTrainingFinish(trainingContentsData: TrainingLevelData, trainingResultData: TrainingResultData)
        fun onHelpScreen()
        fun onBattleFinish(trainingContentsData: TrainingLevelData, battleResultData: BattleResultData)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private const val ARG_DATA = "args_training_data"
        private const val ARG_TYPE = "args_type_data"

        /**
         * Training data and type travel in the arguments bundle under ARG_DATA and ARG_TYPE.
         */
        fun newInstance(trainingContentsData: TrainingLevelData, type: Int): MotionRecognitionFragment {
            val bundle = Bundle()
            val motionRecognitionFragment = MotionRecognitionFragment()
            bundle.putSerializable(ARG_DATA, trainingContentsData)
            bundle.putInt(ARG_TYPE, type)
            motionRecognitionFragment.setArguments(bundle)
            return motionRecognitionFragment
        }
    }

    fun updateFlash(requestBuilder: CaptureRequest.Builder) {
    }

    /**
     * v is 1 for a visible joint and 0 for one below the score threshold.
     */
    data class jointCoord(var v: Int, var x: Int, var y: Int)

    data class coord(var x: Int, var y: Int)

    data class pairs(var a: Int, var b: Int, var c: Int)

    /** Memory Leak Debug class */
    private class MemoryLeakHandler : Handler() {
        override fun handleMessage(msg: Message) {
            BounceLog().e("jdoe, [MemoryLeak] Handle Message + " + msg)
        }
    }

    /** Compares two `Size`s based on their areas.  */
    private class SizeAreaComparator : Comparator<Size> {
        /**
         * Two sides of 50000 give 2,500,000,000, past the Int limit of 2,147,483,647. Null sizes
         * throw.
         */
        override fun compare(lhs: Size?, rhs: Size?): Int {
            // We cast here to ensure the multiplications won't overflow
            return java.lang.Long.signum(lhs!!.width.toLong() * lhs.height - rhs!!.width.toLong() * rhs.height)
        }

    }

    class ErrorDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle): Dialog {
            val activity = activity
            // Pressing OK finishes the hosting activity.
            return AlertDialog.Builder(activity)
                    .setMessage(arguments.getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok) { _, _ -> activity.finish() }
                    .create()
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object {
            private const val ARG_MESSAGE = "message"

            fun newInstance(message: String?): ErrorDialog {

                val dialog = ErrorDialog()
                val args = Bundle()
                args.putString(ARG_MESSAGE, message)
                dialog.setArguments(args)
                return dialog
            }
        }
    }
}
