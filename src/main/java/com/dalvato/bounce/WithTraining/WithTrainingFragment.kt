/*
 * Plays a video in a VideoView while showing a Camera2 preview in a texture view, and takes JPEG
 * stills with focus and exposure locking. onResume calls connectCamera, which starts a background
 * HandlerThread and then, once the texture exists, calls openCamera. There setUpCameraOutputs
 * picks the camera by facing and chooses preview, video and picture sizes, configureTransform
 * orients the preview, and stateCallback.onOpened builds the preview session. Camera callbacks,
 * image saving and the focus timeout run on backgroundHandler. previewRequestBuilder,
 * captureSession and state are shared by the preview, tap-focus and still-capture paths, and
 * StartRecordingStateCallback writes to them as well. cameraOpenCloseLock keeps an open in
 * progress apart from closing, and onPause tears down the camera and thread before its delayed
 * cleanup of the last recording.
 */
package com.dalvato.bounce.WithTraining

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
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
import android.media.Image
import android.media.ImageReader
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.TextUtils
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.VideoView
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AspectRatio
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Camera2.AutoFocusHelper
import com.dalvato.bounce.Camera2.CameraConstants
import com.dalvato.bounce.Camera2.FocusView
import com.dalvato.bounce.Camera2.SizeMap
import com.dalvato.bounce.Data.TrainingContentsData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class WithTrainingFragment : BounceFragment() {

    /**
     * These caps bound the preview size in setUpCameraOutputs and the video size in
     * chooseVideoSize.
     */
    private val MAX_PREVIEW_WIDTH = 1920
    private val MAX_PREVIEW_HEIGHT = 1080
    private lateinit var container: View
    private lateinit var videoView: VideoView
    private lateinit var progressBar: ProgressBar

    /**
     * This is set in the player's onPrepared when the video is wider than it is tall.
     */
    private var landscape = false

    private lateinit var listener: OnWithTrainingFragmentListener
    /**
     * The thread runs camera callbacks, ImageSaver jobs and the focus timeout. A null
     * backgroundHandler means the thread is stopped, and stopRecordingVideo checks for exactly
     * that.
     */
    private var backgroundThread: HandlerThread? = null
    internal var backgroundHandler: Handler? = null
    /**
     * Both region arrays are reset to zero-weight regions by updateAutoFocus and replaced by
     * tap-derived regions in updateManualFocus.
     */
    private var aeRegions = AutoFocusHelper.getZeroWeightRegion()
    private var afRegions = AutoFocusHelper.getZeroWeightRegion()
    /**
     * This is the still-capture state that captureCallback.process reads. lockFocus,
     * runPrecaptureSequence, unlockFocus and the focus-timeout message all write to it.
     */
    private var state = STATE_PREVIEW
    /**
     * This turns true when the video plays to its end; onPause deletes the last recording only
     * while it is still false.
     */
    private var videoCompleted = false

    /**
     * This is the ratio that the choose*Size methods match against. chooseOptimalSize may
     * overwrite it, and that change then affects the video and picture sizes chosen right after it
     * in setUpCameraOutputs.
     */
    private var mAspectRatio = CameraConstants.DEFAULT_ASPECT_RATIO

    /**
     * This is refilled on every chooseOptimalSize call with each size inside the max bounds,
     * whatever its ratio. setAspectRatio and getSupportedAspectRatios read their ratios from it.
     */
    private val sizeMap = SizeMap()

    /**
     * This is true from stateCallback.onOpened until closeCamera, onDisconnected or onError clears
     * cameraDevice.
     */
    val isCameraOpened: Boolean
        get() = cameraDevice != null

    /**
     * Auto focus 활성여부
     */
    var autoFocus = true
        set(value) {
            if (field == value) { // 값이 같으면 이전값으로 변경 할 필요 없음
                return
            }
            field = value
            // The local copy allows a smart cast. With no builder yet, only the field changes, and
            // the value is applied later when the preview session's onConfigured calls
            // updateAutoFocus.
            var previewRequestBuilder = previewRequestBuilder
            if (null != previewRequestBuilder) {
                updateAutoFocus()
                if (null != captureSession) {
                    try {
                        captureSession!!.setRepeatingRequest(previewRequestBuilder.build(), captureCallback,
                                backgroundHandler)
                    } catch (e: CameraAccessException) {
                        // Negating restores the previous value, because an equal value already
                        // returned early.
                        field = !field // revert
                    }

                }
            }
        }

    /**
     * @return 자동 초점이 지원이 되는 지
     */
    var isAutoFocusSupported = true
        /**
         * This is written only by updateAutoFocusSupported for the camera that setUpCameraOutputs
         * selects.
         */
        private set

    /**
     * Flash 상태 값
     */
    var flash = 3
        set(value) {
            if (field == value) { // 값이 같으면 이전값으로 변경 할 필요 없음
                return
            }
            // The old value is kept so that a CameraAccessException from the rebuilt repeating
            // request can restore it; without a builder or session, only the field changes.
            val savedFlash = field
            field = value
            previewRequestBuilder?.let {
                updateFlash(it)
                captureSession?.let {
                    try {
                        captureSession!!.setRepeatingRequest(
                                previewRequestBuilder!!.build(),
                                captureCallback, backgroundHandler)
                    } catch (e: CameraAccessException) {
                        field = savedFlash // revert
                    }

                }
            }
        }

    /**
     * @return 플래시가 지원되는 지 여부
     */
    var isFlashSupported = true
        private set

    /**
     * 현재 후면 카메라 인지 전면 카메라 인지 설정
     */
    var facing = 0
        set(value) {
            if (field == value) { // 값이 같으면 이전값으로 변경 할 필요 없음
                return
            }
            // Only an open camera is reconnected. findViews sets facing to 1 before any camera
            // opens, so there just the field changes, and the next setUpCameraOutputs maps it
            // through FACING_LENS_MAP.
            field = value
            if (isCameraOpened) {
                stopCameraAndBackground()
                connectCamera()
            }
        }

    /**
     * @return 카메라가 두 개 이상 있는 지 여부
     */
    var isFacingSupported = true
        /**
         * This is true when the camera manager lists more than one camera id.
         */
        private set

    //Camera sensor orientation
    private var sensorOrientation: Int = 0

    /**
     * This is set in onAttach and used where the UI thread or a Context is needed outside the
     * attach checks: stopRecordingVideo, the image listener and getLogStream.
     */
    private lateinit var mActivity: Activity

    /**
     * This is chosen by chooseOptimalSize in sensor orientation. It sets the texture buffer size
     * and the view aspect ratio, and configureTransform uses it for scaling.
     */
    private var previewSize: Size? = null
    private var videoSize: Size? = null

    /**
     * This JPEG reader holds at most 2 images. Its surface is part of the preview session, so it
     * must exist before createCameraPreviewSession runs.
     */
    private var imageReader: ImageReader? = null
    /**
     * This is the crop region at zoom 1, against which tap coordinates are turned into AF and AE
     * regions.
     */
    private var cropRegion: Rect? = null
    /**
     * This is set only when setUpCameraOutputs finds a camera with the wanted facing; openCamera
     * dereferences it with !!.
     */
    private var cameraId: String? = null
    var mTextureView: AutoFitTextureView? = null
    var mFocusView: FocusView? = null


    /**
     * A new recorder is created in each openCamera and released in closeCamera.
     * StartRecordingStateCallback starts it.
     */
    internal var mediaRecorder: MediaRecorder? = null
    internal var captureSession: CameraCaptureSession? = null
    private var cameraDevice: CameraDevice? = null


    private var cameraCharacteristics: CameraCharacteristics? = null

    /**
     * The lock has one permit. openCamera takes it and stateCallback gives it back; closeCamera
     * takes and returns it, so closing waits for an open in progress.
     */
    private val cameraOpenCloseLock = Semaphore(1)
    var isRecordingVideo = false
        private set
    /**
     * This is true from a tap focus until autoFocusResumeRunnable runs. While it is set,
     * takePicture skips the focus lock and captures directly.
     */
    private var manualFocusing = false

    private var nextVideoAbsolutePath: String? = null
    private var nextPictureAbsolutePath: String? = null

    /**
     * Each callback returns the permit that openCamera acquired, whether the open succeeded or
     * not.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {

        override fun onOpened(currentCameraDevice: CameraDevice) {
            // This method is called when the camera is opened.  We start camera preview here.
            cameraOpenCloseLock.release()
            // The device is stored before the session is built, because createCameraPreviewSession
            // reads cameraDevice.
            cameraDevice = currentCameraDevice
            createCameraPreviewSession()
        }

        override fun onDisconnected(currentCameraDevice: CameraDevice) {
            cameraOpenCloseLock.release()
            // A disconnected device is closed and forgotten, so isCameraOpened turns false.
            currentCameraDevice.close()
            cameraDevice = null
        }

        override fun onError(currentCameraDevice: CameraDevice, error: Int) {
            cameraOpenCloseLock.release()
            currentCameraDevice.close()
            cameraDevice = null
            // With the fragment attached, an error shows its code in a toast and finishes the host
            // activity.
            val activity = activity
            activity?.let {
                showToast("Camera is error: " + error)
                activity.finish()
            }

        }
    }

    /**
     * process capture callback
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {

        // This advances the still-capture state machine from each result. For example, in
        // WAITING_LOCK with AF FOCUSED_LOCKED and AE CONVERGED it captures at once. With AE still
        // searching, it runs precapture and then goes from WAITING_PRECAPTURE, to
        // WAITING_NON_PRECAPTURE once AE reports PRECAPTURE, to a capture once AE leaves
        // PRECAPTURE. PICTURE_TAKEN has no branch, so later results are ignored until unlockFocus
        // sets PREVIEW.
        private fun process(result: CaptureResult) {
            when (state) {
                STATE_PREVIEW -> {
                }
                STATE_WAITING_LOCK -> {
                    val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                    // A device that reports no AF state cannot lock, so the picture is taken
                    // immediately.
                    if (afState == null) {
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // CONTROL_AE_STATE can be null on some devices
                        val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            state = STATE_PICTURE_TAKEN
                            captureStillPicture()
                        } else {
                            runPrecaptureSequence()
                        }
                    }
                }
                STATE_WAITING_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // FLASH_REQUIRED also counts as the sequence having started, so the state can
                    // move on.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        state = STATE_WAITING_NON_PRECAPTURE
                    }
                }
                STATE_WAITING_NON_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // A missing AE state is treated as finished, so capture does not stall on
                    // devices that omit it.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    }
                }
            }
        }

        override fun onCaptureProgressed(session: CameraCaptureSession,
                                         request: CaptureRequest,
                                         partialResult: CaptureResult) {
            // Partial results are processed too, so a lock or AE change can trigger the next step
            // before the full result arrives.
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession,
                                        request: CaptureRequest,
                                        result: TotalCaptureResult) {
            process(result)
        }

    }

    /**
     * connectCamera installs this listener only when the texture is not yet available.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            // The camera is opened with the texture's real size once it exists.
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            // Rotation and scaling are recomputed when the view is resized.
            configureTransform(width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself; the listener is
        // removed first.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            if (mTextureView != null) {
                mTextureView!!.surfaceTextureListener = null
            }
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {

        }

    }

    /**
     * This runs on backgroundHandler, where setUpCameraOutputs registers it. It names the file by
     * the current time and hands the image to ImageSaver, which must close it because the reader
     * holds only 2 images.
     */
    private val imageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        nextPictureAbsolutePath = getPicturePath(mActivity)
        backgroundHandler!!.post(ImageSaver(reader.acquireNextImage(), File(nextPictureAbsolutePath)))
        showToast("Picture saved: " + nextPictureAbsolutePath)
    }

    @SuppressLint("MissingPermission")
    private fun openCamera(width: Int, height: Int) {
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        val cameraManager = activity!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The wait is at most 2500 ms for a permit, so an open still in progress or a close in
            // progress blocks here. On timeout a RuntimeException is thrown.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            mediaRecorder = MediaRecorder()
            // stateCallback receives the result on backgroundHandler and releases the permit.
            cameraManager.openCamera(cameraId!!, stateCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            // The open failed, so stateCallback will never release the permit.
            cameraOpenCloseLock.release()
            e.printStackTrace()
        } catch (e: InterruptedException) {
            // An interrupt while waiting is rethrown unchecked, with the permit not held.
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }

    }

    /**
     * A [Runnable] for showing toast on the UI thread.
     */
    internal class ShowToastRunnable(private val activity: Activity, private val text: String) : Runnable {

        /**
         * Posted through runOnUiThread, because Toast must be shown from the UI thread.
         */
        override fun run() {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a [Toast] on the UI thread.
     *
     * @param text The message to show
     */
    internal fun showToast(text: String) {
        // When the fragment is detached, activity is null and no toast is shown.
        val activity = activity
        activity?. runOnUiThread(ShowToastRunnable(activity, text))
    }


    /**
     * The thread starts first so that backgroundHandler exists for openCamera and for the
     * ImageReader listener that setUpCameraOutputs registers.
     */
    private fun connectCamera() {
        startBackgroundThread()
        if (mTextureView!!.isAvailable) {
            openCamera(mTextureView!!.width, mTextureView!!.height)
        } else {
            // The camera then opens from onSurfaceTextureAvailable.
            mTextureView!!.surfaceTextureListener = surfaceTextureListener
        }
    }

    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        // Besides posted runnables, this handler acts on MSG_FOCUS_TIMEOUT: if focus has not
        // locked within the scheduled delay, the picture is taken anyway.
        backgroundHandler = object : Handler(backgroundThread!!.looper) {
            override fun handleMessage(inputMessage: Message) {
                super.handleMessage(inputMessage)
                if (inputMessage.what == MSG_FOCUS_TIMEOUT) {
                    state = STATE_PICTURE_TAKEN
                    captureStillPicture()
                }
            }
        }
    }

    /**
     * The camera closes before the thread stops, so close callbacks still have a live looper.
     */
    private fun stopCameraAndBackground() {
        closeCamera()
        stopBackgroundThread()
    }

    /**
     * quitSafely lets pending messages run, and join waits for the thread to end. The fields are
     * cleared only after join returns, so an interrupt leaves them set.
     */
    private fun stopBackgroundThread() {
        backgroundThread!!.quitSafely()
        try {
            backgroundThread!!.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * Three seconds after a tap, this clears manualFocusing and restores continuous AF with
     * zero-weight regions on the repeating request.
     */
    private val autoFocusResumeRunnable = Runnable {
        if (previewRequestBuilder != null) {
            manualFocusing = false
            updateAutoFocus()
            if (captureSession != null) {
                try {
                    captureSession!!.setRepeatingRequest(
                            previewRequestBuilder!!.build(), captureCallback, backgroundHandler)
                } catch (e: CameraAccessException) {
                    BounceLog().e("camdev, Failed to set manual focus." + e)
                }

            }
        }
    }


    /**
     * This builder is shared and mutated by focus, trigger and session code. It is internal so
     * that StartRecordingStateCallback can use it.
     */
    internal var previewRequestBuilder: android.hardware.camera2.CaptureRequest.Builder? = null
    /**
     * This is the last request built for the preview; unlockFocus repeats it as it stands.
     */
    internal var previewRequest: android.hardware.camera2.CaptureRequest? = null


    private val MSG_FOCUS_TIMEOUT = 100

    /**
     * captureStillPicture calls this first, so a pending timeout cannot start a second capture.
     */
    private fun cancelFocusTimeout() {
        backgroundHandler?.removeMessages(MSG_FOCUS_TIMEOUT)
    }

    private fun scheduleFocusLockTimeout() {
        // This gives the focus lock 800 ms before the handler forces a capture.
        backgroundHandler?.sendEmptyMessageDelayed(MSG_FOCUS_TIMEOUT, 800)
    }

    private fun scheduleAutoFocusResume() {
        // Removing before posting restarts the 3000 ms window on each tap instead of queuing
        // several resumes.
        backgroundHandler!!.removeCallbacks(autoFocusResumeRunnable)
        backgroundHandler!!.postDelayed(autoFocusResumeRunnable, 3000)
    }

    private fun lockFocus() {
        // The trigger stays set on the shared builder until unlockFocus replaces it with CANCEL
        // and then IDLE. The one-shot capture goes through captureCallback, so its result drives
        // process.
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START)
            // Tell #captureCallback to wait for the lock.
            state = STATE_WAITING_LOCK
            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback,
                    backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    private fun runPrecaptureSequence() {
        // The AE precapture trigger is set on the shared builder. The capture goes through
        // captureCallback, so the WAITING_PRECAPTURE branch sees its results.
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            // Tell #captureCallback to wait for the precapture sequence to be set.
            state = STATE_WAITING_PRECAPTURE
            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback,
                    backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    private fun captureStillPicture() {
        // The still request targets only the ImageReader surface and carries a JPEG orientation
        // from the display rotation. Its own callback, which shadows the field, skips process and
        // calls unlockFocus on completion to restart the preview.
        try {
            cancelFocusTimeout()
            val activity = activity
            // Nothing is captured when the fragment is detached or the camera is closed.
            if (null == activity || null == cameraDevice) {
                return
            }
            // This is the CaptureRequest.Builder that we use to take a picture.
            val captureBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            captureBuilder.addTarget(imageReader!!.surface)

            updateFlash(captureBuilder)

            // Orientation
            val rotation = activity.windowManager.defaultDisplay.rotation
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(rotation))
            val captureCallback = object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession,
                                                request: CaptureRequest,
                                                result: TotalCaptureResult) {
                    unlockFocus()
                }
            }

            // The preview stops repeating before the still capture; unlockFocus starts it again.
            captureSession!!.stopRepeating()
            captureSession!!.capture(captureBuilder.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    /**
     * 화면 회전값과 JPEG 방향값 매핑 설정
     */
    private fun initOrientationMaps() {
        // These are keyed by Surface.ROTATION_* values; getJpegOrientation reads ORIENTATIONS.
        ORIENTATIONS.append(Surface.ROTATION_0, 90)
        ORIENTATIONS.append(Surface.ROTATION_90, 0)
        ORIENTATIONS.append(Surface.ROTATION_180, 270)
        ORIENTATIONS.append(Surface.ROTATION_270, 180)

        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270)
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180)
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90)
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0)
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param textureViewWidth  The width of available size for textureView.
     * @param textureViewHeight The height of available size for textureView.
     */
    private fun setUpCameraOutputs(textureViewWidth: Int, textureViewHeight: Int) {
        // This scans the camera ids and uses the first camera whose LENS_FACING matches
        // FACING_LENS_MAP[facing] and that has a stream map. Preview, video and picture sizes, the
        // ImageReader and the feature flags are derived from it.
        val activityLocal = activity
        val lensFacing = FACING_LENS_MAP.get(facing)
        val manager = activityLocal!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraIdList = manager.cameraIdList
            isFacingSupported = cameraIdList.size > 1
            for (cameraId in cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                // This is overwritten for each camera inspected; after the early return it holds
                // the chosen camera's characteristics, which updateAutoFocusSupported and
                // updateFlashSupported read.
                cameraCharacteristics = characteristics
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing != null && facing == lensFacing) {
                    val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue

                    val displayRotation = activityLocal.windowManager.defaultDisplay.rotation
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                    //Display Rotation이 0,180 이면 가로가 width일 때 90 or 270 이면 세로가 width일 때
                    val width: Int
                    val height: Int

                    // The dimensions are swapped when the display and sensor axes differ. For
                    // example, a ROTATION_0 display with sensor 90 and a 1080x1920 texture gives a
                    // rotated preview of 1920x1080. With a real display of 1080x2340 the bounds
                    // become min(2340,1920)=1920 by min(1080,1080)=1080.
                    var swappedDimensions = false
                    when (displayRotation) {
                        Surface.ROTATION_0,
                        Surface.ROTATION_180 -> {
                            if (sensorOrientation == 90 || sensorOrientation == 270) {
                                swappedDimensions = true
                            }
                        }

                        Surface.ROTATION_90,
                        Surface.ROTATION_270 -> {
                            if (sensorOrientation == 0 || sensorOrientation == 180) {
                                swappedDimensions = true
                            }
                        }
                        else -> BounceLog().e("camdev, Display rotation is invalid: " + displayRotation)
                    }

                    //현재 디스플레이 사이즈
                    val displaySize = Point()
                    activityLocal.windowManager.defaultDisplay.getRealSize(displaySize)
                    width = if (swappedDimensions) displaySize.y else displaySize.x
                    height = if (swappedDimensions) displaySize.x else displaySize.y
                    //회전값에 따른 width,height

                    val rotatedPreviewWidth = if (swappedDimensions) textureViewHeight else textureViewWidth
                    val rotatedPreviewHeight = if (swappedDimensions) textureViewWidth else textureViewHeight
                    val maxPreviewWidth = if (width > MAX_PREVIEW_WIDTH) MAX_PREVIEW_WIDTH else width
                    val maxPreviewHeight = if (height > MAX_PREVIEW_HEIGHT) MAX_PREVIEW_HEIGHT else height
                    previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture::class.java),
                            rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight)

                    videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder::class.java))

                    val pictureSize = choosePictureSize(map.getOutputSizes(ImageFormat.JPEG))
                    // The picture size must be found with !!, and the reader keeps up to 2 JPEG
                    // images.
                    imageReader = ImageReader.newInstance(pictureSize!!.width, pictureSize.height, ImageFormat.JPEG, 2)
                    // The listener runs on backgroundHandler, so the background thread must
                    // already be running.
                    imageReader!!.setOnImageAvailableListener(imageAvailableListener, backgroundHandler)

                    // We fit the aspect ratio of TextureView to the size of preview we picked.
                    //landscape인지 portrait인 지에 따라서 변경하면서 fit Ratio를 변경해준다.
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mTextureView!!.setAspectRatio(previewSize!!.width, previewSize!!.height)
                    } else {
                        mTextureView!!.setAspectRatio(previewSize!!.height, previewSize!!.width)
                    }

                    updateAutoFocusSupported()
                    updateFlashSupported()
                    // The zoom-1 crop region is kept for mapping taps to focus regions.
                    cropRegion = AutoFocusHelper.cropRegionForZoom(cameraCharacteristics, 1)

                    this.cameraId = cameraId
                    BounceLog().d("camdev, CameraId: " + this.cameraId +
                            " ,isFlashSupported: " + isFlashSupported)
                    // The method returns on the first matching camera. If none matches, cameraId
                    // keeps its previous value.
                    return
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
        }

    }

    /**
     * Updates whether the camera supports auto-focus.
     */
    private fun updateAutoFocusSupported() {

        // Auto focus counts as unsupported when the mode list is null, empty or only OFF. For
        // example, [OFF] gives false and [OFF, AUTO] gives true.
        val availableAutoFocus = cameraCharacteristics!!.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        isAutoFocusSupported = !(availableAutoFocus == null || availableAutoFocus.size == 0
                || availableAutoFocus.size == 1 && availableAutoFocus[0] == CameraMetadata.CONTROL_AF_MODE_OFF)
    }

    private fun updateFlashSupported() {
        // A missing flash key counts as no flash.
        val flashAvailable = cameraCharacteristics!!.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
        isFlashSupported = if (flashAvailable == null) false else flashAvailable
    }

    private fun closeCamera() {
        try {
            // acquire waits for any open still holding the permit. The session closes before the
            // device, and then the recorder and the reader are released.
            cameraOpenCloseLock.acquire()
            if (null != captureSession) {
                captureSession!!.close()
                captureSession = null
            }

            if (null != cameraDevice) {
                cameraDevice!!.close()
                cameraDevice = null
            }

            if (null != mediaRecorder) {
                mediaRecorder!!.release()
                mediaRecorder = null
            }

            if (null != imageReader) {
                imageReader!!.close()
                imageReader = null
            }
        } catch (e: InterruptedException) {
            // An interrupt is rethrown; the finally block still releases a permit.
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }

    }

    /**
     * Configures the necessary [Matrix] transformation to `mTextureView`. This method should
     * be called after the camera preview size is determined in setUpCameraOutputs and also the size of
     * `mTextureView` is fixed.
     *
     * @param viewWidth  The width of `mTextureView`
     * @param viewHeight The height of `mTextureView`
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val activity = activity
        // The method does nothing until the texture, previewSize and an attached activity all
        // exist, which is why openCamera calls it after setUpCameraOutputs.
        if (null == mTextureView || null == previewSize || null == activity) {
            return
        }
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, previewSize!!.height.toFloat(), previewSize!!.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        // At ROTATION_90 and ROTATION_270, the view is mapped onto the centered buffer
        // (previewSize with width and height swapped), scaled to fill, then rotated by
        // 90*(rotation-2): -90 for ROTATION_90 and 90 for ROTATION_270. For example, a 1920x1080
        // view with a 1280x720 preview gets scale max(1080/720, 1920/1280)=1.5.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(
                    viewHeight.toFloat() / previewSize!!.height,
                    viewWidth.toFloat() / previewSize!!.width).toFloat()
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            // At ROTATION_180 the preview is only turned upside down. ROTATION_0 keeps the
            // identity matrix.
            matrix.postRotate(180f, centerX, centerY)
        }
        mTextureView!!.setTransform(matrix)
    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    private fun createCameraPreviewSession() {
        try {
            // The texture buffer is sized to previewSize so that camera frames match the chosen
            // size.
            val texture = mTextureView!!.surfaceTexture!!
            texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            val previewSurface = Surface(texture)
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            previewRequestBuilder!!.addTarget(previewSurface)

            // The reader surface is part of the session even though the preview request does not
            // target it, so a still capture can use it without reconfiguring.
            val surfaces = listOf(previewSurface, imageReader!!.surface)
            cameraDevice!!.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                    showToast("Create preview configure failed")
                }

                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    // A camera closed before configuration finished leaves the session unused.
                    if (null == cameraDevice) {
                        return
                    }
                    // When the session is ready, we start displaying the preview.
                    captureSession = cameraCaptureSession
                    try {
                        updateAutoFocus()
                        updateFlash(previewRequestBuilder!!)

                        // Finally, we start displaying the camera preview.
                        previewRequest = previewRequestBuilder!!.build()
                        captureSession!!.setRepeatingRequest(previewRequest!!, captureCallback, backgroundHandler)
                    } catch (e: CameraAccessException) {
                        e.printStackTrace()
                    }

                }
            }, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    private fun getJpegOrientation(deviceOrientation: Int): Int {
        // For example, at ROTATION_0 the map gives 90. With sensor 90 the result is
        // (90+90+270)%360 = 90; with sensor 270 it is (90+270+270)%360 = 270.
        return (ORIENTATIONS.get(deviceOrientation) + sensorOrientation + 270) % 360
    }

    private fun getPicturePath(context: Context): String {
        // This uses the app-specific external files directory. When that directory is null, only
        // the timestamp file name is returned.
        val externalFilesDir = context.getExternalFilesDir(null)
        return (if (externalFilesDir == null) "" else externalFilesDir.absolutePath + "/") +
                System.currentTimeMillis() + ".jpg"
    }

    /**
     * Chooses the optimal picture size for taking still picture.
     * - Picks size defined by the camera ratio, which will be exactly as same as selected size in camera instance.
     * It automatically picks biggest size corresponding to this criterion.
     *
     * @param choices Selectable size list for picture.
     * @return Correct picture size defined by the camera ratio.
     */
    fun choosePictureSize(choices: Array<Size>): Size? {
        // We pick correct size that satisfies aspect ratio.
        val sortedChoices: MutableList<Size> = choices.toMutableList()
        // After sorting by ascending area, the scan goes from the largest size and returns the
        // first whose width equals height*x/y in integer math. For example, 4032x3024 matches 4:3
        // because 3024*4/3 = 4032, while 1920x1080 does not. choices must be non-empty for the
        // fallback.
        Collections.sort(sortedChoices, CompareSizesByArea())
        var i = sortedChoices.size - 1
        while (i >= 0) {
            if (sortedChoices[i].width == sortedChoices[i].height * mAspectRatio.x / mAspectRatio.y) {
                return sortedChoices[i]
            }

            i--
        }
        // If there is no picture size to satisfy aspect ratio, we pick biggest size.
        return sortedChoices[sortedChoices.size - 1]
    }

    /**
     * Given `choices` of `Size`s supported by a camera, chooses
     * optimal size in landscape orientation including:
     * At first search for sizes which are large enough for the TextureView's size such that the user can `preview`
     * Otherwise search for the biggest image size for captured image
     *
     * @param choices  The list of available sizes
     * @param maxWidth  The maximum width that can be chosen
     * @param maxHeight The maximum height that can be chosen
     * @return Optimal size
     */
    fun chooseOptimalSize(choices: Array<Size>,
                          textureViewWidth: Int,
                          textureViewHeight: Int,
                          maxWidth: Int,
                          maxHeight: Int): Size? {
        // sizeMap is rebuilt here on each call, so the supported ratios reflect the last camera's
        // sizes within the max bounds.
        sizeMap.clear()
        // Collect the supported resolutions that are at least as big as the preview Surface
        val bigEnough = ArrayList<Size>()

        val notBigEnough = ArrayList<Size>()
        val w = mAspectRatio.x
        val h = mAspectRatio.y
        for (option in choices) {
            if (option.width <= maxWidth && option.height <= maxHeight) {
                sizeMap.add(com.dalvato.bounce.Camera2.Size(option.width, option.height))
                // The ratio test is height == width*h/w in integer math. For example, at 4:3 with
                // options 1440x1080, 1280x960 and 640x480: a rotated texture of 1280x960 finds two
                // big enough and returns the smaller, 1280x960. A texture of 1600x1200 finds none
                // and returns the largest not big enough, 1440x1080.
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
            return Collections.min(bigEnough, CompareSizesByArea())
        } else if (notBigEnough.size > 0) {
            return Collections.max(notBigEnough, CompareSizesByArea())
        } else {
            // When no size has the current ratio, the ratio switches to 4:3 and the last size that
            // sizeMap lists for it is used. Failing that, the ratio is taken from the first choice
            // and that choice is returned.
            mAspectRatio = AspectRatio.of(4, 3)
            val sizes = sizeMap.sizes(mAspectRatio)
            if (sizes != null) {
                val last = sizes.last()
                return Size(last.width, last.height)
            } else {
                mAspectRatio = AspectRatio.of(choices[0].width, choices[0].height)
                return choices[0]
            }
        }
    }

    /**
     * The scan goes from the largest area down and keeps sizes within 1920x1080, returning the
     * first with the current ratio. For example, at 4:3, 1920x1080 is skipped (1080*4/3 = 1440)
     * and 1440x1080 is returned. With no match, the largest in-bounds size is used, and without
     * one, the last entry of the unsorted choices.
     */
    fun chooseVideoSize(choices: Array<Size>): Size? {
        val withinBounds = ArrayList<Size>()
        val sortedChoices : MutableList<Size> = choices.toMutableList()
        Collections.sort(sortedChoices, CompareSizesByArea())

        for (index in sortedChoices.size - 1 downTo 0)
            if(sortedChoices[index].width <= MAX_PREVIEW_WIDTH && sortedChoices[index].height <= MAX_PREVIEW_HEIGHT) {
                withinBounds.add(sortedChoices[index])
                if (sortedChoices[index].width == sortedChoices[index].height * mAspectRatio.x / mAspectRatio.y)
                    return sortedChoices[index]
            }


        return if( withinBounds.size > 0 )
            withinBounds[0]
        else
            choices[choices.size - 1]
    }

    /**
     * 현재 오픈되어 있는 AspectRatio return
     *
     * @return 현재 오픈되어 있는 비율
     */
    fun getAspectRatio(): AspectRatio? {
        return mAspectRatio
    }

    fun setAspectRatio(aspectRatio: AspectRatio?): Boolean {
        // A ratio is accepted only if it is non-null, different from the current one and present
        // in sizeMap from the last chooseOptimalSize. An open camera is then reconnected so that
        // all output sizes are chosen again.
        if (aspectRatio != null && aspectRatio != mAspectRatio && sizeMap.ratios().contains(aspectRatio)) {
            mAspectRatio = aspectRatio
            if (isCameraOpened) {
                stopCameraAndBackground()
                connectCamera()
            }
            return true
        }
        return false
    }

    /**
     * @return 지원되는 비율 리스트
     */
    fun getSupportedAspectRatios(): Set<AspectRatio>? {
        // These are the ratios of the sizes collected during the last chooseOptimalSize.
        return sizeMap.ratios()
    }

    class ErrorDialog : DialogFragment() {

        /**
         * The message comes from the "message" argument that newInstance stores, and OK finishes
         * the host activity.
         */
        override fun onCreateDialog(savedInstanceState: Bundle): Dialog {
            val activity = activity
            return AlertDialog.Builder(activity)
                    .setMessage(arguments.getString("message"))
                    .setPositiveButton(android.R.string.ok, FinishActivityOnClickListener(activity))
                    .create()
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object {

            fun newInstance(message: String?): ErrorDialog {
                val dialog = ErrorDialog()
                val args = Bundle()
                args.putString("message", message)
                dialog.arguments = args
                return dialog
            }
        }

        private class FinishActivityOnClickListener(private val activity: Activity) : DialogInterface.OnClickListener {

            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                activity.finish()
            }
        }
    }

    private fun findViews() {
        // This runs from onCreateView after container is inflated, so the camera is not yet open
        // here.
        videoView = container.findViewById(R.id.bounce_fragment_with_training_video_view)
        progressBar = container.findViewById(R.id.bounce_fragment_with_training_progress_bar)
        mTextureView = container.findViewById(R.id.bounce_fragment_with_training_texture_view)
        mFocusView = container.findViewById(R.id.bounce_fragment_with_training_focus_view)
        container.findViewById<View>(R.id.bounce_fragment_with_training_test_view).setOnClickListener {
            Toast.makeText(mActivity, "TEST CLick", Toast.LENGTH_SHORT).show()
        }
        // Selects the front camera; with no camera open, the setter only stores the value.
        facing = 1
        setUpVideoPlayer()

        // The orientation maps are filled before any still capture reads them through
        // getJpegOrientation.
        initOrientationMaps()

        val stopButton = container.findViewById<Button>(R.id.stop_button)
        stopButton.setOnClickListener { stopRecordingVideo() }
    }

    private fun setUpVideoPlayer() {
        // The clip is streamed from a fixed remote address; the progress bar stays visible until
        // onPrepared hides it.
        videoView.setVideoURI(Uri.parse("http://media.example/clips/training_sample.mp4"))
        videoView.setZOrderOnTop(false)

        videoView.requestFocus()

        progressBar.visibility = View.VISIBLE

        videoView.setOnPreparedListener { mp ->
            progressBar.visibility = View.GONE
            BounceLog().d("camdev, mp.getVideoWidth() = " + mp.videoWidth)
            BounceLog().d("camdev, mp.getVideoHeight() = " + mp.videoHeight)
            landscape = mp.videoWidth > mp.videoHeight
            // 가로 영상이면 부모 영역 전체에 맞춘다.
            val video_params = videoView.layoutParams as RelativeLayout.LayoutParams
            // A landscape video is stretched to all four parent edges; a portrait video keeps its
            // layout rules.
            if (mp.videoWidth > mp.videoHeight) {
                video_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                video_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                video_params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                video_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            videoView.layoutParams = video_params
            // With looping off, the completion listener fires once at the end of playback.
            mp.isLooping = false
        }
        videoView.setOnCompletionListener {
            // Completion marks the video as finished before stopping, so onPause keeps the
            // recording.
            videoCompleted = true
            stopRecordingVideo()
        }
    }

    private fun unlockFocus() {
        // The AF trigger is cancelled with a one-shot capture. AF mode and state return to
        // preview, the trigger goes back to IDLE on the builder, and the stored previewRequest
        // repeats again.
        try {
            // Reset the auto-focus trigger
            previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)

            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback,
                    backgroundHandler)
            updateAutoFocus()
            updateFlash(previewRequestBuilder!!)
            state = STATE_PREVIEW
            previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
            // After this, the camera will go back to the normal state of preview.
            captureSession!!.setRepeatingRequest(previewRequest!!, captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    fun takePicture() {
        // The focus lock path runs only when auto focus is on and supported and no tap focus is
        // pending; otherwise the picture is taken at once.
        if (!manualFocusing && autoFocus && isAutoFocusSupported) {
            BounceLog().e("camdev, takePicture lockFocus")
            // The timeout is scheduled before the lock, so a camera that never reports a locked
            // state still captures after 800 ms.
            scheduleFocusLockTimeout()
            lockFocus()
        } else {
            BounceLog().e("camdev, takePicture captureStill")
            captureStillPicture()
        }
    }

    fun updateAutoFocus() {
        // The AF mode is OFF when auto focus is off or unsupported, CONTINUOUS_VIDEO while
        // recording, and CONTINUOUS_PICTURE otherwise. Zero-weight regions then drop any tap
        // regions. previewRequestBuilder must exist.
        val builder = previewRequestBuilder!!
        if (autoFocus) {
            if (!isAutoFocusSupported) {
                builder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF)
            } else {
                if (isRecordingVideo) {
                    builder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                } else {
                    builder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                }
            }
        } else {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
        }

        afRegions = AutoFocusHelper.getZeroWeightRegion()
        aeRegions = AutoFocusHelper.getZeroWeightRegion()

        builder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions)
    }

    fun updateManualFocus(x: Float, y: Float) {
        // The normalized point becomes AF and AE regions within cropRegion for the sensor's
        // orientation. AF_MODE_AUTO makes the next trigger run a single focus scan.
        val sensorOrientation = cameraCharacteristics!!.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        afRegions = AutoFocusHelper.afRegionsForNormalizedCoord(x, y, cropRegion, sensorOrientation)
        aeRegions = AutoFocusHelper.aeRegionsForNormalizedCoord(x, y, cropRegion, sensorOrientation)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions)
        previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Manual Focus
    ///////////////////////////////////////////////////////////////////////////

    fun setManualFocusAt(x: Int, y: Int) {
        val activity = activity!!
        val displayRotation = activity.windowManager.defaultDisplay.rotation
        // View pixels are normalized to 0..1 and rotated about the center by displayRotation*90
        // degrees. For example, a tap at (270,480) in a 1080x1920 view gives (0.25,0.25); at
        // ROTATION_90 it maps to (0.75,0.25).
        val points = floatArrayOf(
				 x.toFloat() / mTextureView!!.width.toFloat(), y / mTextureView!!.height.toFloat())
        val rotateMatrix = Matrix()
        rotateMatrix.setRotate((displayRotation * 90).toFloat(), 0.5f, 0.5f)
        rotateMatrix.mapPoints(points)

        // The trigger is sent once as START in a one-shot capture, then reset to IDLE in the
        // repeating request so that it does not fire on every frame. No capture callback is
        // passed, so the still-capture state machine is not involved.
        if (null != previewRequestBuilder) {
            manualFocusing = true
            updateManualFocus(points[0], points[1])
            if (null != captureSession) {
                try {
                    previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_START)
                    captureSession!!.capture(previewRequestBuilder!!.build(), null,
                            backgroundHandler)
                    previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
                    captureSession!!.setRepeatingRequest(
                            previewRequestBuilder!!.build(), null, backgroundHandler)

                } catch (e: CameraAccessException) {
                    BounceLog().e("camdev, Failed to set manual focus." + e)
                } catch (iae: IllegalStateException) {
                    BounceLog().e("camdev, Failed to set manual focus." + iae)
                }

            }

            // The resume is scheduled even when the trigger requests failed.
            scheduleAutoFocusResume()
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Video
    ///////////////////////////////////////////////////////////////////////////

    fun stopRecordingVideo() {
        // The work runs on the UI thread through mActivity: the recording flag is cleared, the
        // path is shown and the camera is closed.
        mActivity.runOnUiThread {
            isRecordingVideo = false

            showToast("Video saved: $nextVideoAbsolutePath")

            closeCamera()
            // Reopened for the preview only while the camera thread runs; after onPause stopped
            // it, onResume reopens the camera.
            if (backgroundHandler != null) {
                openCamera(mTextureView!!.width, mTextureView!!.height)
            }
        }
    }

    /**
     * @param requestBuilder
     */
    fun updateFlash(requestBuilder: CaptureRequest.Builder) {
        // Flash 모드는 현재 적용하지 않는다.
    }

    fun getVideoExifRotation(filePath: String?): String? {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(filePath)
        // The rotation key is read only on API 17 (JELLY_BEAN_MR1) and later; earlier versions
        // return null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        else
            null
    }

    @Throws(IOException::class)
    fun getLogStream(): OutputStream? {
        // The log is named "compress_" plus the device model with spaces turned into underscores,
        // placed in the external storage root, created if missing and opened for appending.
        val fileName = String.format("compress_" + Build.MODEL.replace(" ", "_") + ".log", mActivity.packageName)
        val file = File(Environment.getExternalStorageDirectory(), fileName)
        if (!file.exists()) {
            file.createNewFile()
        }
        return FileOutputStream(file, true)
    }

    fun writeFile(context: Context?, str: String) {
        try {
            // Each call opens, writes the string as UTF-8 and closes the stream; any exception is
            // only printed.
            val logStream = getLogStream()!!
            logStream.write(str.toByteArray(Charset.forName("utf-8")))
            logStream.flush()
            logStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        this.mActivity = activity
        // Below API 23 the platform does not call onAttach(Context), so the listener is checked
        // and set here instead.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // mActivity and listener are set only when the host implements
        // OnWithTrainingFragmentListener.
        if (context is OnWithTrainingFragmentListener) {
            this.mActivity = context as Activity
            if (context is OnWithTrainingFragmentListener) {
                this.listener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnWithTrainingFragmentListener")
            }

        }
    }

    protected fun onAttachToContext(context: Context) {
        // A host that does not implement the listener fails fast with a RuntimeException.
        if (context is OnWithTrainingFragmentListener) {
            this.listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnWithTrainingFragmentListener")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is stored before findViews, because findViews looks up every child
        // through container.
        this.container = inflater.inflate(R.layout.bounce_fragment_with_training, container, false)
        findViews()
        return this.container
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Camera and thread stop first. stopRecordingVideo then runs on the UI thread and leaves
        // the camera closed until onResume.
        stopCameraAndBackground()
        stopRecordingVideo()
        // Cleanup runs only when a recording name is set, 1000 ms later on a Handler bound to the
        // calling thread's looper. A recording made while the video had not completed is deleted,
        // then the name is cleared and the listener is told to finish.
        if (!TextUtils.isEmpty(lastVideoName)) {
            Handler().postDelayed({
                // 훈련 영상이 끝나지 않았으면 녹화 파일을 삭제한다.
                if (!videoCompleted) {
                    val file = File(bounceDirectory + lastVideoName + ".mp4")
                    if (file.delete()) {
                        BounceLog().d("camdev, Delete File Name = " + file.name)
                    } else {
                        BounceLog().e("camdev, Delete Fail File Name = " + file.name)
                    }
                }
                lastVideoName = ""
                listener.onFinish()
            }, 1000)
        }
    }

    override fun onResume() {
        super.onResume()
        // This pairs with onPause: the background thread restarts and the camera reopens, either
        // now or when the texture becomes available.
        connectCamera()
    }

    override fun onDetach() {
        super.onDetach()
    }

    interface OnWithTrainingFragmentListener {
        /**
         * Called after onPause has finished its delayed recording cleanup.
         */
        fun onFinish()
    }

    /**
     * Saves a JPEG [Image] into the specified [File].
     *
     * @param image The image to save.
     * @param file  The file that we save the image.
     */
    private class ImageSaver(
            /**
             * The JPEG image
             */
            private val image: Image,
            /**
             * The path of saved image
             */
            private val file: File) : Runnable {

        override fun run() {
            // The JPEG data sits in the first plane. Its bytes are copied out, and the image is
            // closed in finally, so the reader's slot is freed even when writing fails.
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            var output: FileOutputStream? = null
            try {
                output = FileOutputStream(file)
                output.write(bytes)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                image.close()
                if (null != output) {
                    try {
                        output.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    private class CompareSizesByArea : Comparator<Size> {

        override fun compare(lhs: Size?, rhs: Size?): Int {
            // We cast here to ensure the multiplications won't overflow
            return java.lang.Long.signum(
                    lhs!!.width.toLong() * lhs.height.toLong() - rhs!!.width.toLong() * rhs.height.toLong())
        }

    }

    companion object {
        const val ARGS_TRAINING_DATA = "args_training_data"

        /**
         * This is computed once, when the class loads, from the external storage root.
         */
        private val bounceDirectory = Environment.getExternalStorageDirectory().absolutePath + "/Bounce/"

        /**
         * As a companion field it is shared by all instances and outlives any single fragment;
         * onPause clears it after cleanup.
         */
        private var lastVideoName = ""

        /**
         * The training data travels as a Serializable argument under ARGS_TRAINING_DATA.
         */
        fun newInstance(trainingData: TrainingContentsData): WithTrainingFragment {
            val bundle = Bundle()
            val fragment = WithTrainingFragment()
            bundle.putSerializable(ARGS_TRAINING_DATA, trainingData)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Conversion from screen rotation to JPEG orientation.
         */
        private val ORIENTATIONS = SparseIntArray()

        private val INVERSE_ORIENTATIONS = SparseIntArray()

        /**
         * facing 0 is the back camera and 1 the front one.
         */
        private val FACING_LENS_MAP = SparseIntArray().apply {
            append(0, CameraCharacteristics.LENS_FACING_BACK)
            append(1, CameraCharacteristics.LENS_FACING_FRONT)
        }

        /**
         * These are the still-capture states held in state; process has no branch for
         * STATE_PICTURE_TAKEN.
         */
        private const val STATE_PREVIEW = 0
        private const val STATE_WAITING_LOCK = 1
        private const val STATE_WAITING_PRECAPTURE = 2
        private const val STATE_WAITING_NON_PRECAPTURE = 3
        private const val STATE_PICTURE_TAKEN = 4
    }


}
