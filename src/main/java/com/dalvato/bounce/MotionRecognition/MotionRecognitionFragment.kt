/*
 * Runs a pose-scoring session on the camera while a reference video plays. The 640x480 YUV frames
 * from an ImageReader are turned into mirrored, upright bitmaps, cropped square, passed through
 * Posenet and scored against the entry of a reference JSON file that matches the frame counter.
 * Each scored frame updates a grade, a rolling percentage and an optional skeleton overlay, and
 * replaces the result JSON that is written to the Bounce folder and uploaded when the session
 * ends. A training ends after the video has played repeatCount times; a battle also records the
 * camera to MP4 and, once the user confirms, flips the recording with Mp4Composer and uploads it
 * with the result. Camera callbacks, frames and scoring run on a HandlerThread that startPreview
 * starts and releaseCamera stops, and cameraLock keeps opening and closing the device from
 * overlapping. The host activity must implement OnMotionRecognitionFragmentListener and learns
 * through it how each session ended.
 */
package com.dalvato.bounce.MotionRecognition

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.ContentResolver
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.AudioManager
import android.media.Image
import android.media.ImageReader
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.daasuu.mp4compose.composer.Mp4Composer
import com.dalvato.bounce.Base.BounceActivity.Companion.TYPE_BATTLE
import com.dalvato.bounce.Base.BounceActivity.Companion.TYPE_TRAINING
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AspectRatio
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Camera2.AutoFocusHelper
import com.dalvato.bounce.Camera2.CameraConstants
import com.dalvato.bounce.Camera2.SizeMap
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingResultData
import com.dalvato.bounce.Dialog.BounceCustomPopup
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.BounceManager
import com.dalvato.bounce.Util.ErrorRequest
import com.dalvato.bounce.Util.MAPP
import com.dalvato.bounce.Util.SharedPreferencesUtil
import com.dalvato.bounce.Util.Util
import com.dalvato.bounce.Util.poseEvaluation

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.OutputStream
import java.net.URISyntaxException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlin.Pair
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONObject
import org.tensorflow.lite.examples.posenet.ImageUtils
import org.tensorflow.lite.examples.posenet.lib.BodyPart
import org.tensorflow.lite.examples.posenet.lib.Person
import org.tensorflow.lite.examples.posenet.lib.Posenet
import org.tensorflow.lite.examples.posenet.lib.Position

/**
 * Open so a subclass can supply another evaluatePose or recordingCallback. As the TextToSpeech
 * init listener it receives onInit from the engine started in onCreate, and there it speaks the
 * opening prompt.
 */
open class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {
    /**
     * Callbacks the host activity must implement; attaching to a host without them throws.
     * onBattleFinish and onTrainingFinish fire only after a successful upload, with the level data
     * from the arguments and the server's parsed result. onFinish is called for a cancelled save,
     * a failed upload, an empty result, the back image, a camera error popup and a training left
     * in onPause. onHelpScreen fires from the help image.
     */
    interface OnMotionRecognitionFragmentListener {
        fun onBattleFinish(trainingContentsData: TrainingLevelData, battleResultData: BattleResultData)
        fun onTrainingFinish(trainingContentsData: TrainingLevelData, trainingResultData: TrainingResultData)
        fun onFinish()
        fun onHelpScreen()
    }

    // Memory Leak
    private class MemoryLeakHandler : Handler() {
        /**
         * Only logs the message it receives; nothing else is done with it.
         */
        override fun handleMessage(msg: Message) {
            BounceLog().e("wooks, [MemoryLeak] Handle Message + $msg")
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment. processFrame and stopBackgroundThread clear all of its pending
     * callbacks and messages by passing a null token.
     */
    private val callbackHandler = MemoryLeakHandler()

    private lateinit var mClickView: View
    private lateinit var loadingView: View
    private lateinit var mCameraFrameView: View
    private var textureView: AutoFitTextureView? = null
    private lateinit var mContainer: View
    /**
     * Ratio of the screen width to the 768-pixel reference width, set in initViews. drawPose
     * multiplies every keypoint coordinate and the 768x1024 bitmap area by it. On a
     * 1080-pixel-wide screen it is 1080 / 768 = 1.40625.
     */
    var scaleFactor = 0.0
    /**
     * Radius in pixels of each keypoint circle drawn by drawPose.
     */
    val lineWidth = 8.0f
    private lateinit var mTestScoreView: View
    /**
     * Recording size picked by chooseVideoSize in setUpCameraOutputs. setUpMediaRecorder
     * dereferences it, so the camera outputs must be set up before a recording starts.
     */
    private var mVideoSize: Size? = null

    /**
     * ARGB output of the YUV conversion. setUpCameraOutputs allocates it with one entry per
     * preview pixel, and every frame reuses it. Both the conversion and Bitmap.createBitmap read
     * it as a 640x480 frame, so it must hold at least 307,200 entries.
     */
    private lateinit var mRgbBytes: IntArray
    /**
     * One buffer each for the Y, U and V planes. copyYuvPlanes creates each entry at its plane's
     * buffer capacity on the first frame and overwrites it in place on later frames.
     */
    private var yuvBytes = arrayOfNulls<ByteArray>(3)
    /**
     * Volley queue created in onCreate, passed to both upload requests and stopped in onDestroy.
     */
    private lateinit var requestQueue: RequestQueue

    private lateinit var testScorePasTextView: TextView
    private lateinit var testScoreJassTextView: TextView
    private lateinit var testScoreJpssTextView: TextView
    private lateinit var mStatusTextView: TextView
    private lateinit var testScoreLineView: View
    private lateinit var testScoreTextView: TextView
    private lateinit var countImageView: ImageView
    private lateinit var scoreImageView: ImageView
    private lateinit var mApiUploadView: View
    private lateinit var guideView: View
    private lateinit var infoTextView: TextView
    private lateinit var rateTextView: TextView
    private lateinit var testCountTextView: TextView
    private lateinit var trainingUploadView: View
    private lateinit var apiUploadTextView: TextView
    private var guideView2: View? = null
    /**
     * Overlay on which drawPose paints the skeleton. It keeps the layout's visibility unless
     * MAPP.IS_SKELETON_VISIBLE_MODE is true, and processFrame draws on it only while it is
     * visible.
     */
    private var jointSurfaceView: SurfaceView? = null
    private var surfaceHolder: SurfaceHolder? = null

    private lateinit var videoView: VideoView

    private var infoPanelView: View? = null
    private lateinit var bottomBarView: View
    private var closeImageView: ImageView? = null
    private lateinit var mHelpImageView: ImageView
    private lateinit var mHelpWordView: View
    private var progressBar: ProgressBar? = null
    private lateinit var mVideoConvertView: View
    private lateinit var videoConvertPercentView: View
    private lateinit var videoConvertPercentTextView: TextView
    private lateinit var mCameraFrameGuideView: View
    private lateinit var mVideoConvertProgressBar: ProgressBar
    private lateinit var mVideoFrontView: View
    private lateinit var mBackImageView: ImageView
    private lateinit var mNextTextView: TextView
    private lateinit var mScoreView: View

    /**
     * Chooses which preview the next tap on mClickView enlarges. When true the camera frame grows;
     * when false the video frame grows. Each tap flips it.
     */
    private var isEnabled = true

    /**
     * Capture-state values read by captureCallback.process. captureState starts at statePreview,
     * and in that state process returns without doing anything.
     */
    private var statePreview = 0
    private val stateWaitingLock = 1
    private val stateWaitingPrecapture = 2
    private val stateWaitingNonPrecapture = 3
    private val statePictureTaken = 4
    /**
     * The Message.what value shared by scheduleCapture, removeTimeoutMessages and the background
     * handler. When the handler's handleMessage sees it, a still capture is forced.
     */
    private val captureMessageWhat = MSG_CAPTURE_STILL
    val threshold = 0.5
    /**
     * setVisibilityState marks a keypoint visible only when its Posenet score is at least 0.5.
     */
    private val scoreThreshold = 0.5f

    /**
     * The reference entry for the current frame, which is data[frameCount] of the reference JSON.
     * loadCurrentFrame replaces it, and processFrame passes it to evaluatePose.
     */
    private var resultJson = JSONObject()
    /**
     * Counts the camera frames delivered to imageAvailableListener, and frames are scored only
     * while it is above zero. It is reset to 0 when the countdown ends, when a training loop
     * restarts and when scoring throws. A frame that arrives while it is 0 is not scored, and the
     * next one is scored against data[1].
     */
    private var frameCount = 0

    private lateinit var textToSpeech: TextToSpeech

    /**
     * Set by setManualFocusAt and cleared by autoFocusRunnable. While it is true, takePicture
     * skips the focus-lock sequence.
     */
    private var isFocusLocked = false

    private lateinit var listener: OnMotionRecognitionFragmentListener

    companion object {
        const val ARGS_TRAINING_DATA = "args_training_data"
        const val ARGS_TYPE_DATA = "args_type_data"
        /**
         * Root folder for the reference video and JSON, the recorded MP4 and the result JSON. The
         * path already ends with a slash.
         */
        private val bounceDirPath =
            Environment.getExternalStorageDirectory().absolutePath + "/Bounce/"

        /**
         * Held in the companion object, so every instance shares it. createVideoFilePath sets it
         * to "bounce_" plus the current time in milliseconds. The conversion, the cancel path and
         * onPause all rebuild file paths from it.
         */
        private var videoFileName = ""
        /**
         * Stores the level data as a Serializable and the session type under fixed keys, which
         * getTrainingData and getTrainingType read back. The upload and completion paths unwrap
         * the level data with !!, so a fragment that plays a session needs these arguments.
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
         * Filled by initRotationMaps. Both maps turn Surface rotation constants 0 to 3 into
         * degrees, and getRotationDegrees and setUpMediaRecorder read them.
         */
        private val defaultOrientations = SparseIntArray()
        private val inverseOrientations = SparseIntArray()
        /**
         * setUpCameraOutputs looks up the wanted LENS_FACING here by facing. SparseIntArray.get
         * returns 0 for a missing key, and this class never adds entries. The lookup therefore
         * always gives 0, which is the value of LENS_FACING_FRONT.
         */
        private val lensFacingValues = SparseIntArray()

        private const val MSG_CAPTURE_STILL = 1001

        /**
         * Returns a fragment with no arguments, so getTrainingData and getTrainingType return null
         * for it.
         */
        fun newInstance(): MotionRecognitionFragment {
            return MotionRecognitionFragment()
        }
    }

    /**
     * Orders sizes by pixel area. The products are taken as Long so large sizes cannot overflow
     * Int, and signum turns the difference into -1, 0 or 1. For example, 1920x1080 against
     * 1280x720 gives signum(2,073,600 - 921,600) = 1. A null size throws at the !! operators.
     */
    private class SizeAreaComparator : Comparator<Size> {
        override fun compare(lhs: Size?, rhs: Size?): Int {
            return java.lang.Long.signum(
                lhs!!.width.toLong() * lhs.height - rhs!!.width.toLong() * rhs.height
            )
        }
    }

    /**
     * startPreview installs this listener only when the TextureView has no surface yet. The camera
     * is then opened from onSurfaceTextureAvailable with the surface's size.
     */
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

        // Detaches this listener from the view. Returning true lets the TextureView release the
        // SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            if (textureView != null) {
                textureView?.surfaceTextureListener = null
            }
            return true
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

        }
    }
    /**
     * Limits passed through setUpCameraOutputs and applied by chooseVideoSize. A recording size
     * must fit within 1920x1080 in both dimensions.
     */
    private val maxVideoWidth = 1920
    private val maxVideoHeight = 1080
    private val maxPercent = 100
    /**
     * openCamera creates it only for battle sessions, and setUpMediaRecorder configures and
     * prepares it. It starts once the recording session is configured, and closeCamera releases
     * and clears it.
     */
    protected var mMediaRecorder: MediaRecorder? = null
    /**
     * Set to true at the start of startRecording and to false when conversion completes. While it
     * is true, updateAutoFocus picks continuous-video focus. onPause offers the recording cleanup
     * for a battle only when it is true.
     */
    private var isRecording = false
    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private var backgroundThread: HandlerThread? = null
    /**
     * A [Handler] for running tasks in the background.
     */
    internal var backgroundHandler: Handler? = null
    /**
     * A 640x480 YUV reader whose surface is a target of the preview, recording and still requests,
     * so pose frames keep arriving in every mode. closeCamera closes and clears it.
     */
    private var imageReader: ImageReader? = null
    /**
     * The path handed to MediaRecorder.setOutputFile. The conversion and the delete paths build
     * the same path again from bounceDirPath and videoFileName.
     */
    private var videoFilePath: String? = null
    /**
     * Stops a second confirm from starting a second composer while one is running. It is cleared
     * on completion, cancel or failure.
     */
    private var isConverting = false

    /**
     * Number of times the reference video has played to the end. A training session ends when this
     * equals repeatCount.
     */
    private var completedCount = 0
    /**
     * Set to true once a training session reaches its last play, and cleared by playVideo. onPause
     * deletes the battle recording after one second only while it is false.
     */
    private var finished = false
    private var paint = Paint()
    /**
     * False until dismissGuide runs. While it is false, processFrame shows the Posenet person
     * score on mStatusTextView and calls dismissGuide once that score rounds above 85 percent.
     */
    private var flashEnabled = false
    /**
     * Joints of the previous frame, starting as 18 invisible joints at (0, 0). setVisibilityState
     * reads it to carry forward the positions of joints that drop out, then replaces it with its
     * own 17-entry list.
     */
    var jointCoords = arrayListOf(
        jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0),
        jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0),
        jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0),
        jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0), jointCoord(0, 0, 0),
        jointCoord(0, 0, 0), jointCoord(0, 0, 0)
    )
    /**
     * Rolling window of PAS values, holding at most the last 10. Its average is the score that is
     * displayed and graded.
     */
    private var angleHistory = ArrayList<Double>()

    // 새로운 Posenet 계산
    private lateinit var poseNet: Posenet

    /**
     * The current state of camera state for taking pictures.
     *
     * @see .captureCallback
     */
    private var captureState = statePreview

    /**
     * A [CameraCaptureSession] for camera preview.
     */
    internal var captureSession: CameraCaptureSession? = null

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
    internal var previewRequestBuilder: CaptureRequest.Builder? = null

    /**
     * The last request built for the repeating preview or recording. triggerAutoFocus resumes it
     * after a still capture.
     */
    internal var previewRequest: CaptureRequest? = null

    /**
     * Characteristics of the camera chosen in setUpCameraOutputs. During the search it holds each
     * inspected camera in turn; after a match it describes the camera that openCamera opens. The
     * focus and flash checks and updateManualFocus read it.
     */
    private var mCameraCharacteristics: CameraCharacteristics? = null

    /**
     * Every callback releases cameraLock, which openCamera took with tryAcquire before calling
     * CameraManager.openCamera; without that release the next open or close would wait. onOpened
     * stores the device and builds the preview session straight away.
     */
    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(currentCameraDevice: CameraDevice) {
            cameraLock.release()
            cameraDevice = currentCameraDevice

            createCameraPreviewSession()
        }

        override fun onDisconnected(currentCameraDevice: CameraDevice) {
            cameraLock.release()
            currentCameraDevice.close()
            cameraDevice = null
        }

        // On a device error the camera is closed. If the fragment still has a host activity, a
        // toast is shown and that activity is finished.
        override fun onError(currentCameraDevice: CameraDevice, error: Int) {
            cameraLock.release()
            currentCameraDevice.close()
            cameraDevice = null
            val currentActivity = getActivity() ?: return
            showToast("Camera is error: $error")
            currentActivity.finish()
        }

    }

    /**
     * Runs on the background camera thread because setUpCameraOutputs registers it with
     * backgroundHandler. Each YUV frame becomes a mirrored, upright bitmap. Once counting has
     * started, the bitmap goes to processFrame on the same thread.
     */
    private val  imageAvailableListener = object : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader?) {
            BounceLog().d("wooks, mOnImageAvailableListener" )

            // acquireLatestImage skips older queued frames, so slow pose processing drops frames
            // instead of backing up. When no frame is ready it returns null and the callback ends.
            val image: Image = reader!!.acquireLatestImage() ?: return

            copyYuvPlanes(image.planes, yuvBytes)

            val yuvBytesY = yuvBytes[0]!!
            val yuvBytesU = yuvBytes[1]!!
            val yuvBytesV = yuvBytes[2]!!
            // The size is fixed at 640x480 to match the ImageReader. The U and V planes both use
            // the row and pixel strides of plane 1.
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

            // Mirrors horizontally and then rotates by 90 degrees, so the 640x480 landscape frame
            // becomes a 480x640 portrait bitmap.
            val matrix = Matrix()
            matrix.setScale(-1f, 1f)
            matrix.postRotate(90f)

            var rotatedBitmap =  Bitmap.createBitmap(bitmap, 0, 0, 640, 480, matrix, false)

            // Returns the image to the reader, which can hold only two. The pixels were already
            // copied into yuvBytes, so nothing after this reads the image.
            image.close()

            // 프레임 카운트가 0보다 큰경우 포즈넷 진행
            if(frameCount > 0) {
                processFrame(rotatedBitmap, frameCount)
            }
            // Incremented even for frames that are not scored. After any reset to 0, one increment
            // makes it 1, and the next frame is scored against data[1].
            frameCount++
        }

    }

    /**
     * Drives the still-capture sequence started by lockFocus or triggerPrecapture. Each partial or
     * final result passes through process, which moves captureState from waiting for focus, to
     * waiting for exposure, and finally to statePictureTaken when it calls captureStillPicture.
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        // Advances the still-capture state from the focus and exposure states of a result
        private fun process(result: CaptureResult) {
            val state = captureState
            if (state == statePreview) {
                return
            }
            // With no autofocus state there is no focus to wait for, so the picture is taken
            // directly. Once focus reports either locked state, the exposure state decides:
            // converged or absent captures now, and anything else starts precapture metering
            // first.
            if (state == stateWaitingLock) {
                val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                if (afState == null) {
                    captureState = statePictureTaken
                    captureStillPicture()
                } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                ) {
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        triggerPrecapture()
                    } else {
                        captureState = statePictureTaken
                        captureStillPicture()
                    }
                }
            } else if (state == stateWaitingPrecapture) {
                // Waits until exposure reports PRECAPTURE or FLASH_REQUIRED, or gives no state,
                // which shows the trigger took effect. It then waits for precapture to finish.
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                    || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                ) {
                    captureState = stateWaitingNonPrecapture
                }
            } else if (state == stateWaitingNonPrecapture) {
                // A precapture still in progress keeps waiting. Any other exposure state, or none,
                // means metering has ended, so the picture is taken.
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    // captureState is set before captureStillPicture so that later results, whether
                    // partial or complete, match no branch and cannot capture a second time.
                    captureState = statePictureTaken
                    captureStillPicture()
                }
            }
        }

        // Partial results are processed as well, so a state change is seen as soon as the camera
        // reports it rather than only when the whole result completes.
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

    /**
     * Set by checkAutoFocusSupport. When it is false, updateAutoFocus turns AF off and takePicture
     * captures without locking focus.
     */
    private var afAvailable = true
    /**
     * Set by checkFlashSupport from FLASH_INFO_AVAILABLE. It is false when the camera reports
     * nothing.
     */
    private var flashSupported = true
    private var cameraState = 3
    /**
     * True when the device reports more than one camera.
     */
    private var facingSupported = true
    /**
     * Changing the facing while a camera is open closes the camera, stops the background thread
     * and starts a new preview. initViews sets it before any camera is open, so there the value is
     * only stored.
     */
    var facing: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (isCameraOpened()) {
                releaseCamera()
                startPreview()
            }
        }
    /**
     * Applies the focus mode to the preview builder again and restarts the repeating request. If
     * the camera refuses, the flag flips back so it still describes the running request. With no
     * builder or session yet, only the flag changes.
     */
    var autoFocus: Boolean = true
        set(value) {
            if (field == value) {
                return
            }
            field = value
            previewRequestBuilder?.apply {
                updateAutoFocus()
                captureSession?.apply {
                    try {
                        setRepeatingRequest(build(), captureCallback, backgroundHandler)
                    } catch (e: CameraAccessException) {
                        field = !field // Revert
                    }
                }
            }
        }
    /**
     * Works like autoFocus: updateFlash is applied to the builder and the repeating request is
     * restarted. On a CameraAccessException the previous value is restored.
     */
    var flash: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            val lastFlash = field
            field = value
            previewRequestBuilder?.apply {
                updateFlash(this)
                captureSession?.apply {
                    try {
                        setRepeatingRequest(build(), captureCallback, backgroundHandler)
                    } catch (e: CameraAccessException) {
                        field = lastFlash // Revert
                    }
                }
            }
        }

    private var logTag = ""
    private var openCameraId: String? = null

    /**
     * chooseOptimalSize fills it with every size that fits the limits. getSupportedAspectRatios
     * and setAspectRatio read the ratios it has collected.
     */
    private val sizeMap = SizeMap()
    /**
     * Target ratio for choosing the picture, video and optimal preview sizes. When no size
     * matches, chooseOptimalSize may replace it with 4:3 or with the ratio of the first choice.
     */
    private var aspectRatio: AspectRatio = CameraConstants.DEFAULT_ASPECT_RATIO
    /**
     * Zero-weight regions, so focus and exposure metering use the whole frame until
     * updateManualFocus sets regions around a tapped point. updateAutoFocus resets both.
     */
    private var afRegions: Array<MeteringRectangle> = AutoFocusHelper.getZeroWeightRegion()
    private var aeRegions: Array<MeteringRectangle> = AutoFocusHelper.getZeroWeightRegion()
    /**
     * Sensor crop region at zoom 1, used to map normalized tap coordinates to metering regions.
     */
    private var activeArea: Rect? = null

    /**
     * Set in onAttach and read throughout the class. Because it is lateinit, using the fragment
     * before attach throws.
     */
    private lateinit var activity: Activity
    /**
     * Read from the chosen camera in setUpCameraOutputs. getRotationDegrees adds it, and
     * setUpMediaRecorder uses it to pick an orientation map.
     */
    private var sensorOrientation = 0

    private var statusText = ""

    /**
     * The latest evaluation result as a JSON string, overwritten by every scored frame, so only
     * the last one is written to the result file. An empty string means no frame was scored, and
     * then both save paths skip writing.
     */
    private var mTrainingAndBattleEndJson: String? = ""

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
     * scheduleTimeout posts this 3 seconds after a manual focus. It clears the manual lock,
     * restores the automatic focus mode with whole-frame regions and restarts the repeating
     * request. With no builder yet it does nothing.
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
     * Called after every upload outcome. File.delete returns false for a missing file, and only a
     * successful delete is logged.
     */
    private fun deleteTrainingResultFile() {
        val file = File("$bounceDirPath/Training_Result_Json.json")
        if (file.delete()) {
            BounceLog().d("wooks, Delete File Name = ${file.name}")
        }
    }

    private var previewWidth = 640

    /**
     * Draws one frame of the skeleton overlay on a canvas that processFrame got from lockCanvas.
     * It clears the canvas, stretches the bitmap to the scaled 768x1024 area, then draws the
     * visible keypoints, the bones, the three scores and the grade, and posts the canvas.
     */
    private fun drawPose(canvas: Canvas, person: Person, bitmap: Bitmap, jpss: Double, jass: Double, pas: Double, score: Double, grade: String) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val screenWidth = 768
        val screenHeight = 1024
        var left = 0F
        var top = 0F

        // the bitmap is scaled with the factor read before initPaint() runs
        val scale = scaleFactor
        initPaint()
        canvas.drawBitmap(
                bitmap,
                Rect(0, 0, bitmap.width, bitmap.height), Rect(0, 0, (screenWidth * scale).toInt(), (screenHeight * scale).toInt()), paint)

        // Draws only keypoints whose score is exactly 1.0. Before calling here, processFrame
        // replaced each score with the 0 or 1 visibility from evaluatePose.
        for ((index) in person.keyPoints.withIndex()) {
            if (person.keyPoints[index].score == 1.0f) {
                val position: Position = person.keyPoints[index].position
                canvas.drawCircle(
                        position.x.toFloat() * scaleFactor.toFloat(),
                        position.y.toFloat() * scaleFactor.toFloat(),
                        lineWidth,
                        paint)
            }
        }

        // A bone is drawn only when both of its joints are visible. left and top stay 0, so no
        // offset is added.
        for (line in bodyPartPairs) {
            val isFirstVisible = person.keyPoints[line.first.ordinal].score == 1.0f
            val isSecondVisible = person.keyPoints[line.second.ordinal].score == 1.0f
            if (isFirstVisible && isSecondVisible) canvas.drawLine(
                    person.keyPoints[line.first.ordinal].position.x.toFloat() * scaleFactor.toFloat() + left,
                    person.keyPoints[line.first.ordinal].position.y.toFloat() * scaleFactor.toFloat() + top,
                    person.keyPoints[line.second.ordinal].position.x.toFloat() * scaleFactor.toFloat() + left,
                    person.keyPoints[line.second.ordinal].position.y.toFloat() * scaleFactor.toFloat() + top, paint)
        }

        // The text positions are fixed canvas pixels and are not scaled like the joints.
        canvas.drawText(String.format("JPSS: %.2f", jpss), 15.0f, 115.0f, paint)
        canvas.drawText(String.format("JASS: %.2f", jass), 15.0f, 215.0f, paint)
        canvas.drawText(String.format("PAS: %.2f", pas), 15.0f, 315.0f, paint)
        canvas.drawText(String.format("Score: %.2f", score), 515.0f, 115.0f, paint)
        canvas.drawText(grade, 515.0f, 215.0f, paint)

        // Releases the canvas locked in processFrame and shows what was drawn. Every lockCanvas
        // has to be matched by this call.
        surfaceHolder!!.unlockCanvasAndPost(canvas)
    }

    /**
     * Copies each plane's ByteBuffer into the matching array with ByteBuffer.get(ByteArray), which
     * fills the whole array starting at the buffer's position. The arrays are created once at the
     * first frame's buffer capacities and reused, so that first frame fixes their sizes.
     */
    private fun copyYuvPlanes(planes: Array<Image.Plane>, yuvBytes: Array<ByteArray?>) {
        val numPlanes = planes.size
        for (i in 0 until numPlanes) {
            val buffer: ByteBuffer = planes[i].buffer
            if (yuvBytes[i] == null) {
                yuvBytes[i] = ByteArray(buffer.capacity())
            }
            buffer[yuvBytes[i]!!]
        }
    }

    /**
     * Sends the converted video and the result file to BounceManager's battle result request. If
     * getInstance returns null, no request is made and no callback fires. Every callback hides the
     * upload view and deletes the result file before telling the host how the upload ended.
     */
    private fun uploadBattleResult(videoUri: Uri, fileName: String, resultFile: File) {

        BounceManager().getInstance()?.getBattleResult(
                requestQueue,
                object : BounceManager.RequestListener<BattleResultData> {
                    override fun onFail(errorMsg: String?) {
                        mApiUploadView.visibility = View.GONE
                        BounceLog().d("jsmith, errorMsg = ${errorMsg}")
                        deleteTrainingResultFile()
                        listener.onFinish()
                    }
                    override fun onFail(errorCode: Int?) {
                        mApiUploadView.visibility = View.GONE
                        deleteTrainingResultFile()
                        // The email error shows its own message, and the listed server errors
                        // share a generic server message. Any other code finishes without a toast.
                        when (errorCode) {
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_EMAIL_ERROR -> {
                                showToast(activity, activity.resources.getString(R.string.text_error_checked_email))
                            }
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_LEVEL_INVERT_INTEGER_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_UPLOAD_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_NOT_ONE_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_FILE_MOVE_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_CURRENT_LEVEL_SELECT_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_RESULT_INSERT_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_UPDATE_ERROR -> {
                                showToast(activity, activity.resources.getString(R.string.text_server_error))
                            }
                        }
                        listener.onFinish()
                    }

                    override fun onSuccess(resultData: BattleResultData) {
                        mApiUploadView.visibility = View.GONE
                        deleteTrainingResultFile()
                        // getTrainingData is unwrapped with !!, so this depends on the fragment
                        // having been built with level data.
                        listener.onBattleFinish(getTrainingData()!!, resultData)
                    }
                },
                MAPP.LOGIN_DATA.webToken,
                MAPP.LOGIN_DATA.email,
                getTrainingData()!!.IDX,
                fileName,
                videoUri,
                Uri.fromFile(resultFile),
                activity)
    }

    /**
     * Content URIs ask the ContentResolver, and any other URI is looked up by its lower-cased file
     * extension; a file URI ending in .mp4 gives video/mp4. The save methods only log the result.
     */
    private fun getMimeType(uri: Uri): String? {
        val mimeType: String? =
                if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                    val cr: ContentResolver = activity.contentResolver
                    cr.getType(uri)
                } else {
                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(
                            uri.toString())
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase())
                }
        return mimeType
    }

    private fun getRotationDegrees(rotation: Int): Int {
        // Adds the rotation mapped for this key, the sensor orientation and a fixed 270, then
        // wraps into 0..359. For example, a mapped 90 with a sensor orientation of 90 gives (90 +
        // 90 + 270) % 360 = 90. A key missing from the map counts as 0, so initRotationMaps must
        // have filled defaultOrientations.
        return (defaultOrientations.get(rotation) + sensorOrientation + 270) % 360
    }

    /**
     * With no arguments the result is null. A missing key also gives null, but a value of another
     * type fails at the cast.
     */
    private fun getTrainingData(): TrainingLevelData? {
        val arguments = arguments
        return if (arguments != null) {
            arguments.getSerializable(ARGS_TRAINING_DATA) as TrainingLevelData?
        } else {
            null
        }
    }

    /**
     * Training version of uploadBattleResult. The result file and the level number go to
     * BounceManager's training request, and each callback hides the upload view and deletes the
     * file before calling the host.
     */
    private fun uploadTrainingResult(filePath: File) {
        BounceLog().e("jdoe, getTrainingData()!!.number = " + getTrainingData()!!.number)

        BounceManager().getInstance()?.getTrainingResult(requestQueue, object : BounceManager.RequestListener<TrainingResultData> {
            override fun onSuccess(resultData: TrainingResultData) {
                mApiUploadView.visibility = View.GONE
                deleteTrainingResultFile()
                listener.onTrainingFinish(getTrainingData()!!, resultData)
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
                listener.onFinish()
            }

            override fun onFail(errorMsg: String?) {
                mApiUploadView.visibility = View.GONE
                BounceLog().d("jdoe, errorMsg = " + errorMsg)
                deleteTrainingResultFile()
                listener.onFinish()
            }
        }, MAPP.LOGIN_DATA.webToken, MAPP.LOGIN_DATA.email, getTrainingData()!!.number, Uri.fromFile(filePath), activity)
    }

    /**
     * Null only when there are no arguments. A bundle without the key gives 0.
     */
    private fun getTrainingType(): Int? {
        return arguments?.getInt(ARGS_TYPE_DATA)
    }

    /**
     * Creates the last folder level if it is missing. Returns bounceDirPath plus
     * "bounce_<millis>.mp4" and stores the name part in videoFileName.
     */
    private fun createVideoFilePath(context: Context): String? {
        val dir = File(bounceDirPath)
        if (!dir.exists()) {
            dir.mkdir()
        }
        videoFileName = "bounce_" + System.currentTimeMillis()

        return bounceDirPath + videoFileName + ".mp4"
    }

    /**
     * Ends the framing guide: hides it, sets flashEnabled so processFrame stops checking the pose
     * score, shrinks the camera frame and starts loading the reference video. It also enables the
     * frame-swap view. It runs from the Next button, or from processFrame through runOnUiThread.
     */
    private fun dismissGuide() {
        guideView.visibility = View.GONE
        flashEnabled = true
        var animationFileCameraGuide: Animation
        if (isTablet(activity)!!) {
            animationFileCameraGuide = AnimationUtils.loadAnimation(activity, R.anim.scale_contraction_tablet)
        } else {
            animationFileCameraGuide = AnimationUtils.loadAnimation(activity, R.anim.scale_contraction)
        }

        mCameraFrameView.startAnimation(animationFileCameraGuide)
        // Posts to the calling thread's looper. The guide frame, help icon and help text appear
        // 500 ms after the contraction animation starts.
        Handler().postDelayed(object : Runnable
        {
            override fun run()
            {
                mCameraFrameGuideView.visibility = View.VISIBLE
                mHelpImageView.visibility = View.VISIBLE
                mHelpWordView.visibility = View.VISIBLE
            }
        },500)
        initVideoPlayer()
        mClickView.setEnabled(true)
        textToSpeech!!.shutdown()
    }

    /**
     * initViews
     *
     *  뷰 초기화
     */
    private fun initViews() {
        // 가이드 레이아웃
        mCameraFrameGuideView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_guide_view)

        // 기본 가이드 (hidden by dismissGuide)
        guideView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_basic_guide_view)

        // 퍼센트 텍스트
        infoTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_percent_text_view)

        // 가이드 이미지 탭 하면 트레이닝 종료
        mBackImageView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_guide_image_view)
        // Tapping the guide image ends the session through the host.
        mBackImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onFinish()
            }
        })

        // 도움말 이미지 뷰
        mHelpImageView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_help_image_view)
        mHelpWordView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_help_word_text_view)
        mHelpImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onHelpScreen()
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
        // Stays disabled until dismissGuide, so the frames cannot be swapped while the guide is
        // showing.
        mClickView.isEnabled = false
        mClickView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Each tap swaps which frame is enlarged. The chosen frame plays scale_expand, and
                // the other snaps small with a zero-duration contraction, using the tablet
                // variants on tablets. The user guide image is set as the frame-guide background
                // only when the video is enlarged.
                if(isEnabled) {
                    val zoomAniStart = AnimationUtils.loadAnimation(activity, R.anim.scale_expand)
                    mCameraFrameView.startAnimation(zoomAniStart)

                    if(isTablet(activity)) {
                        val zoomAniEnd = AnimationUtils.loadAnimation(activity, R.anim.scale_contraction_no_duration_tablet)
                        mVideoFrontView.startAnimation(zoomAniEnd)

                    } else {
                        val zoomAniEnd = AnimationUtils.loadAnimation(activity, R.anim.scale_contraction_no_duration)
                        mVideoFrontView.startAnimation(zoomAniEnd)
                    }
                    mCameraFrameGuideView.setBackgroundResource(0)

                    // bringToFront moves a view to the top of its parent's order, so later calls
                    // end up higher. The shrunken frame goes forward first and sits over the
                    // enlarged one. The upload view, called last, ends on top of everything.
                    mVideoFrontView.bringToFront()
                    mHelpImageView.bringToFront()
                    mHelpWordView.bringToFront()
                    mClickView.bringToFront()
                    mScoreView.bringToFront()
                    mTestScoreView.bringToFront()
                    countImageView.bringToFront()
                    mVideoConvertView.bringToFront()
                    mApiUploadView.bringToFront()
                } else {
                    val zoomAniStart = AnimationUtils.loadAnimation(activity, R.anim.scale_expand)
                    mVideoFrontView.startAnimation(zoomAniStart)

                    if(isTablet(activity)) {
                        val zoomAniEnd = AnimationUtils.loadAnimation(activity, R.anim.scale_contraction_no_duration_tablet)
                        mCameraFrameView.startAnimation(zoomAniEnd)
                    } else {
                        val zoomAniEnd = AnimationUtils.loadAnimation(activity, R.anim.scale_contraction_no_duration)
                        mCameraFrameView.startAnimation(zoomAniEnd)
                    }
                    mCameraFrameGuideView.setBackgroundResource(R.drawable.img_user_1)

                    mCameraFrameView.bringToFront()
                    mHelpImageView.bringToFront()
                    mHelpWordView.bringToFront()
                    mClickView.bringToFront()
                    mScoreView.bringToFront()
                    mTestScoreView.bringToFront()
                    countImageView.bringToFront()
                    mVideoConvertView.bringToFront()
                    mApiUploadView.bringToFront()

                }

                isEnabled = !isEnabled

            }

        })
        trainingUploadView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_camera_frame_view)

        // 모션 인식 뷰
        bottomBarView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_view)

        // 점수 뷰
        mScoreView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_score_view)

        // 점수 이미지 뷰
        scoreImageView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_score_image_view)

        // 비디오 변환 진행 상태바
        mVideoConvertView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_progress_view)
        mVideoConvertProgressBar = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_progress_bar)
        // Stays indeterminate until startVideoConversion switches it to a 0 to 100 progress bar.
        mVideoConvertProgressBar.setIndeterminate(true)

        videoConvertPercentView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_percent_view)
        videoConvertPercentTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_percent_text_view)
        mStatusTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_video_convert_percent_2_text_view)

        // API 업로드 상태바
        mApiUploadView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_api_upload_view)
        apiUploadTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_api_upload_text_view)
        rateTextView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_rate_text_view)

        countImageView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_count_image_view)

        jointSurfaceView = mContainer.findViewById(R.id.bounce_fragment_motion_recognition_joint_view)
        surfaceHolder = jointSurfaceView!!.holder
        if (MAPP.IS_SKELETON_VISIBLE_MODE == true){
            jointSurfaceView!!.visibility = View.VISIBLE
        }
        // Set before any camera is open, so the setter only stores the value.
        facing = 1
        // Must run before any rotation lookup. SparseIntArray.append with a key no larger than the
        // largest existing key falls back to put, so running it on every view creation still
        // leaves four entries in each map.
        initRotationMaps()
        // Loads the reference entry for frameCount 0 while the view is created. The reference JSON
        // file must already be in the Bounce folder, because the read and parse are not guarded
        // here.
        loadCurrentFrame()

        val wm = activity.windowManager
        val display = wm.getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        val fwidth = (width * 0.4).toInt()
        val fheight = (height * 0.4).toInt()

        surfaceHolder!!.setFixedSize(fwidth, fheight)

        // A transparent surface format lets the camera preview show through wherever the overlay
        // has been cleared.
        surfaceHolder!!.setFormat(PixelFormat.TRANSPARENT)
        // 768x1024 기준 좌표를 화면 폭에 맞춰 스케일링
        val source_width = 768
        val source_height = 1024

        // Scales the 768x1024 reference space to the screen width. A 1080-pixel-wide screen gives
        // 1.40625 and a 1080x1440 overlay buffer, which replaces the 40 percent size set above.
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

    /**
     * Points the VideoView at the reference video saved under Bounce by its URL's file name and
     * wires three listeners. The prepared listener runs the countdown and, for battles, the
     * recording. The completion listener chooses between another loop and the end. The error
     * listener reports the failure and consumes it.
     */
    private fun initVideoPlayer() {
        val filename: String = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + "Bounce" + "/" + Util().getFileNameFromURL(
            getTrainingData()?.videoUrl
        )
        videoView.setVideoPath(filename)

        videoView.setZOrderOnTop(false)
        videoView.requestFocus()
        // The loading view stays up until the player is prepared.
        loadingView.setVisibility(View.VISIBLE)
        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                loadingView.visibility = View.GONE
                BounceLog().d("wooks, mp.getVideoWidth() = " + mp!!.videoWidth)
                BounceLog().d("wooks, mp.getVideoHeight() = " + mp.videoHeight)

                // Starting and at once pausing leaves the player paused near the start while the
                // countdown runs. playVideo later resumes from there.
                playVideo()
                pauseVideo()
                // Show a 3-2-1 countdown, then restart the video from the first frame
                Handler().postDelayed({
                    countImageView.visibility = View.VISIBLE
                    // The timer reports the remaining time every second, and integer division by
                    // 1000 picks the image. A remaining time from 3,000 to 3,999 ms shows the 3
                    // image, and so on down. Below 1,000 ms it shows the start image and schedules
                    // the real start.
                    object : CountDownTimer(4000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            if ((millisUntilFinished / 1000).toString().equals("3")) {
                                countImageView.setImageResource(R.drawable.icon_count_3)
                            } else if ((millisUntilFinished / 1000).toString().equals("2")) {
                                countImageView.setImageResource(R.drawable.icon_count_2)
                            } else if ((millisUntilFinished / 1000).toString().equals("1")) {
                                countImageView.setImageResource(R.drawable.icon_count_1)
                            } else if ((millisUntilFinished / 1000).toString().equals("0")) {
                                countImageView.setImageResource(R.drawable.icon_start)
                                // One second after the start image appears, counting restarts from
                                // 0, the video plays on from where it was paused, and the test
                                // score panel appears.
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
                // Without looping, every play reaches the completion listener, which handles
                // repeats itself.
                mp.isLooping = false
                // Battles start recording half a second after the video is prepared. If the camera
                // is not open by then, startRecording returns and nothing is recorded.
                if (getTrainingType() == TYPE_BATTLE) {
                    Handler().postDelayed({

                        startRecording()

                    }, 500)
                }
            }
        })
        // Runs at the end of each play. A battle ends after one play: the camera is released and
        // the save dialog shown. With repeatCount 3, a training rewinds after the first and second
        // plays; on the third it releases the camera, shows the upload view and saves the result.
        videoView.setOnCompletionListener {
            BounceLog().e("wooks, !!!!!!!!!!!!!! mVideoView Complete")
            completedCount++
            if (getTrainingType() == TYPE_BATTLE) {
                releaseCamera()

                showSaveDialog(false)

            } else if (getTrainingType() == TYPE_TRAINING) {

                if (getTrainingData()?.repeatCount!! == completedCount) {
                    finished = true
                    releaseCamera()

                    trainingUploadView.visibility = View.VISIBLE
                    saveTrainingResultJson()
                } else {
                    frameCount = 0
                    // Counting restarts, so the first frame that arrives in the new loop is not
                    // scored, and scoring starts again from the top of the reference data.
                    it.seekTo(0)
                    it.start()
                }

            }
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        videoView.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                showToast(
                    activity,
                    activity.resources.getString(R.string.text_error_empty_contents)
                )
                when (what) {
                    MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> BounceLog().e("wooks, MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra)
                    MediaPlayer.MEDIA_ERROR_SERVER_DIED -> BounceLog().e("wooks, MEDIA ERROR SERVER DIED " + extra)
                    MediaPlayer.MEDIA_ERROR_UNKNOWN -> BounceLog().e("wooks, MEDIA ERROR UNKNOWN " + extra)
                }
                return true
            }
        })
    }

    /**
     * Starts the still-capture sequence by sending an AF trigger START in a single capture with
     * captureCallback. Because captureState is set to stateWaitingLock, process then waits for
     * focus to lock.
     */
    private fun lockFocus() {
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder!!.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START
            )
            captureState = stateWaitingLock
            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback,
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * The order matters. setUpCameraOutputs chooses the camera id, preview size and ImageReader,
     * configureTransform needs that preview size, and only then is the device opened.
     * cameraStateCallback releases the lock taken here, and waiting more than 2.5 seconds for it
     * throws.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(width: Int, height: Int) {
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        val manager = activity!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            // The recorder exists only in battle sessions, and startRecording and
            // setUpMediaRecorder dereference it.
            if (getTrainingType() == TYPE_BATTLE) {
                mMediaRecorder = MediaRecorder()
            }
            // openCameraId is null when no camera matched in setUpCameraOutputs, and the !! then
            // throws.
            manager.openCamera(openCameraId!!, cameraStateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
    }

    /**
     * Reads the whole reference JSON file named after videoJson, parses it and keeps
     * data[frameCount]. This happens again for every scored frame. An index past the end of data
     * throws a JSONException.
     */
    private fun loadCurrentFrame() {

        BounceLog().e("wooks, getTrainingContentsData()?.videoJson = " + getTrainingData()?.videoJson)
        val filename: String = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Bounce/" + Util().getFileNameFromURL(
            getTrainingData()?.videoJson
        )

        val bufferedReader: BufferedReader =
            File(filename).bufferedReader()
        val text = bufferedReader.use {
            it.readText()
        }
        val resultsJsonObject = JSONObject(text)
        val dataJsonArray = resultsJsonObject.getJSONArray("data")

        val resultJsonObject = dataJsonArray.getJSONObject(frameCount)

        this.resultJson = resultJsonObject
    }
    private fun pauseVideo() {
        videoView.pause()
    }

    /**
     * Scores one frame; a subclass may score with another evaluation.
     */
    protected open fun evaluatePose(frameCount: Int, studentKeypoints: ArrayList<jointCoord>, obj: JSONObject) =
        poseEvaluation(frameCount, studentKeypoints, obj)

    /**
     * The session callback that starts recording; null keeps the one written in startRecording.
     */
    protected open fun recordingCallback(): CameraCaptureSession.StateCallback? = null

    /**
     * Estimates the pose in [bitmap], evaluates it and updates the score views.
     */
    @SuppressLint("SetTextI18n")
    private fun processFrame(bitmap: Bitmap, frameCount: Int) {
        // Frames arrive as 480x640, so the crop removes 80 rows from the top and from the bottom
        // to leave 480x480. That square is then scaled to the 257x257 input given to Posenet.
        val croppedBitmap = cropBitmapToSquare(bitmap)
        val scaledBitmap: Bitmap = Bitmap.createScaledBitmap(croppedBitmap, 257, 257, true)

        val person = poseNet.estimateSinglePose(scaledBitmap)

        try {
            // The reference entry of this frame (data[frameCount]); past the end it throws and the
            // catch below starts the count again.
            loadCurrentFrame()
            // setVisibilityState also replaces jointCoords with this frame's joints. Inside this
            // method, frameCount is the parameter captured when the frame arrived; this.frameCount
            // is the shared counter that the catch block resets.
            val (visible_pos, poseJson, result) = evaluatePose(
                frameCount,
                setVisibilityState(person,frameCount),
                resultJson
            )

            var grade:String

            // Only the latest result survives. When the session ends, the result of the last
            // scored frame is what gets saved and uploaded.
            mTrainingAndBattleEndJson = ""
            mTrainingAndBattleEndJson = result.toString()
            BounceLog().d("jdoe, Result JSON = $mTrainingAndBattleEndJson")

            // Copies the 17 evaluated joints back into person. drawPose then uses the evaluated
            // positions and a score of 0 or 1 for each joint.
            for(i in 0..16) {
                person.keyPoints[i].score = visible_pos[i].v * 1.0f
                person.keyPoints[i].position.x = visible_pos[i].x
                person.keyPoints[i].position.y = visible_pos[i].y
            }

            // The result from evaluatePose must hold a "result" object with JPSS, JASS and PAS. A
            // missing key throws into the catch below.
            val JPSS = result.getJSONObject("result").getDouble("JPSS")
            val JASS = result.getJSONObject("result").getDouble("JASS")
            val PAS = result.getJSONObject("result").getDouble("PAS")

            // Adding an eleventh value removes the oldest, so the average covers at most the last
            // 10 frames. The first frame averages only itself.
            angleHistory.add(PAS)
            if (angleHistory.size == 11) {
                angleHistory.removeAt(0)
            }

            val PASavg = angleHistory.average()

            // Rounds the average to two decimals before grading, using DecimalFormat's default
            // half-even rounding. An average of 0.757 becomes 0.76 and grades Excellent.
            val df = DecimalFormat("#0.00")
            val displayScore = df.format(PASavg).toDouble()

            var color_score = ContextCompat.getColor(activity, R.color.text_color_FF0000)

            // A score of at least 0.76 is Excellent in green, at least 0.51 is Good in blue, and
            // anything lower is Bad in red. A score of 0.60 grades Good.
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
            // The score as a percentage with two decimals, so 0.76 gives "76.00". It is only
            // logged.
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
            rateTextView.setTextColor(color_score)
            // The percentage shown is rounded to a whole number, so 0.76 shows as 76%.
            rateTextView.text = "${displayScore.times(100).roundToInt()}%"

            // The overlay is drawn only while its SurfaceView is visible. The bitmap passed to
            // drawPose is a new, blank ARGB bitmap the size of the frame.
            if (jointSurfaceView!!.visibility == View.VISIBLE) {
                val canvas = surfaceHolder!!.lockCanvas()
                val screenshotBitmap =
                    Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                drawPose(canvas, person, screenshotBitmap, JPSS, JASS, PAS, displayScore, grade)
            }

        } catch (e: Exception) {
            // Any failure while loading the reference entry or scoring resets the shared counter,
            // including running past the end of the reference data. The increment in the image
            // listener then makes it 1, so the next frame is scored against data[1].
            e.printStackTrace()
            BounceLog().e("jdoe, processImage Error : $e ")
            this.frameCount = 0
        }

        // Clear pending callbacks and messages so they do not pile up on the handler.
        callbackHandler.removeCallbacksAndMessages(null)

        // Until the guide is dismissed, the Posenet person score is shown as a percentage on the
        // UI thread. Once it rounds above 85, for example 0.857 shown as 86, the guide is
        // dismissed.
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
        // Cancels a pending fallback capture from scheduleCapture. A capture started by the state
        // machine is then not followed by a second one from the timeout.
        backgroundHandler?.removeMessages(captureMessageWhat)
    }

    /**
     * Reschedule [autoFocusRunnable] to run after 3 seconds.
     */
    private fun scheduleTimeout() {
        // Removing first keeps only one restore pending, so a second tap within 3 seconds restarts
        // the wait.
        backgroundHandler!!.removeCallbacks(autoFocusRunnable)
        backgroundHandler!!.postDelayed(autoFocusRunnable, 3000)
    }

    /**
     * Starts exposure metering before the picture. captureState moves to stateWaitingPrecapture,
     * so captureCallback.process waits for the trigger to take effect.
     */
    private fun triggerPrecapture() {
        try {
            previewRequestBuilder!!
                .set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            captureState = stateWaitingPrecapture
            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * The version check is there because ADJUST_UNMUTE needs API 23. The flags are 0, so
     * FLAG_SHOW_UI is not set when the music stream is unmuted.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun raiseVolume() {
        // Unmute the music stream
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        }
    }

    /**
     * Sets up the one Paint that drawPose uses for the bitmap, joints, bones and text: red, with
     * 80-pixel text and an 8-pixel stroke.
     */
    private fun initPaint() {
        paint.color = Color.RED
        paint.textSize = 80.0f
        paint.strokeWidth = 8.0f
    }

    /**
     * Fill the rotation maps
     */
    private fun initRotationMaps() {
        // The keys are the Surface rotation constants 0 to 3. setUpMediaRecorder uses
        // defaultOrientations for sensors mounted at 90 degrees and inverseOrientations for those
        // at 270. For example, ROTATION_0 maps to 90 and to 270 respectively.
        defaultOrientations.append(0, 90)
        defaultOrientations.append(1, 0)
        defaultOrientations.append(2, 270)
        defaultOrientations.append(3, 180)

        inverseOrientations.append(0, 270)
        inverseOrientations.append(1, 180)
        inverseOrientations.append(2, 90)
        inverseOrientations.append(3, 0)
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    private fun setUpCameraOutputs(width: Int, height: Int) {
        // Picks the first camera whose lens facing matches and that has a stream configuration
        // map. It sets up the sizes, the ImageReader and the capability flags from that camera,
        // stores its id and returns. If no camera matches, openCameraId keeps its previous value.
        val activity = activity!!
        val lensFacing = lensFacingValues.get(facing)
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraIdList = manager.cameraIdList
            facingSupported = cameraIdList.size > 1 // more than one camera is available
            for (cameraId in cameraIdList) {
                mCameraCharacteristics = manager.getCameraCharacteristics(cameraId)
                // test if camera supports the requested facing; skip cameras that don't
                // get the direction the camera is facing
                val cameraFacing = mCameraCharacteristics!!.get(CameraCharacteristics.LENS_FACING)
                if (cameraFacing == null || cameraFacing != lensFacing)
                    continue

                // get stream configuration map (map of device-supported image/size pairs)
                val map = mCameraCharacteristics!!
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: // if camera configuration can't be obtained, skip this camera
                        continue

                // display dimensions can be swapped so that device would have portrait dimensions even
                // when sensor width > height
                val displayRotation = activity.windowManager.defaultDisplay.rotation
                sensorOrientation = mCameraCharacteristics!!.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                var dimensionsSwapped = false
                // Display and sensor disagree when a 0 or 180 display meets a 90 or 270 sensor, or
                // the other way round. In that case the view's width and height are swapped to
                // give preview dimensions in the sensor's orientation.
                when (displayRotation) {
                    // For example, with ROTATION_0 and sensorOrientation 90, a 1080x1920 view
                    // gives previewSize 1920x1080.
                    Surface.ROTATION_0, Surface.ROTATION_180 -> if (sensorOrientation == 90 || sensorOrientation == 270) {
                        dimensionsSwapped = true
                    }
                    Surface.ROTATION_90, Surface.ROTATION_270 -> if (sensorOrientation == 0 || sensorOrientation == 180) {
                        dimensionsSwapped = true
                    }
                    else -> BounceLog().e("jdoe, Display rotation is invalid: $displayRotation")
                }

                val displayPoint = Point()
                activity.windowManager.defaultDisplay.getRealSize(displayPoint)
                val displayX = displayPoint.x
                val displayY = displayPoint.y
                val previewSizeX = if (dimensionsSwapped) height else width
                val previewSizeY = if (dimensionsSwapped) width else height
                val maxWidth = maxVideoWidth
                val maxHeight = maxVideoHeight

                previewSize = Size(previewSizeX, previewSizeY)
                BounceLog().d("jdoe, previewSize = $previewSize")

                // Sized from the preview size once and then reused for every frame.
                mRgbBytes = IntArray(previewSize!!.width * previewSize!!.height)

                // set size of video dimensions
                mVideoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder::class.java))
                BounceLog().d("jdoe, mVideoSize = $mVideoSize")

                // choose still picture size
                val jpegSizes = map.getOutputSizes(ImageFormat.JPEG)
                val largestSize = choosePictureSize(jpegSizes)

                // 640x480 YUV frames are delivered to the image available listener
                imageReader = ImageReader.newInstance(640, 480,
                        ImageFormat.YUV_420_888, 2)

                // Registered with backgroundHandler, so startBackgroundThread must run first, and
                // startPreview makes sure it does before opening. Up to two images can be held at
                // once.
                imageReader!!.setOnImageAvailableListener(imageAvailableListener, backgroundHandler)

                // since width and height might be swapped, set proper aspect ratio on auto fit texture view
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The texture view gets the ratio in screen orientation: width by height in
                    // landscape, and swapped in portrait, so a 1920x1080 preview becomes
                    // 1080x1920.
                    textureView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                } else {
                    textureView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                }

                checkAutoFocusSupport()
                checkFlashSupport()
                activeArea = AutoFocusHelper.cropRegionForZoom(mCameraCharacteristics, 1)

                // store camera id of active (open) camera
                openCameraId = cameraId
                BounceLog().d("jdoe, CameraId: " + openCameraId +
                        " ,isFlashSupported: " + flashSupported)
                return
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
        }

    }

    /**
     * MediaRecorder takes its setters in a fixed order: sources first, then the output format,
     * then the output file, encoding parameters and size, and prepare last. prepare makes the
     * input surface ready for startRecording. The bitrate is 10 Mbit/s at 30 frames per second.
     */
    @Throws(IOException::class)
    private fun setUpMediaRecorder() {
        val activity = activity ?: return

        mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        videoFilePath = createVideoFilePath(activity)
        mMediaRecorder!!.setOutputFile(videoFilePath)
        mMediaRecorder!!.setVideoEncodingBitRate(10_000_000)
        mMediaRecorder!!.setVideoFrameRate(30)
        mMediaRecorder!!.setVideoSize(mVideoSize!!.width, mVideoSize!!.height)
        mMediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        val rotation = activity.windowManager.defaultDisplay.rotation
        // Only sensors at 90 or 270 degrees get an orientation hint. With a 270 sensor and
        // ROTATION_0 the hint is 270; any other sensor orientation records with no hint.
        when (sensorOrientation) {
            90 -> mMediaRecorder!!.setOrientationHint(defaultOrientations.get(rotation))
            270 -> mMediaRecorder!!.setOrientationHint(inverseOrientations.get(rotation))
        }
        mMediaRecorder!!.prepare()
    }

    /**
     * This shows toast in UI thread
     *
     * @param text This is a text on toast
     */
    protected fun showToast(text: String) {
        val activity = activity ?: return
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Called from onResume and after a facing or aspect-ratio change. It always starts a new
     * background thread, which pairs with the releaseCamera that stops the previous one. If the
     * texture is not ready yet, opening waits for surfaceTextureListener.
     */
    private fun startPreview() {
        startBackgroundThread()
        if (textureView!!.isAvailable) {
            try {
                System.gc()
                openCamera(textureView!!.width, textureView!!.height)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            textureView!!.surfaceTextureListener = surfaceTextureListener
        }
    }

    /**
     * The handler turns a captureMessageWhat message from scheduleCapture into a forced still
     * capture. ImageReader frames, and processFrame with them, also run on this thread.
     */
    private fun startBackgroundThread() {
        // 메인스레드가 아닌 별도의 스레드를 만들어준다.
        // 무거운 작업을 수행할때 메인스레드 사용하지 않도록 하기위해
        // 모든 카메라 작업은 이 백그라운드 스레드에서 진행된다.
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        backgroundHandler = object : Handler(backgroundThread!!.looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == captureMessageWhat) {
                    captureState = statePictureTaken
                    captureStillPicture()

                }
            }
        }
    }

    // =========================================================================================== //
    private fun startRecording() {
        // Needs an open camera, an available texture and a preview size. Without them nothing is
        // recorded and no message is shown.
        if (null == cameraDevice || !textureView!!.isAvailable || null == previewSize) {
            return
        }
        try {
            // Set before the session is built, so updateAutoFocus in onConfigured selects
            // continuous-video focus.
            isRecording = true
            setUpMediaRecorder()
            val texture = textureView!!.surfaceTexture
            texture!!.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            // A new record-template builder replaces the preview builder. Creating the new session
            // replaces the running preview session, and because the ImageReader stays a target,
            // scoring continues while recording.
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) // TEMPLATE_RECORD: 비디오를 녹화할 때 적합
            val surfaces: MutableList<Surface> = ArrayList()

            // Set up Surface for the camera preview
            val previewSurface = Surface(texture)
            surfaces.add(imageReader!!.surface)
            previewRequestBuilder!!.addTarget(imageReader!!.surface)
            surfaces.add(previewSurface)
            previewRequestBuilder!!.addTarget(previewSurface)

            // Set up Surface for the MediaRecorder
            val recorderSurface = mMediaRecorder!!.surface
            surfaces.add(recorderSurface)
            previewRequestBuilder!!.addTarget(recorderSurface)

            // Start a capture session
            // Once the session starts, we can update the UI and start recording
            cameraDevice!!.createCaptureSession(
                surfaces,
                recordingCallback() ?: object : CameraCaptureSession.StateCallback() {
                    // Default handling when recordingCallback returns null. A subclass's callback
                    // takes over both configured and failed handling.
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        captureSession = cameraCaptureSession
                        try {
                            updateAutoFocus()
                            updateFlash(previewRequestBuilder!!)
                            // Finally, we start displaying the camera preview.
                            val value =
                                previewRequestBuilder!!.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE)

                            // Stabilization is switched on only when the template reports it off
                            // with a value of 0. A null value leaves it as it is.
                            if (value == 0) {
                                previewRequestBuilder!!.set(
                                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                                )
                            }
                            previewRequest = previewRequestBuilder!!.build()
                            // No capture callback is attached, so captureCallback.process does not
                            // run during recording.
                            captureSession!!.setRepeatingRequest(
                                previewRequest!!, null, backgroundHandler
                            )

                            // The recorder starts only after the repeating request is running, and
                            // it is started from the UI thread.
                            getActivity()!!.runOnUiThread {
                                mMediaRecorder!!.start()
                            }

                        } catch (e: CameraAccessException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                        showToast("Start recording video configure failed")
                    }
                }, backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Closes the camera while the background handler still exists, then stops the thread.
     */
    private fun releaseCamera() {
        closeCamera()
        stopBackgroundThread()
    }

    private fun stopBackgroundThread(){
        try {
            // quitSafely lets messages that are already due run before the looper stops, and join
            // waits for the thread to end.
            backgroundThread!!.quitSafely()
            backgroundThread!!.join()
            backgroundThread = null
            backgroundHandler = null
            callbackHandler.removeCallbacksAndMessages(null)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the UI thread and closes the camera first. The battle save popup appears only when
     * isSave is false; with true, only the camera is closed.
     */
    private fun showSaveDialog(isSave: Boolean) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {

                closeCamera()

                // Show popup
                if (!isSave) {
                    val popup = BounceCustomPopup(
                        activity,
                        BounceCustomPopup.TYPE_BATTLE_SAVE_CONTENTS,
                        activity.resources.getString(R.string.text_title_battle_k_pop),
                        activity.resources.getString(R.string.text_message_battle_contents_save),
                        R.drawable.icon_talk_1
                    )
                    popup.setCancelable(false)
                    popup.setOnBounceCustomPopupListener(object :
                        BounceCustomPopup.OnBounceCustomPopupListener {
                        // Cancel ends the session and deletes the raw recording. Confirm starts
                        // the conversion, which leads to the upload.
                        override fun onCancel() {
                            listener.onFinish()
                            popup.dismiss()

                            // delete exist file
                            val myFile = File("${bounceDirPath}${videoFileName}.mp4")
                            if (myFile.delete()) {
                                BounceLog().d("devuser, Delete File Name = ${myFile.name}")
                            }
                        }

                        override fun onConfirm() {
                            startVideoConversion()

                            popup.dismiss()
                        }
                        override fun onSendEmailAuth() {
                        }
                    })
                    popup.show()
                }
            }
        })
    }

    /**
     * Called after a still capture completes. It cancels the AF trigger with one capture, applies
     * the focus and flash settings again and sets captureState back to statePreview. It then
     * resumes the stored preview request with captureCallback.
     */
    private fun triggerAutoFocus() {
        try {
            previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback, backgroundHandler)
            updateAutoFocus()
            updateFlash(previewRequestBuilder!!)
            captureState = statePreview
            previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
            captureSession!!.setRepeatingRequest(previewRequest!!, captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun scheduleCapture() {
        // Fires captureStillPicture on the background thread after 800 ms; once the thread is stopped the
        // handler is null and this does nothing.
        backgroundHandler?.sendEmptyMessageDelayed(captureMessageWhat, 800)
    }

    /**
     * Removes the fallback timeout first, so only one capture happens. The still request targets
     * the 640x480 YUV ImageReader, so the picture arrives through imageAvailableListener like any
     * preview frame. Repeating is stopped for the capture, and triggerAutoFocus resumes it when
     * the capture completes.
     */
    private fun captureStillPicture() {
        try {

            removeTimeoutMessages()

            val activity = getActivity()
            if (null == activity || null == cameraDevice) {
                return
            }
            val requestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            requestBuilder.addTarget(imageReader!!.surface)

            updateFlash(requestBuilder)

            // Orientation
            val rotation = activity.windowManager.defaultDisplay.rotation
            requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, getRotationDegrees(rotation))
            val captureCallback = object: CameraCaptureSession.CaptureCallback() {

                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    triggerAutoFocus()
                }
            }
            captureSession!!.stopRepeating()
            captureSession!!.capture(requestBuilder.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears finished and starts or resumes playback. It runs once to prime the player and again
     * when the countdown ends.
     */
    private fun playVideo() {

        finished = false
        videoView.requestFocus()
        videoView.start()
    }

    /**
     * Focus counts as available unless the list is missing, empty or only OFF. [OFF] gives false
     * and [OFF, AUTO] gives true.
     */
    private fun checkAutoFocusSupport() {
        val modes = mCameraCharacteristics!!.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        afAvailable = !(modes == null || modes.isEmpty() || modes.size == 1 && modes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF)
    }

    private fun checkFlashSupport() {
        val available = mCameraCharacteristics!!.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
        flashSupported = if (available == null) false else available
    }

    /**
     * Stops, suspends and clears the VideoView, but only while it is visible. Both onPause and
     * onDestroy call it.
     */
    private fun cleanupVideo() {

        if (videoView.visibility == View.VISIBLE) {
            BounceLog().e("devuser, cleanupVideo")
            videoView.stopPlayback()
            videoView.clearAnimation()
            videoView.suspend()
            videoView.setVideoURI(null)
        }
    }

    // =========================================================================================== //
    //                                            종료함수
    // =========================================================================================== //
    private fun closeCamera() {
        try {
            cameraLock.acquire()
            if (captureSession != null) {
                captureSession!!.close()
                captureSession = null
            }
            if (cameraDevice != null) {
                cameraDevice!!.close()
                cameraDevice = null
            }
            if (mMediaRecorder != null) {
                mMediaRecorder!!.release()
                mMediaRecorder = null
            }
            if (imageReader != null) {
                imageReader!!.close()
                imageReader = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraLock.release()
        }
    }

    /**
     * 카메라 프리뷰 변경
     * */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        // Maps the preview buffer onto the view for the current display rotation; ROTATION_0
        // leaves the identity matrix. For 90 and 270 the swapped buffer is centred on the view,
        // fitted, scaled by the larger of the height and width ratios and rotated by 90 *
        // (rotation - 2). That gives -90 degrees for ROTATION_90 and 90 for ROTATION_270.
        val activity: Activity? = activity
        if (null == textureView || null == previewSize || null == activity) {
            return
        }
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, previewSize!!.height.toFloat(), previewSize!!.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        when {
            Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation -> {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                val scale = maxOf(
                    viewHeight.toFloat() / previewSize!!.height,
                    viewWidth.toFloat() / previewSize!!.width
                )
                matrix.postScale(scale, scale, centerX, centerY)
                matrix.postRotate(90 * (rotation - 2).toFloat(), centerX, centerY)
            }
            Surface.ROTATION_180 == rotation -> {
                matrix.postRotate(180f, centerX, centerY)
            }
        }
        textureView!!.setTransform(matrix)
    }

    /**
     * 녹화된 비디오 파일 변환 처리
     * */
    private fun startVideoConversion() {
        // A call while a conversion is running is ignored. After a 2-second delay, Mp4Composer
        // writes a horizontally flipped copy named Convert_<name>.mp4 and reports progress. When
        // it completes, the raw file is deleted and the copy is uploaded with the result JSON.
        if (isConverting) {
            return
        }
        try {
            isConverting = true
            mVideoConvertView.visibility = View.VISIBLE
            mVideoConvertProgressBar.isIndeterminate = false
            Handler().postDelayed({
                val originVideoPath = bounceDirPath + videoFileName + ".mp4"
                val convertVideoPath = bounceDirPath + "Convert_$videoFileName.mp4"
                var videoWidth = 1280
                var videoHeight = 720
                try {
                    // The rotation metadata only sets the bitrate. A rotation of 0 or 180 gives
                    // 1280x720, and anything else, or a failure to read it, gives 720x1280. Both
                    // come to 921,600 bits per second.
                    if (getVideoExifRotation(originVideoPath) == "0" || getVideoExifRotation(originVideoPath) == "180") {
                        videoWidth = 1280
                        videoHeight = 720
                    } else {
                        videoWidth = 720
                        videoHeight = 1280
                    }
                } catch (exception: java.lang.Exception) {
                    exception.printStackTrace()
                    videoWidth = 720
                    videoHeight = 1280
                }
                Mp4Composer(originVideoPath, convertVideoPath)
                    .flipHorizontal(true)
                    .videoBitrate(videoWidth * videoHeight)
                    .listener(object : Mp4Composer.Listener {
                        // progress runs from 0 to 1, so 0.42 shows as 42 percent.
                        override fun onProgress(progress: Double) {
                            BounceLog().d("devlog, Convert Percent = " + progress + "%")
                            activity.runOnUiThread {
                                videoConvertPercentView.visibility = View.VISIBLE
                                mVideoConvertProgressBar.progress = (progress * 100).toInt()
                                videoConvertPercentTextView.text = String.format(
                                    activity.resources.getString(R.string.text_video_convert_percent),
                                    (progress * 100).toInt()
                                )
                            }
                        }

                        override fun onCurrentWrittenVideoTime(timeUs: Long) {}
                        // The upload name is Bounce_ plus the recording's name, while the local
                        // converted file keeps the Convert_ prefix.
                        override fun onCompleted() {
                            activity.runOnUiThread {
                                isRecording = false
                                mVideoConvertView.visibility = View.GONE
                                isConverting = false
                                mApiUploadView.visibility = View.VISIBLE
                                apiUploadTextView.text = activity.getResources()
                                    .getString(R.string.text_message_file_upload)
                                val file = File(originVideoPath)
                                if (file.delete()) {
                                    BounceLog().d("devlog, Delete File Name = " + file.name)
                                }
                                saveAndUploadResult(Uri.fromFile(File(convertVideoPath)), "Bounce_$videoFileName.mp4");
                            }
                        }

                        // Cancel and failure hide the progress and allow a new conversion. Nothing
                        // is uploaded and the host is not called.
                        override fun onCanceled() {
                            mVideoConvertView.visibility = View.GONE
                            isConverting = false
                            BounceLog().e("devlog, onCanceled")
                        }

                        override fun onFailed(exception: Exception) {
                            mVideoConvertView.visibility = View.GONE
                            isConverting = false
                            BounceLog().e("devlog, onFailed() = $exception")
                        }
                    }).start()
            }, 2000)
        } catch (e: URISyntaxException) {
            BounceLog().d("devlog URISyntaxException = $e")
            e.printStackTrace()
        } catch (e: Exception) {
            BounceLog().d("devlog Exception = $e")
            e.printStackTrace()
        }
    }

    /**
     * Called from cameraStateCallback.onOpened on the background thread. The session has two
     * outputs, the ImageReader for pose frames and the TextureView for display, and the repeating
     * request targets both.
     */
    private fun createCameraPreviewSession() {
        try {
            val texture = textureView!!.surfaceTexture
            texture!!.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            val previewSurface = imageReader!!.surface

            // Set up Surface for the camera preview
            val surface = Surface(texture)

            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder =
                cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder!!.addTarget(imageReader!!.surface)
            previewRequestBuilder!!.addTarget(surface)

            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice!!.createCaptureSession(
                arrayListOf(previewSurface, Surface(texture)),
                object : CameraCaptureSession.StateCallback() {
                    // Runs on the background thread. If the device was closed while the session
                    // was being configured, the new session is ignored; otherwise the repeating
                    // request starts.
                    override fun onConfigured(session: CameraCaptureSession) {
                        // The camera is already closed
                        if (null == cameraDevice) {
                            return
                        }

                        // When the session is ready, we start displaying the preview.
                        captureSession = session
                        try {
                            updateAutoFocus()
                            updateFlash(previewRequestBuilder!!)

                            // Finally, we start displaying the camera preview.
                            previewRequest = previewRequestBuilder!!.build()
                            // captureCallback receives every preview result, but process returns
                            // at once while captureState is statePreview.
                            captureSession!!.setRepeatingRequest(
                                previewRequest!!,
                                captureCallback,
                                backgroundHandler
                            )
                        } catch (e: CameraAccessException) {
                            e.printStackTrace()
                            BounceLog().e("devlog, CameraAccessException = " + e.toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                            BounceLog().e("devlog, CameraAccessException Exception = $e")
                            // Any other failure shows a popup without a cancel option, and
                            // confirming it ends the session.
                            val bounceCustomPopup = BounceCustomPopup(
                                activity,
                                BounceCustomPopup.TYPE_NO_CANCEL,
                                activity.resources.getString(R.string.text_error_camera_not_available),
                                activity.resources.getString(R.string.text_message_camera_not_available),
                                R.drawable.icon_talk_2
                            )
                            bounceCustomPopup.setCancelable(false)
                            bounceCustomPopup.setOnBounceCustomPopupListener(object :
                                BounceCustomPopup.OnBounceCustomPopupListener {
                                override fun onConfirm() {
                                    listener.onFinish()
                                    bounceCustomPopup.dismiss()
                                }

                                override fun onCancel() {}
                                override fun onSendEmailAuth() {}
                            })
                            bounceCustomPopup.show()
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        showToast("Create preview configure failed")
                    }
                },
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * 녹화 끝난 Training result, json 파일 생성 + 업로드
     */
    private fun saveTrainingResultJson() {
        // 결과 데이터가 비어 있으면 화면 종료
        if (getTextEmptyCheck(mTrainingAndBattleEndJson!!)) {
            // An empty result (no frame scored) ends the screen without writing or uploading
            // anything.
            listener.onFinish()
            return
        }
        // Bounce Directory 설정
        val bounceFile = File(bounceDirPath)
        // 디렉토리 존재 여부 체크
        if (!bounceFile.exists()) {
            // 주어진 경로에 대한 디렉토리 생성
            bounceFile.mkdir()
        }
        // json 파일 쓰기
        val trainingResultJson: JSONObject = JSONObject(mTrainingAndBattleEndJson)
        BounceLog().e("devlog, mTrainingAndBattleEndJson = $mTrainingAndBattleEndJson")
        // Always the same file name, so each save replaces the previous result.
        val trainingJsonFile: File =
            File(bounceDirPath + "/Training_Result_Json.json")
        var fileWriter: FileWriter? = null
        try {
            // FileWriter replaces any earlier file. If writing fails, the error is printed and the
            // upload below still runs.
            fileWriter = FileWriter(trainingJsonFile)
            val writer = BufferedWriter(fileWriter)
            writer.write(trainingResultJson.toString())
            writer.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        uploadTrainingResult(trainingJsonFile)
        BounceLog().d("devlog, getMimeType = " + getMimeType(Uri.fromFile(trainingJsonFile)))
    }

    /**
     * 녹화 영상 파일과 결과 파일 업로드
     */
    private fun saveAndUploadResult(videoUri: Uri, fileName: String) {
        // 결과 데이터가 비어 있으면 업로드하지 않음
        if (getTextEmptyCheck(mTrainingAndBattleEndJson!!)) {
            return
        }
        // Bounce Directory 설정
        val bounceFile = File(bounceDirPath)
        // 디렉토리 존재 여부 체크
        if (!bounceFile.exists()) {
            // 주어진 경로에 대한 디렉토리 생성
            bounceFile.mkdir()
        }
        // json 파일 쓰기
        JSONObject(mTrainingAndBattleEndJson)
        val resultFile = File(bounceDirPath + "/Training_Result_Json.json")
        var fileWriter: FileWriter? = null
        try {
            fileWriter = FileWriter(resultFile)
            val writer = BufferedWriter(fileWriter)
            // Writes the stored string as it is, while the training path parses it and writes the
            // object's serialized form.
            writer.write(mTrainingAndBattleEndJson)
            writer.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        uploadBattleResult(videoUri, fileName, resultFile)
        BounceLog().d("devlog, getMimeType = " + getMimeType(videoUri))
    }

    private fun cropBitmapToSquare(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val ratio = height.toFloat() / width
        val targetRatio: Float = 1.0F
        // 애매하게 매우 가까울 때 낮은 확률로 보정에서 문제가 생길 수 있으니 예외처리
        return if (Math.abs(targetRatio - ratio) < 1e-5) {
            // A ratio within 0.00001 of square returns the source bitmap itself, not a copy.
            source
        } else {
            if (targetRatio < ratio) {
                // The height to cut off; for 640x800 it is 160, so the crop starts at y = 80 and is
                // 640 tall.
                val excessHeight = (height - width / targetRatio)
                Bitmap.createBitmap(
                    source, 0, (excessHeight / 2).toInt(),
                    width,
                    (height - excessHeight).toInt()
                )
            } else {
                // For a frame wider than square, such as 640x480, the excess is 160, so the crop
                // starts at x = 80 and is 480 wide.
                val excessWidth = width - height * targetRatio
                Bitmap.createBitmap(
                    source, (excessWidth / 2).toInt(), 0,
                    (width - excessWidth).toInt(),
                    height
                )
            }
        }
    }

    /**
     * Clears sizeMap, then keeps the sizes within the limits whose height equals width * y / x in
     * integer arithmetic; for 16:9, 1280x720 passes because 1280 * 9 / 16 = 720. It returns the
     * smallest match that covers the view, or else the largest smaller one. With no match it
     * switches to 4:3 and takes the last size sizeMap holds for it, or else the first choice with
     * that choice's own ratio.
     */
    fun chooseOptimalSize(choices: Array<Size>, textureViewWidth: Int, textureViewHeight: Int, maxWidth: Int, maxHeight: Int):Size? {
        sizeMap.clear()

        // Collect the supported resolutions that are at least as big as the preview Surface
        val bigEnough = ArrayList<Size>()
        // Collect the supported resolutions that are smaller than the preview Surface
        val notBigEnough = ArrayList<Size>()
        val w = aspectRatio!!.getX()
        val h = aspectRatio!!.getY()
        for (option in choices) {
            if (option.width <= maxWidth && option.height <= maxHeight) {
                val width = option.width
                val height = option.height
                sizeMap.add(com.dalvato.bounce.Camera2.Size(width, height))
                if (option.height == option.width * h / w) {
                    if (option.width >= textureViewWidth && option.height >= textureViewHeight) {
                        bigEnough.add(option)
                    } else {
                        notBigEnough.add(option)
                    }
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size > 0) {
            return Collections.min(bigEnough, SizeAreaComparator())
        } else if (notBigEnough.size > 0) {
            return Collections.max(notBigEnough, SizeAreaComparator())
        } else {

            aspectRatio = AspectRatio.of(4, 3)
            val final = sizeMap.sizes(aspectRatio!!)
            if(final != null) {
                val last= final.last()
                return Size(last.width, last.height)
            }
            aspectRatio = AspectRatio.of(choices[0].width, choices[0].height)
            return choices[0]
        }
    }

    /**
     * Sorts by area and scans from the largest for the first size whose width equals height * x /
     * y. For 4:3, 4032x3024 passes because 3024 * 4 / 3 = 4032. Without a match the largest size
     * is returned, and an empty array throws.
     */
    fun choosePictureSize(choices: Array<Size>): Size? {
        val sorted = choices.toMutableList()
        Collections.sort(sorted, SizeAreaComparator())
        for (i in sorted.size - 1 downTo 0) {
            val w = sorted[i].width
            val h = sorted[i].height
            if (w == h * aspectRatio!!.getX() / aspectRatio!!.getY()) {
                return sorted[i]
            }
        }

        return sorted[sorted.size - 1]
    }

    /**
     * Scans from the largest area down and returns the first size within 1920x1080 that matches
     * the aspect ratio. For 16:9, 3840x2160 is skipped as too large and 1920x1080 is then taken.
     * Without a match it returns the largest size within the limits, and if none fits, the last
     * size in the original order.
     */
    fun chooseVideoSize(choices: Array<Size>): Size? {
        val sortedTotalSizes = choices.toMutableList()
        val sortedSizesAspectRatio: MutableList<Size> = ArrayList()
        Collections.sort(sortedTotalSizes, SizeAreaComparator())
        for (i in sortedTotalSizes.indices.reversed()) {
            if (sortedTotalSizes[i].width <= maxVideoWidth && sortedTotalSizes[i].height <= maxVideoHeight) {

                sortedSizesAspectRatio.add(sortedTotalSizes[i])

                if (sortedTotalSizes[i].width ==
                    sortedTotalSizes[i].height * aspectRatio!!.getX() / aspectRatio!!.getY()
                ) {
                    return sortedTotalSizes[i]
                }
            }
        }

        if (sortedSizesAspectRatio.size > 0) {
            return sortedSizesAspectRatio[0]
        }

        return choices[choices.size - 1]
    }

    fun getAspectRatio(): AspectRatio? {
        return aspectRatio
    }

    /**
     * Opens compress_<model>.log at the external storage root for appending, with spaces in the
     * model name replaced by underscores, and creates the file if needed. The caller must close
     * the stream. String.format returns a name with no format specifiers unchanged.
     */
    fun getLogStream(): OutputStream? {
        val logFileName = "compress_" + Build.MODEL.replace(" ", "_") + ".log"
        val logFilePath = String.format(logFileName, activity.packageName)
        val logFile = File(Environment.getExternalStorageDirectory(), logFilePath)
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        return FileOutputStream(logFile, true)
    }

    /**
     * Returns the live list, not a copy. The next setVisibilityState call replaces the list rather
     * than changing it.
     */
    fun getPreviousFrameKeypoints(): ArrayList<jointCoord> {
        return jointCoords
    }

    fun getSupportedAspectRatios(): Set<AspectRatio>? {
        return sizeMap.ratios()
    }

    /**
     * Returns the rotation metadata as text, such as "90", or null below API 17. setDataSource
     * throws for a path it cannot open, and startVideoConversion catches that.
     */
    fun getVideoExifRotation(filePath: String?): String? {
        val metaRetriever = MediaMetadataRetriever()
        metaRetriever.setDataSource(filePath)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        }
        return null
    }

    fun isAutoFocusSupported(): Boolean {
        return afAvailable
    }

    /**
     * The device is stored in onOpened and cleared by closeCamera, by a disconnect or by an error.
     */
    fun isCameraOpened(): Boolean {
        return cameraDevice != null
    }

    fun isFacingSupported(): Boolean {
        return facingSupported
    }

    fun isFlashSupported(): Boolean {
        return flashSupported
    }

    fun isRecordingVideo(): Boolean {
        return isRecording
    }

    /**
     * Below API 23 the framework calls only this overload, so the listener is resolved here. On
     * newer versions onAttach(Context) resolves it.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity)
        }
    }

    /**
     * A host that does not implement the listener fails the attach with a RuntimeException.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is OnMotionRecognitionFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnMotionRecognitionFragmentListener")
        }
    }

    /**
     * onAttach has already set activity. The window keeps the screen on during the session. The
     * TextToSpeech engine starts asynchronously and calls onInit when it is ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        textToSpeech = TextToSpeech(activity, this)

        requestQueue = Volley.newRequestQueue(this.activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mContainer must be set before initViews, which finds every view inside it.
        mContainer = inflater.inflate(R.layout.bounce_fragment_motion_recognition, container, false)

        initViews()
        return mContainer
    }

    /**
     * Releases video playback and stops the Volley queue created in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        cleanupVideo()
        requestQueue.stop()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Unmutes music and picks Korean, English or Spanish from the saved language, ignoring case;
     * any other value leaves the locale null. It then speaks the prompt at pitch 1.3, replacing
     * anything already queued. Exceptions are only printed.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onInit(result: Int) {
        if (result != TextToSpeech.ERROR) {
            try {
                 raiseVolume()

                var locale : Locale? = null
                if (SharedPreferencesUtil().getSaveLanguage(activity).equals("KO",true)){
                    locale = Locale.KOREA
                } else if (SharedPreferencesUtil().getSaveLanguage(activity).equals("EN",true)){
                    locale = Locale.ENGLISH
                } else if (SharedPreferencesUtil().getSaveLanguage(activity).equals("ES",true)){
                    locale = Locale("es","ES")
                }

                textToSpeech.setLanguage(locale)
                textToSpeech.setPitch(1.3f)
                textToSpeech.setSpeechRate(1.0f)
                textToSpeech.speak(activity.resources.getString(R.string.text_message_tts), TextToSpeech.QUEUE_FLUSH, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Always releases the camera and the speech engine. A non-battle session ends at once. For a
     * battle being recorded, only the camera is closed through showSaveDialog(true); when a
     * recording name exists, one second later the raw recording is deleted if finished is false
     * and the host is told to finish. A battle that is not yet recording just pauses.
     */
    override fun onPause() {
        super.onPause()
        releaseCamera()
        textToSpeech.shutdown()

        val trainingType = getTrainingType()
        if (trainingType == null || trainingType != TYPE_BATTLE) {
            listener.onFinish()
        } else {
            if (isRecording) {
                showSaveDialog(true)
                if (!TextUtils.isEmpty(videoFileName)) {
                    Handler().postDelayed( {
                        if (!finished) {
                            val file = File(bounceDirPath + videoFileName + ".mp4")
                            if (file.delete()) {
                                listener.onFinish()

                                BounceLog().d("jdoe, Delete File Name = " + file.name)
                            }
                        }
                        listener.onFinish()
                    }, 1000)
                }
            }
        }

        cleanupVideo()
    }

    /**
     * Each resume starts a background thread and opens the camera again, matching the
     * releaseCamera in onPause.
     */
    override fun onResume() {
        super.onResume()
        startPreview()
    }

    /**
     * A new Posenet is created on every start. This happens before onResume opens the camera, so
     * it exists before the first frame is processed.
     */
    override fun onStart() {
        super.onStart()
        poseNet = Posenet(activity)
    }

    /**
     * Rejects null, the current ratio and any ratio that sizeMap has not collected. An accepted
     * ratio reopens an open camera so the sizes are chosen again, and true is returned.
     */
    fun setAspectRatio(ratio: AspectRatio?): Boolean {
        if (ratio == null || ratio == this.aspectRatio || !sizeMap.ratios().contains(ratio)) {
            return false
        }
        aspectRatio = ratio
        if (isCameraOpened()) {
            releaseCamera()
            startPreview()
        }
        return true
    }

    /**
     * Normalizes the tap to the TextureView, so (540, 960) on a 1080x1920 view gives (0.5, 0.5).
     * The point is rotated about the centre by the display rotation value and metering regions are
     * set there. One AF START is sent, then the repeating request resumes with IDLE.
     * scheduleTimeout ends the manual lock 3 seconds later. Without a preview builder nothing
     * happens.
     */
    fun setManualFocusAt(x: Int, y: Int) {
        val windowManager = activity.getWindowManager()
        val display = windowManager.getDefaultDisplay()
        val rotation = display.getRotation()

        val focusArray = FloatArray(2)
        focusArray[0] = x.toFloat() / textureView!!.width
        focusArray[1] = y.toFloat() / textureView!!.height

        val m = Matrix()
        m.setRotate(rotation.toFloat(), 0.5.toFloat(), 0.5.toFloat())
        m.mapPoints(focusArray)

        if (previewRequestBuilder != null) {
            isFocusLocked = true
            updateManualFocus(focusArray[0], focusArray[1])
            if (null != captureSession) {
                try {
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
            scheduleTimeout()
        }
    }

    /**
     * Builds the 17-joint list that evaluatePose scores. A keypoint scoring at least 0.5 is
     * visible (v = 1) at its Posenet position. A weaker one is invisible (v = 0) and, when noise
     * is 0, sits at the origin on frame 1 or at the previous frame's position otherwise. The list
     * then becomes jointCoords for the next frame.
     */
    fun setVisibilityState(person: Person, frameCount: Int): ArrayList<jointCoord> {
        var coordList = arrayListOf<jointCoord>()
        var k = 0
        while (k <= 16) {
            val keypoint = person.keyPoints[k]
            if (keypoint.score < scoreThreshold) {  // 신뢰도가 낮아서 좌표를 없애야 하는 상황
                val noise = keypoint.score.roundToInt() / 10.toFloat() // 신뢰도가 0에 가까운 경우에는 노이즈로 판단.
                if (noise == 0f) {
                    if (frameCount == 1) { // 만약 첫 프레임에 해당하면
                        coordList.add(jointCoord(0, 0, 0))
                    } else {
                        // Reuses the last frame's position; jointCoords starts as 18 joints at
                        // (0, 0) and then holds the previous call's list.
                        coordList.add(jointCoord(0, jointCoords[k].x, jointCoords[k].y))
                    }
                } else {
                    coordList.add(jointCoord(0, keypoint.position.x, keypoint.position.y))
                }
            } else {
                coordList.add(jointCoord(1, keypoint.position.x, keypoint.position.y))
            }
            k++
        }
        jointCoords = coordList
        return coordList
    }

    /**
     * When focus is available, enabled and not manually locked, an 800 ms fallback is scheduled
     * and focus is locked. If the fallback fires first it sets statePictureTaken, so process
     * stops; a capture from process removes the pending fallback. Otherwise the picture is taken
     * at once.
     */
    fun takePicture() {
        if (!this.isFocusLocked && this.autoFocus && this.afAvailable) {
            BounceLog().e("jdoe, takePicture lockFocus")
            scheduleCapture()
            lockFocus()
            return
        }
        BounceLog().e("jdoe, takePicture captureStill")
        captureStillPicture()
    }

    /**
     * Needs previewRequestBuilder. AF is OFF when disabled or unsupported, continuous-video while
     * recording and continuous-picture otherwise. Both regions are reset to zero weight, which
     * drops any manual focus point.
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
     * Reads the sensor orientation again from the characteristics and builds focus and exposure
     * regions around the normalized point within activeArea. It then switches to AUTO focus, so
     * the START trigger in setManualFocusAt runs a single scan.
     */
    fun updateManualFocus(x: Float, y: Float) {
        val sensorOrientation = mCameraCharacteristics!!.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        afRegions = AutoFocusHelper.afRegionsForNormalizedCoord(x, y, activeArea, sensorOrientation)
        aeRegions = AutoFocusHelper.aeRegionsForNormalizedCoord(x, y, activeArea, sensorOrientation)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////// Internal Storage Methods ///////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    fun writeFile(context: Context?, str: String) {
        // Appends the UTF-8 bytes of str to the log file and closes the stream. Any failure is
        // only printed.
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
        // onAttach(Activity), called from super.onAttach, has already set activity; a host that
        // implements the listener is stored as both.
        if (context is OnMotionRecognitionFragmentListener) {
            activity = context as Activity
            if (context is OnMotionRecognitionFragmentListener) {
                listener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnMotionRecognitionFragmentListener")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun updateFlash(requestBuilder: CaptureRequest.Builder) {
    }

    /**
     * One joint: v is 1 when the joint is visible and 0 otherwise, and x and y are in Posenet's
     * position coordinates.
     */
    data class jointCoord(var v: Int, var x: Int, var y: Int)

    data class coord(var x: Int, var y: Int)

    data class pairs(var a: Int, var b: Int, var c: Int)

    /**
     * An alert showing the message from its arguments. Pressing OK finishes the host activity.
     */
    class ErrorDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle): Dialog {
            val activity = activity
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

            /**
             * Stores the message under ARG_MESSAGE for onCreateDialog to read.
             */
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
