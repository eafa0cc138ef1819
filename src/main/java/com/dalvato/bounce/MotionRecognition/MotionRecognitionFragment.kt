package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.Size
import android.util.SparseIntArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import com.android.volley.RequestQueue
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AspectRatio
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Camera2.AutoFocusHelper
import com.dalvato.bounce.Camera2.CameraConstants
import com.dalvato.bounce.Camera2.SizeMap
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingResultData
import com.dalvato.bounce.Util.BounceLog
import java.io.File
import java.util.Comparator
import java.util.concurrent.Semaphore

import org.json.JSONObject
import org.tensorflow.lite.examples.posenet.ImageUtils
import org.tensorflow.lite.examples.posenet.lib.BodyPart
import org.tensorflow.lite.examples.posenet.lib.Posenet

class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {
    interface OnMotionRecognitionFragmentListener {
        fun onBattleFinish(trainingContentsData: TrainingLevelData, battleResultData: BattleResultData)
        fun onTrainingFinish(trainingContentsData: TrainingLevelData, trainingResultData: TrainingResultData)
        fun onFinish()
        fun onHelpScreen()
    }

    // Memory Leak
    private class MemoryLeakHandler : Handler() {
        override fun handleMessage(msg: Message) {
            BounceLog().e("wooks, [MemoryLeak] Handle Message + $msg")
        }
    }

    /**
     * Messages sent to this handler are only logged.
     */
    private val callbackHandler = MemoryLeakHandler()

    private var mClickView: View? = null
    private var loadingView: View? = null
    private var mCameraFrameView: View? = null
    var mTextureView: AutoFitTextureView? = null
    private var container: View? = null
    var factor = 1.0
    val lineWidth = 8.0f
    private var mTestScoreView: View? = null
    private var mVideoSize: Size? = null

    private lateinit var mRgbBytes: IntArray
    private var yuvBytes = arrayOfNulls<ByteArray>(3)
    private var requestQueue: RequestQueue? = null

    private var testScorePasTextView: TextView? = null
    private var testScoreJassTextView: TextView? = null
    private var testScoreJpssTextView: TextView? = null
    private var mStatusTextView: TextView? = null
    private var testScoreLineView: View? = null
    private var testScoreTextView: TextView? = null
    private var countImageView: ImageView? = null
    private var guideImageView: ImageView? = null
    private var apiUploadView: View? = null
    private var guideView: View? = null
    private var infoTextView: TextView? = null
    private var infoTextView2: TextView? = null
    private var testCountTextView: TextView? = null
    private var apiUploadView2: View? = null
    private var apiUploadTextView: TextView? = null
    private var apiUploadTextView2: TextView? = null
    private var guideView2: View? = null
    private var jointSurfaceView: SurfaceView? = null
    private var surfaceHolder: SurfaceHolder? = null

    private var videoView: VideoView? = null


    private var infoPanelView: View? = null
    private var bottomBarView: View? = null
    private var closeImageView: ImageView? = null
    private var helpImageView: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var videoConvertView: View? = null
    private var videoConvertPercentView: View? = null
    private var videoConvertPercentTextView: TextView? = null

    private var isEnabled = true

    private var afStateNone = 0
    private val afStateInactive = 1
    private val afStateScanning = 2
    private val afStateLocked = 3
    private val afStateDone = 4
    val threshold = 0.5
    private val scoreThreshold = 0.5f

    private var resultJson = JSONObject()
    private var frameCount = 0

    private var textToSpeech: TextToSpeech? = null

    private var isFocusLocked = false

    private var listener: OnMotionRecognitionFragmentListener? = null


    companion object {
        const val ARGS_TRAINING_DATA = "args_training_data"
        const val ARGS_TYPE_DATA = "args_type_data"
        private val bounceDirPath =
            Environment.getExternalStorageDirectory().absolutePath + "/Bounce/"


        /**
         * This lives in the companion, so one value is shared by every instance.
         */
        private var videoFileName = ""
        /**
         * The data goes into arguments rather than fields so it survives the fragment being
         * recreated.
         */
        fun newInstance(
            trainingContentsData: TrainingLevelData,
            type: Int
        ): MotionRecognitionFragment {
            val bundle = Bundle()
            val poseFragment = MotionRecognitionFragment()
            bundle.putSerializable(ARGS_TRAINING_DATA, trainingContentsData)
            bundle.putInt(ARGS_TYPE_DATA, type)
            poseFragment.arguments = bundle

            return poseFragment
        }

        /**
         * These maps are shared by all instances through the companion.
         */
        private val focusStateMap = SparseIntArray()
        private val exposureStateMap = SparseIntArray()
        private val lensFacingValues = SparseIntArray()
    }

    private class SizeAreaComparator : Comparator<Size> {
        override fun compare(lhs: Size?, rhs: Size?): Int {
            // The areas are multiplied as Long so large sizes cannot overflow Int. signum then
            // reduces the Long difference to -1, 0 or 1. A null Size throws.
            return java.lang.Long.signum(
                lhs!!.width.toLong() * lhs.height - rhs!!.width.toLong() * rhs.height
            )
        }
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            BounceLog().e("wooks, width = $width / height = $height")
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(
            surfaceTexture: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            BounceLog().e("wooks, onSurfaceTextureSizeChanged width = $width / height = $height")
        }

        // Returning true lets the TextureView release the SurfaceTexture itself. Clearing the
        // listener stops further callbacks.
        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            if (mTextureView != null) {
                mTextureView?.surfaceTextureListener = null
            }
            return true
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

        }
    }
    /**
     * Upper bounds of 1920 x 1080 for the recorded video size.
     */
    private val maxVideoWidth = 1920
    private val maxVideoHeight = 1080
    private val maxPercent = 100
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private var backgroundThread: HandlerThread? = null
    /**
     * A [Handler] for running tasks in the background.
     */
    private var backgroundHandler: Handler? = null
    private var imageReader: ImageReader? = null
    private var videoAbsolutePath: String? = null
    private var hasPreviewStarted = false


    private var completedCount = 0
    private var finished = false
    private var paint = Paint()
    private var flashEnabled = false
    /**
     * Eighteen entries, all starting at (0, 0, 0).
     */
    var jointCoords = arrayListOf(
        jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0),
        jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0),
        jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0),
        jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0),
        jointCoord(0, 0, 0), jointCoord(0, 0, 0)
    )
    private var angleHistory = ArrayList<Double>()

    // 새로운 Posenet 계산
    private var poseNet: Posenet? = null

    /**
     * The current state of camera state for taking pictures.
     *
     * @see .captureCallback
     */
    private var captureState = afStateNone

    /**
     * A [CameraCaptureSession] for camera preview.
     */
    private var captureSession: CameraCaptureSession? = null

    /**
     * A reference to the opened [CameraDevice].
     */
    private var cameraDevice: CameraDevice? = null

    /**
     * The [android.util.Size] of camera preview.
     */
    private var previewSize: Size? = null


    /**
     * [CaptureRequest.Builder] for the camera preview
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null

    private var previewRequest: CaptureRequest? = null

    private var cameraCharacteristics: CameraCharacteristics? = null

    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(currentCameraDevice: CameraDevice) {
            // Each outcome, whether opened, disconnected or error, releases cameraLock once.
            cameraLock.release()
            // The device is stored before the preview session is built so that the session setup
            // can use it.
            cameraDevice = currentCameraDevice

            createCameraPreviewSession()
        }

        override fun onDisconnected(currentCameraDevice: CameraDevice) {
            cameraLock.release()
            currentCameraDevice.close()
            cameraDevice = null
        }

        override fun onError(currentCameraDevice: CameraDevice, error: Int) {
            cameraLock.release()
            currentCameraDevice.close()
            cameraDevice = null
            // If the fragment is detached there is no activity to finish, so no toast is shown.
            val currentActivity = getActivity() ?: return
            showToast("Camera is error: $error")
            currentActivity.finish()
        }

    }

    private val  imageAvailableListener = object : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader?) {
            BounceLog().d("wooks, mOnImageAvailableListener" )

            // acquireLatestImage drops older queued frames and returns null when none is ready, so
            // a late callback only returns.
            val image: Image = reader!!.acquireLatestImage() ?: return

            copyYuvPlanes(image.planes, yuvBytes)

            // These assume copyYuvPlanes has filled all three planes: Y, U and V in that order.
            val yuvBytesY = yuvBytes[0]!!
            val yuvBytesU = yuvBytes[1]!!
            val yuvBytesV = yuvBytes[2]!!
            // The 640 x 480 size here and in both createBitmap calls must match the frames the
            // reader delivers. mRgbBytes must hold at least 640 * 480 = 307,200 ints, or
            // createBitmap throws.
            ImageUtils.convertYUV420ToARGB8888(
                yuvBytesY,
                yuvBytesU,
                yuvBytesV,
                640,
                480,
                image.planes[0].rowStride,
                image.planes[1].rowStride,
                image.planes[1].pixelStride,
                mRgbBytes)


            val bitmap = Bitmap.createBitmap(
                mRgbBytes,
                640,
                480,
                Bitmap.Config.ARGB_8888
            )

            val matrix = Matrix()
            // Mirror horizontally, then turn a quarter turn. The 640 x 480 landscape frame becomes
            // a 480 x 640 portrait bitmap.
            matrix.setScale(-1f, 1f)
            matrix.postRotate(90f)

            var rotatedBitmap =  Bitmap.createBitmap(bitmap, 0, 0, 640, 480, matrix, false)

            // The image is closed only after its planes have been copied out, which frees the
            // reader's buffer for the next frame. An exception before this line leaves the image
            // open.
            image.close()

            // 프레임 카운트가 0보다 큰경우 포즈넷 진행
            if(frameCount > 0) {
                processFrame(rotatedBitmap, frameCount)
            }
            frameCount++
        }

    }

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        // Advances the still-capture state from the focus and exposure states of a result
        private fun process(result: CaptureResult) {
            // The state is read once, so one result is judged against a single state even if a
            // branch changes captureState.
            val state = captureState
            if (state == afStateNone) {
                return
            }
            // Waits for autofocus to lock, locked or not in focus. If exposure has not converged
            // it starts precapture; otherwise it captures.
            if (state == afStateInactive) {
                val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                // A null AF state means the result carries no focus information, so the capture
                // goes ahead at once.
                if (afState == null) {
                    captureState = afStateDone
                    takePicture2()
                } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                ) {
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        triggerPrecapture()
                    } else {
                        captureState = afStateDone
                        takePicture2()
                    }
                }
            } else if (state == afStateScanning) {
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                    || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                ) {
                    captureState = afStateLocked
                }
            } else if (state == afStateLocked) {
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    // captureState is set before takePicture2 so that later results, whether
                    // partial or complete, match no branch and cannot capture a second time.
                    captureState = afStateDone
                    takePicture2()
                }
            }
        }

        // Partial results are fed through the same state machine, so a state change can take
        // effect before the full result arrives.
        override fun onCaptureProgressed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            partialResult: CaptureResult
        ) {
            process(partialResult)
        }

        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            process(result)
        }
    }

    /**
     * A [Semaphore] to prevent the app from exiting before closing the camera.
     */
    private val cameraLock = Semaphore(1)

    internal var autoFocus = true
    private var afAvailable = true
    private var flashSupported = true
    private var cameraState = 3
    private var facingSupported = true
    private var facing = 0

    private var logTag = ""
    private lateinit var cameraId: String

    private val sizeMap = SizeMap()
    private var aspectRatio: AspectRatio = CameraConstants.DEFAULT_ASPECT_RATIO
    /**
     * Both start with zero-weight regions, which the camera ignores for metering until real
     * regions are set.
     */
    private var afRegions: Array<MeteringRectangle> = AutoFocusHelper.getZeroWeightRegion()
    private var aeRegions: Array<MeteringRectangle> = AutoFocusHelper.getZeroWeightRegion()
    private var activeArea: Rect? = null


    private var activity: Activity? = null
    private var sensorOrientation = 0

    private var statusText = ""

    private var cameraId2: String = ""

    // 새로운 본 구조 추가
    private val bodyPartPairs = listOf(
        Pair(BodyPart.LEFT_WRIST, BodyPart.LEFT_ELBOW),
        Pair(BodyPart.LEFT_ELBOW, BodyPart.LEFT_SHOULDER),
        Pair(BodyPart.LEFT_SHOULDER, BodyPart.RIGHT_SHOULDER),
        Pair(BodyPart.RIGHT_SHOULDER, BodyPart.RIGHT_ELBOW),
        Pair(BodyPart.RIGHT_ELBOW, BodyPart.RIGHT_WRIST),
        Pair(BodyPart.LEFT_SHOULDER, BodyPart.LEFT_HIP),
        Pair(BodyPart.LEFT_HIP, BodyPart.RIGHT_HIP),
        Pair(BodyPart.RIGHT_HIP, BodyPart.RIGHT_SHOULDER),
        Pair(BodyPart.LEFT_HIP, BodyPart.LEFT_KNEE),
        Pair(BodyPart.LEFT_KNEE, BodyPart.LEFT_ANKLE),
        Pair(BodyPart.RIGHT_HIP, BodyPart.RIGHT_KNEE),
        Pair(BodyPart.RIGHT_KNEE, BodyPart.RIGHT_ANKLE)
    )


    /**
     * This clears the focus lock, reapplies the autofocus settings and re-sends the repeating
     * request so the change takes effect. It does nothing when there is no builder, and re-sends
     * nothing when there is no session.
     */
    private val autoFocusRunnable = object : Runnable {
        override fun run() {
            if (previewRequestBuilder == null) {
                return
            }
            isFocusLocked = false
            updateAutoFocus()
            try {
                if (captureSession != null) {
                    captureSession!!.setRepeatingRequest(previewRequestBuilder!!.build(), captureCallback, backgroundHandler)
                }
            } catch (e: CameraAccessException) {
                BounceLog().e("wooks, Failed to set manual focus.$e")
            }

        }

    }

    /**
     * bounceDirPath already ends in "/", and File collapses the doubled separator. A missing file
     * makes delete return false, which is not logged.
     */
    private fun deleteResultJsonFile() {
        val file = File("$bounceDirPath/Training_Result_Json.json")
        if (file.delete()) {
            BounceLog().d("wooks, Delete File Name = ${file.name}")
        }
    }


}
