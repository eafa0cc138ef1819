package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Dialog.BounceCustomPopup
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import java.io.File
import java.io.IOException
import java.util.concurrent.Semaphore
import org.json.JSONObject
import org.tensorflow.lite.examples.posenet.lib.BodyPart

class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {

    private lateinit var activity: Activity
    private var container: View? = null

    private var textureView: AutoFitTextureView? = null
    private var cameraId2: String? = null

    private var guideView: View? = null              // 기본 가이드
    private var previewSize: Size? = null

    private var apiUploadView2: View? = null         // API 업로드 화면
    private var videoFrontView: View? = null
    private var videoConvertView: View? = null       // 동영상정 변환 화면
    private var videoConvertPercentView: View? = null // 동영상 변환 퍼센트 화면
    private var videoConvertPercent1TextView: TextView? = null
    private var helpImageView: ImageView? = null     //dp 도움말 이러스트
    private var bottomBarView: View? = null          // 하단바
    private var mCameraFrameView: View? = null       // 캠화면

    private var cameraCharacteristics: CameraCharacteristics? = null
    private var imageReader: ImageReader? = null

    private lateinit var cameraLock: Semaphore
    private var backgroundThread: HandlerThread? = null
    private lateinit var callbackHandler: MemoryLeakHandler
    private var backgroundHandler: Handler? = null

    // 측정필요 data
    private var logTag = ""
    private var angleHistory: ArrayList<Double>? = null
    private var statusText = ""
    private var progressBar: ProgressBar? = null

    private var afAvailable = false        // Auto Focus 지원여부
    private var flashSupported = false     // Flash 지원여부
    private var afStateNone = 0
    private val captureMessageWhat = MSG_TAKE_PICTURE2
    private var captureState = 0
    private var frameCount = 0
    private var finished = false

    private var yuvBytes: Array<ByteArray>? = null
    private lateinit var jointCoords: ArrayList<jointCoord>
    private lateinit var textToSpeech: TextToSpeech
    private lateinit var videoView: VideoView
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewRequest: CaptureRequest? = null // 변경될 캡처 요청
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var mediaRecorder: MediaRecorder? = null
    private var isRecording = false
    private var hasPreviewStarted = false

    private var resultJson: JSONObject? = null
    private lateinit var bodyPartPairs: List<Pair<BodyPart, BodyPart>>

    /**
     * Values for captureState. afStateNone is also 0, so it is the same as afStateInactive.
     */
    private val afStateInactive = 0
    private val afStateScanning = 1
    private val afStateDone = 2

    // 리스너 등록부분
    private lateinit var listener: OnMotionRecognitionFragmentListener
    private lateinit var surfaceTextureListener: TextureView.SurfaceTextureListener //* Surface 변경시 실행 리스너
    private lateinit var captureCallback: CameraCaptureSession.CaptureCallback // 캡쳐요청

    companion object {
        private var videoFileName = ""
        private val bounceDirPath = ""

        private const val MSG_TAKE_PICTURE2 = 1001
    }

    private fun startPreview() {
        // The background thread is started first so backgroundHandler exists before the camera is
        // opened.
        startBackgroundThread()
        // When the texture is not ready yet, opening the camera is left to surfaceTextureListener.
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

    private fun startBackgroundThread() {
        // 메인스레드가 아닌 별도의 스레드를 만들어준다.
        // 무거운 작업을 수행할때 메인스레드 사용하지 않도록 하기위해
        // 모든 카메라 작업은 이 백그라운드 스레드에서 진행된다.
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        // Handles the delayed message sent by scheduleCapture: it marks focus as done and takes
        // the still picture on this thread.
        backgroundHandler = object : Handler(backgroundThread!!.looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                if (msg.what == captureMessageWhat) {
                    captureState = afStateDone
                    takePicture2()

                }
            }
        }
    }

    // =========================================================================================== //
    private fun startRecording() {
        // Recording needs an open device, an available preview surface and a known preview size;
        // if any is missing this returns without touching isRecording.
        if (null == cameraDevice || !textureView!!.isAvailable || null == previewSize) {
            return
        }
        try {
            isRecording = true
            // The recorder surface is read further down, so the recorder must be set up before it
            // is used as a target.
            setUpMediaRecorder()
            val texture = textureView!!.surfaceTexture
            // Sizes the preview buffer to previewSize so the preview stream matches the size
            // chosen for the camera.
            texture!!.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD) // TEMPLATE_RECORD: 비디오를 녹화할 때 적합
            val surfaces: MutableList<Surface> = ArrayList()

            // Set up Surface for the camera preview
            val previewSurface = Surface(texture)
            // Every surface added as a target must also be in the session's surface list, so each
            // target is added to both: image reader, preview and recorder.
            surfaces.add(imageReader!!.surface)
            previewRequestBuilder!!.addTarget(imageReader!!.surface)
            surfaces.add(previewSurface)
            previewRequestBuilder!!.addTarget(previewSurface)

            // Set up Surface for the MediaRecorder
            val recorderSurface = mediaRecorder!!.surface
            surfaces.add(recorderSurface)
            previewRequestBuilder!!.addTarget(recorderSurface)

            // Start a capture session
            // Once the session starts, we can update the UI and start recording
            cameraDevice!!.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                        captureSession = cameraCaptureSession
                        try {
                            updateAutoFocus()
                            updateFlash(previewRequestBuilder!!)
                            // Finally, we start displaying the camera preview.
                            val value =
                                previewRequestBuilder!!.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE)

                            // Stabilization is switched on only when the template reports it as
                            // off (0); a null value leaves the template's setting as it is.
                            if (value == 0) {
                                previewRequestBuilder!!.set(
                                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
                                )
                            }
                            previewRequest = previewRequestBuilder!!.build()
                            captureSession!!.setRepeatingRequest(
                                previewRequest!!, null, backgroundHandler
                            )

                            // The recorder starts only after the repeating request that feeds its
                            // surface has been issued.
                            getActivity()!!.runOnUiThread {
                                mediaRecorder!!.start()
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

    private fun releaseCamera() {
        // The camera is closed before its background thread stops, because session and capture
        // callbacks are posted to that thread.
        closeCamera()
        stopBackgroundThread()
    }

    private fun stopBackgroundThread(){
        try {
            // quitSafely lets messages that are already due finish, and join waits for the thread
            // to end before the handler is cleared.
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

    private fun showSaveDialog(isSave: Boolean) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {

                // The camera is closed on the UI thread before any popup is shown, whether or not
                // isSave is set.
                closeCamera()

                // Show popup
                if (!isSave) {
                    val popup = BounceCustomPopup(
                        activity,
                        7,
                        activity.resources.getString(R.string.text_title_battle_k_pop),
                        activity.resources.getString(R.string.text_message_battle_contents_save),
                        R.drawable.icon_talk_1
                    )
                    // The popup cannot be dismissed by back or an outside tap, so the user must
                    // confirm or cancel.
                    popup.setCancelable(false)
                    popup.setOnBounceCustomPopupListener(object :
                        BounceCustomPopup.OnBounceCustomPopupListener {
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

    private fun triggerAutoFocus() {
        try {
            // A one-shot capture cancels any running auto-focus scan before the preview goes back
            // to repeating.
            previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback, backgroundHandler)
            updateAutoFocus()
            updateFlash(previewRequestBuilder!!)
            captureState = afStateNone
            // The trigger goes back to IDLE so the builder does not send a cancel on every later
            // frame.
            previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE)
            captureSession!!.setRepeatingRequest(previewRequest!!, captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun scheduleCapture() {
        // Fires takePicture2 on the background thread after 800 ms; once the thread is stopped the
        // handler is null and this does nothing.
        backgroundHandler?.sendEmptyMessageDelayed(captureMessageWhat, 800)
    }

    private fun takePicture2() {
        try {

            // Pending scheduled messages are cleared first so the same capture is not started
            // twice.
            removeTimeoutMessages()

            val activity = getActivity()
            // Returns quietly if the fragment is detached or the camera has already been closed.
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
            // Repeating is stopped so the still request runs alone; triggerAutoFocus restarts
            // repeating once the capture completes.
            captureSession!!.stopRepeating()
            captureSession!!.capture(requestBuilder.build(), captureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun playVideo() {

        finished = false
        videoView.requestFocus()
        videoView.start()
    }

    private fun checkAutoFocusSupport() {
        val modes = cameraCharacteristics!!.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        // Auto-focus counts as available unless the list is null, empty, or holds only OFF. For
        // example, [OFF] gives false and [OFF, AUTO] gives true.
        afAvailable = !(modes == null || modes.isEmpty() || modes.size == 1 && modes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF)
    }

    private fun checkFlashSupport() {
        val available = cameraCharacteristics!!.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
        // A camera that does not report the key is treated as having no flash.
        flashSupported = if (available == null) false else available
    }

    private fun cleanupVideo() {

        // Playback is torn down only while the view is shown; a hidden view is left alone.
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
            // Holds cameraLock while the session, device, recorder and reader are torn down. The
            // session closes before the device it was made from.
            cameraLock.acquire()
            if (captureSession != null) {
                captureSession!!.close()
                captureSession = null
            }
            if (cameraDevice != null) {
                cameraDevice!!.close()
                cameraDevice = null
            }
            if (mediaRecorder != null) {
                mediaRecorder!!.release()
                mediaRecorder = null
            }
            if (imageReader != null) {
                imageReader!!.close()
                imageReader = null
            }
        } catch (e: InterruptedException) {
            // An interrupt while waiting for the lock is rethrown unchecked, so callers do not
            // need to catch it.
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraLock.release()
        }
    }
}
