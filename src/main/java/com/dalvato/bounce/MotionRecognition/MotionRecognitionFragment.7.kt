package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Point
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Camera2.AutoFocusHelper
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingResultData
import com.dalvato.bounce.Util.BounceLog
import java.io.IOException

class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {
    companion object {

        private val focusStateMap = SparseIntArray()
        private val exposureStateMap = SparseIntArray()
        private val lensFacingValues = SparseIntArray()

        private var mSaveFileName: String? = null
    }

    private var textureView: AutoFitTextureView? = null

    private var facing = 0
    private var mPreviewRequestBuilder: CaptureRequest.Builder? = null
    private var mPreviewSize: Size? = null
    private var mBackgroundHandler: Handler? = null
    private var cameraId3: String? = null
    private var videoFilePath: String? = null
    private var cameraId2: String? = null
    private var flashSupported: Boolean = false
    private var facingSupported = false

    private var sensorOrientation: Int = 0
    /**
     * Whether the app is recording video now
     */
    private var mIsRecordingVideo: Boolean = false

    private var mIsManualFocusing: Boolean = false

    private var mIsConverting: Boolean = false

    private lateinit var mListener: OnMotionRecognitionFragmentListener

    private var mVideoSize: Size? = null
    private var imageReader: ImageReader? = null
    private var mMediaRecorder: MediaRecorder? = null

    private lateinit var mHelpImageView:ImageView
    private lateinit var mVideoConvertPercentView:View
    private lateinit var mVideoConvertPercent1TextView:TextView
    private lateinit var mVideoConvertView:View
    private lateinit var mVideoConvertProgressBar:ProgressBar
    private lateinit var mLoadingView:View

    private val imageAvailableListener = ImageReader.OnImageAvailableListener { _ ->
    }

    private lateinit var mApiUploadView:View
    private lateinit var mCameraFrameView:View
    private lateinit var mCameraFrameGuideView:View
    private lateinit var mMotionRecognitionPercentTextView:TextView
    private lateinit var mApiUploadTextView:TextView
    private lateinit var mCountImageView:ImageView
    private lateinit var mVideoFrontView:View
    private lateinit var mScoreView:View
    private lateinit var mRgbBytes:IntArray

    private var mCameraCharacteristics:CameraCharacteristics?=null

    private var frameCount = 0

    private var jointCoords:ArrayList<jointCoord> = ArrayList<jointCoord>()

    private var activeArea: Rect? = null
    private val afStateLocked: Int
    private var scaleFactor = 0.0

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        private fun process(result: CaptureResult) {
            mCameraCharacteristics?:run {
                return
            }

            // get auto focus state
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
            // A partial or total result whose AF state equals afStateLocked ends processing here,
            // before the null assertion below, so only other states reach the precapture path.
            if (afStateLocked == afState) {
                return
            }

            // afState is asserted non-null, so a result without CONTROL_AF_STATE throws here
            // instead of being skipped.
            val autofocusPreviously: Boolean = AutoFocusHelper.readyToCaptureStill(afState!!)

            // check whether the device is ready to capture a still
            if (autofocusPreviously) {
                BounceLog().d("process: Focused! finished manual focus to handle frame in buffer")
                mIsManualFocusing = true
            } else {
                // Every non-ready AF state starts the precapture sequence again, and this callback
                // can fire several times per frame, so it may be invoked repeatedly until focus
                // settles.
                AutoFocusHelper.runPrecaptureSequence(mCameraCharacteristics!!, result,
                    mBackgroundHandler!!, mPreviewRequestBuilder!!, cameraId3!!)
            }
        }

        override fun onCaptureProgressed(session: CameraCaptureSession,
                                         request: CaptureRequest,
                                         partialResult: CaptureResult) {
            // Partial results go through the same processing as completed ones, so one frame can
            // be handled twice: once partially and once in full.
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession,
                                        request: CaptureRequest,
                                        result: TotalCaptureResult) {
            process(result)
        }
    }

    /**
     * Resets the auto focus and auto exposure precapture triggers to idle.
     */
    private val autoFocusRunnable = Runnable {
        // The preview builder must already exist when this runs. Otherwise the assertion throws on
        // the handler thread.
        mPreviewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
        mPreviewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
    }

    private lateinit var mActivity: Activity

    private lateinit var mClickView  : View
    private lateinit var mTestScoreView  : View

    private var logTag: String = ""

    private lateinit var container: View

    private val maxVideoWidth: Int
    private val maxVideoHeight: Int

    /**
     * This interface contains callbacks of this fragment.
     */
    interface OnMotionRecognitionFragmentListener {
        fun onTrainingFinish(trainingContentsData: TrainingLevelData, trainingResultData: TrainingResultData)
        fun onBattleFinish(trainingContentsData: TrainingLevelData, battleResultData: BattleResultData)
        fun onHelpScreen()
        fun onFinish()
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    private fun setUpCameraOutputs(width: Int, height: Int) {
        val activity = activity!!
        // SparseIntArray.get returns 0 for a key that was never put, so an unmapped facing value
        // looks for LENS_FACING 0.
        val lensFacing = lensFacingValues.get(facing)
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraIdList = manager.cameraIdList
            // This reflects only the camera count, not whether both facings actually exist.
            facingSupported = cameraIdList.size > 1 // more than one camera is available
            // Only the first camera that matches the facing and has a stream map is configured,
            // because the loop returns after it. mCameraCharacteristics is overwritten for every
            // camera inspected.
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
                var dimensioSwapped = false
                when (displayRotation) {
                    // For example, with ROTATION_0 and sensorOrientation 90, a 1080x1920 view
                    // gives mPreviewSize 1920x1080.
                    Surface.ROTATION_0, Surface.ROTATION_180 -> if (sensorOrientation == 90 || sensorOrientation == 270) {
                        dimensioSwapped = true
                    }
                    Surface.ROTATION_90, Surface.ROTATION_270 -> if (sensorOrientation == 0 || sensorOrientation == 180) {
                        dimensioSwapped = true
                    }
                    else -> BounceLog().e("jdoe, Display rotation is invalid: $displayRotation")
                }

                val displayPoint = Point()
                activity.windowManager.defaultDisplay.getRealSize(displayPoint)
                val displayX = displayPoint.x
                val displayY = displayPoint.y
                val previewSizeX = if (dimensioSwapped) height else width
                val previewSizeY = if (dimensioSwapped) width else height
                val maxWidth = maxVideoWidth
                val maxHeight = maxVideoHeight

                mPreviewSize = Size(previewSizeX, previewSizeY)
                BounceLog().d("jdoe, mPreviewSize = $mPreviewSize")

                // One Int per preview pixel, so 1920x1080 allocates 2,073,600 entries. It is
                // reallocated whenever this setup runs.
                mRgbBytes = IntArray(mPreviewSize!!.width * mPreviewSize!!.height)

                // set size of video dimensions
                mVideoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder::class.java))
                BounceLog().d("jdoe, mVideoSize = $mVideoSize")

                // choose still picture size
                val jpegSizes = map.getOutputSizes(ImageFormat.JPEG)
                val largestSize = choosePictureSize(jpegSizes)

                // 640x480 YUV frames are delivered to the image available listener
                imageReader = ImageReader.newInstance(640, 480,
                        ImageFormat.YUV_420_888, 2)

                imageReader!!.setOnImageAvailableListener(imageAvailableListener, mBackgroundHandler)

                // since width and height might be swapped, set proper aspect ratio on auto fit texture view
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView!!.setAspectRatio(mPreviewSize!!.width, mPreviewSize!!.height)
                } else {
                    textureView!!.setAspectRatio(mPreviewSize!!.height, mPreviewSize!!.width)
                }

                checkAutoFocusSupport()
                checkFlashSupport()
                activeArea = AutoFocusHelper.cropRegionForZoom(mCameraCharacteristics, 1)

                // store camera id of active (open) camera
                cameraId3 = cameraId
                BounceLog().d("jdoe, CameraId: " + cameraId3 +
                        " ,isFlashSupported: " + flashSupported)
                return
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
        }

    }

    @Throws(IOException::class)
    private fun setUpMediaRecorder() {
        // mMediaRecorder must already be created before this is called. A detached fragment
        // returns before the recorder is touched.
        val activity = activity ?: return

        // MediaRecorder enforces this order: sources before the output format, and the format
        // before the file, encoders and size. prepare() comes last. Reordering makes these calls
        // throw IllegalStateException.
        mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        // With a SURFACE source, frames must be rendered into the recorder's surface, which is
        // available only after prepare().
        mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        videoFilePath = createVideoFilePath(activity)
        mMediaRecorder!!.setOutputFile(videoFilePath)
        // 10 Mbit/s at 30 frames per second.
        mMediaRecorder!!.setVideoEncodingBitRate(10_000_000)
        mMediaRecorder!!.setVideoFrameRate(30)
        mMediaRecorder!!.setVideoSize(mVideoSize!!.width, mVideoSize!!.height)
        mMediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        val rotation = activity.windowManager.defaultDisplay.rotation
        // Only sensors mounted at 90 or 270 get a hint, taken from the map for that orientation
        // and keyed by display rotation. For 0 or 180 no hint is set, so the recorder's default
        // applies. An unmapped rotation yields a hint of 0.
        when (sensorOrientation) {
            90 -> mMediaRecorder!!.setOrientationHint(focusStateMap.get(rotation))
            270 -> mMediaRecorder!!.setOrientationHint(exposureStateMap.get(rotation))
        }
        mMediaRecorder!!.prepare()
    }

    /**
     * This shows toast in UI thread
     *
     * @param text This is a text on toast
     */
    private fun showToast(text: String) {
        val activity = activity ?: return
        // Toasts must be created on the main thread, so this may be called from the background
        // handler. If the fragment is detached, the message is dropped.
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }
    }
}
