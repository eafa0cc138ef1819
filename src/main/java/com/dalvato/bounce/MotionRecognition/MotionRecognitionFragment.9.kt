package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.daasuu.mp4compose.composer.Mp4Composer
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingResultData
import com.dalvato.bounce.Dialog.BounceCustomPopup
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.URISyntaxException
import org.json.JSONObject
import org.tensorflow.lite.examples.posenet.lib.BodyPart
import kotlin.Pair

class MotionRecognitionFragment : BounceFragment(), TextToSpeech.OnInitListener {
    // 동작 인식 및 이미지 처리
    private var textureView: AutoFitTextureView? = null
    private var imageReader: ImageReader? = null
    private var previewSize: Size? = null
    private var backgroundHandler: Handler? = null
    private val lineWidth = 0f
    private val bodyPartPairs: List<Pair<BodyPart, BodyPart>> = listOf()

    // 설정
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private var previewRequest: CaptureRequest? = null
    private var captureSession: CameraCaptureSession? = null
    private var cameraDevice: CameraDevice? = null
    private var mTrainingAndBattleEndJson: String? = null
    private var resultJson: JSONObject? = null
    private var afMode: Int = 0
    private var afStateNone = 0
    private val afStateLocked = 0
    private var mLoadingView: View? = null

    private var closeImageView: ImageView? = null
    private var guideImageView: ImageView? = null
    private var guideView2: View? = null
    private var bottomBarView: View? = null

    // MARK: - 변환
    private lateinit var mVideoConvertView: View
    private lateinit var mApiUploadTextView: TextView

    private lateinit var mVideoConvertProgressBar: ProgressBar
    private var infoPanelView: View? = null
    private lateinit var mApiUploadView: View
    private var isRecording = false
    private var hasPreviewStarted = false

    // MARK: - Surface Listener
    private lateinit var surfaceTextureListener: TextureView.SurfaceTextureListener
    private lateinit var captureCallback: CameraCaptureSession.CaptureCallback

    /**
     * Must be assigned before any camera, conversion or popup callback runs, since those call it
     * without a check.
     */
    private lateinit var mListener: OnMotionRecognitionFragmentListener

    interface OnMotionRecognitionFragmentListener {
        fun onHelpScreen()
        fun onFinish()
        fun onTrainingFinish(trainingContentsData: TrainingLevelData, trainingResultData: TrainingResultData)
        fun onBattleFinish(trainingContentsData: TrainingLevelData, battleResultData: BattleResultData)
    }

    /**
     * Shared by every instance of the fragment; reading either value before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        // 파일 경로
        private lateinit var bounceDirPath: String
        private lateinit var videoFileName: String
    }

    /**
     * Only logs the messages it receives.
     */
    private class MemoryLeakHandler : Handler() {
        override fun handleMessage(msg: Message) {
            BounceLog().e("devlog, [MemoryLeak] Handle Message + $msg")
        }
    }

    /**
     * 카메라 프리뷰 변경
     * */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        // Returns early when the view, preview size or host activity is missing, so a call before
        // the camera is set up or after detach leaves the transform untouched.
        val activity: Activity? = activity
        if (null == textureView || null == previewSize || null == activity) {
            return
        }
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped because the preview buffer is landscape; a 1920x1080
        // preview gives a 1080x1920 rectangle.
        val bufferRect = RectF(0f, 0f, previewSize!!.height.toFloat(), previewSize!!.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        when {
            Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation -> {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                // Takes the larger ratio so the preview fills the view and the overflow is cropped
                // rather than letterboxed.
                val scale = maxOf(
                    viewHeight.toFloat() / previewSize!!.height,
                    viewWidth.toFloat() / previewSize!!.width
                )
                matrix.postScale(scale, scale, centerX, centerY)
                // ROTATION_90 (1) gives -90 degrees and ROTATION_270 (3) gives +90 degrees.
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
        // The flag stops a second conversion while one is still pending or running; every
        // completion path clears it again.
        if (hasPreviewStarted) {
            return
        }
        try {
            hasPreviewStarted = true
            mVideoConvertView.visibility = View.VISIBLE
            mVideoConvertProgressBar.isIndeterminate = false
            Handler().postDelayed({
                // bounceDirPath is joined with no separator here, so it must end with one.
                val originVideoPath = bounceDirPath + videoFileName + ".mp4"
                val convertVideoPath = bounceDirPath + "Convert_$videoFileName.mp4"
                var videoWidth = 1280
                var videoHeight = 720
                try {
                    // Rotation "0" or "180" means a landscape clip; anything else, or a failed
                    // read, is treated as portrait.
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
                // The bitrate is width times height, 1280 * 720 = 921600 for either orientation.
                Mp4Composer(originVideoPath, convertVideoPath)
                    .flipHorizontal(true)
                    .videoBitrate(videoWidth * videoHeight)
                    .listener(object : Mp4Composer.Listener {
                        override fun onProgress(progress: Double) {
                            BounceLog().d("devlog, Convert Percent = " + progress + "%")
                            mActivity.runOnUiThread {
                                mVideoConvertPercentView.visibility = View.VISIBLE
                                // Progress is scaled by 100 for the bar and the text, so 0.42
                                // shows as 42.
                                mVideoConvertProgressBar.progress = (progress * 100).toInt()
                                mVideoConvertPercent1TextView.text = String.format(
                                    mActivity.resources.getString(R.string.text_video_convert_percent),
                                    (progress * 100).toInt()
                                )
                            }
                        }

                        override fun onCurrentWrittenVideoTime(timeUs: Long) {}
                        override fun onCompleted() {
                            mActivity.runOnUiThread {
                                isRecording = false
                                mVideoConvertView.visibility = View.GONE
                                hasPreviewStarted = false
                                mApiUploadView.visibility = View.VISIBLE
                                mApiUploadTextView.text = mActivity.getResources()
                                    .getString(R.string.text_message_file_upload)
                                // The unconverted source is removed only after conversion
                                // succeeds; the converted file is what gets uploaded.
                                val file = File(originVideoPath)
                                if (file.delete()) {
                                    BounceLog().d("devlog, Delete File Name = " + file.name)
                                }
                                saveAndUploadResult(Uri.fromFile(File(convertVideoPath)), "Bounce_$videoFileName.mp4");
                            }
                        }

                        override fun onCanceled() {
                            // Clearing the flag lets a later conversion start again after a
                            // cancel.
                            mVideoConvertView.visibility = View.GONE
                            hasPreviewStarted = false
                            BounceLog().e("devlog, onCanceled")
                        }

                        override fun onFailed(exception: Exception) {
                            mVideoConvertView.visibility = View.GONE
                            // Clearing the flag lets a later conversion start again after a
                            // failure.
                            hasPreviewStarted = false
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

    private fun createCameraPreviewSession() {
        try {
            // The texture buffer must match the preview size chosen for the transform, or the
            // image is stretched.
            val texture = textureView!!.surfaceTexture
            texture!!.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            val previewSurface = imageReader!!.surface

            // Set up Surface for the camera preview
            val surface = Surface(texture)

            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder =
                cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            // The image reader receives frames for processing while the texture surface shows
            // them; both must also be in the session's output list.
            previewRequestBuilder!!.addTarget(imageReader!!.surface)
            previewRequestBuilder!!.addTarget(surface)

            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice!!.createCaptureSession(
                arrayListOf(previewSurface, Surface(texture)),
                object : CameraCaptureSession.StateCallback() {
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
                            // Any failure other than camera access shows a popup that cannot be
                            // dismissed by back, and confirming it ends the screen.
                            val bounceCustomPopup = BounceCustomPopup(
                                mActivity,
                                2,
                                mActivity.resources.getString(R.string.text_error_camera_not_available),
                                mActivity.resources.getString(R.string.text_message_camera_not_available),
                                R.drawable.icon_talk_2
                            )
                            bounceCustomPopup.setCancelable(false)
                            bounceCustomPopup.setOnBounceCustomPopupListener(object :
                                BounceCustomPopup.OnBounceCustomPopupListener {
                                override fun onConfirm() {
                                    mListener.onFinish()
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
            // An empty result ends the screen without writing or uploading anything; a null result
            // throws here.
            mListener.onFinish()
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
        // Parsing happens outside the try block, so malformed text throws JSONException before the
        // file is touched.
        BounceLog().e("devlog, mTrainingAndBattleEndJson = $mTrainingAndBattleEndJson")
        // The same file name is used on every run, so each result overwrites the previous one.
        val trainingJsonFile: File =
            File(bounceDirPath + "/Training_Result_Json.json")
        var fileWriter: FileWriter? = null
        try {
            fileWriter = FileWriter(trainingJsonFile)
            val writer = BufferedWriter(fileWriter)
            // The parsed object is written back out, so the file holds JSONObject's serialization
            // rather than the raw text.
            writer.write(trainingResultJson.toString())
            writer.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        uploadResultJson(trainingJsonFile)
        BounceLog().d("devlog, getMimeType = " + getMimeType(Uri.fromFile(trainingJsonFile)))
    }

    /**
     * 녹화 영상 파일과 결과 파일 업로드
     */
    private fun saveAndUploadResult(videoUri: Uri, fileName: String) {
        // 결과 데이터가 비어 있으면 업로드하지 않음
        if (getTextEmptyCheck(mTrainingAndBattleEndJson!!)) {
            // Unlike saveTrainingResultJson, an empty result returns here without closing the
            // screen or uploading the video.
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
            // The raw result text is written here, not a re-serialized copy.
            writer.write(mTrainingAndBattleEndJson)
            writer.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        uploadVideoAndResult(videoUri, fileName, resultFile)
        BounceLog().d("devlog, getMimeType = " + getMimeType(videoUri))
    }

    /**
     * Center-crops to a square; a source already within 1e-5 of square is returned as is.
     */
    private fun cropBitmapToSquare(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val ratio = height.toFloat() / width
        val answer: Float = 1.0F
        // 애매하게 매우 가까울 때 낮은 확률로 보정에서 문제가 생길 수 있으니 예외처리
        return if (Math.abs(answer - ratio) < 1e-5) {
            source
        } else {
            if (answer < ratio) {
                // Despite its name this is the height to cut off; for 640x800 it is 160, so the
                // crop starts at y = 80 and is 640 tall.
                val newHeight = (height - width / answer)
                Bitmap.createBitmap(
                    source, 0, (newHeight / 2).toInt(),
                    width,
                    (height - newHeight).toInt()
                )
            } else {
                // The width to cut off; for 800x640 it is 160, so the crop starts at x = 80 and is
                // 640 wide.
                val newWidth = width - height * answer
                Bitmap.createBitmap(
                    source, (newWidth / 2).toInt(), 0,
                    (width - newWidth).toInt(),
                    height
                )
            }
        }
    }


}
