package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.media.Image
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.SparseIntArray
import android.view.SurfaceHolder
import android.view.TextureView
import android.view.View
import android.webkit.MimeTypeMap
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
import java.nio.ByteBuffer
import org.tensorflow.lite.examples.posenet.lib.BodyPart
import org.tensorflow.lite.examples.posenet.lib.Person
import org.tensorflow.lite.examples.posenet.lib.Position

class MotionRecognitionFragment() : BounceFragment(), TextToSpeech.OnInitListener {

    companion object {
        private lateinit var focusStateMap: SparseIntArray
        fun newInstance(trainingContentsData: TrainingLevelData, type: Int): MotionRecognitionFragment {
            val args = Bundle()
            val fragment = MotionRecognitionFragment()
            args.putSerializable("args_training_data", trainingContentsData)
            args.putInt("args_type_data", type)
            fragment.arguments = args
            return fragment
        }
    }

    interface OnMotionRecognitionFragmentListener {

        fun onTrainingFinish(trainingContentsData: TrainingLevelData, trainingResultData: TrainingResultData)

        fun onBattleFinish(trainingContentsData: TrainingLevelData, battleResultData: BattleResultData)

        fun onHelpScreen()

        fun onFinish()
    }

    private lateinit var mListener: OnMotionRecognitionFragmentListener

    private lateinit var mActivity : Activity
    private lateinit var mApiUploadView: View
    private lateinit var bodyPartPairs: List<Pair<BodyPart, BodyPart>>

    private lateinit var captureCallback: CameraCaptureSession.CaptureCallback
    private lateinit var surfaceTextureListener: TextureView.SurfaceTextureListener
    private var surfaceHolder: SurfaceHolder? = null
    private val lineWidth: Float
    private var paint: Paint? = null
    private var scaleFactor = 1.0
    private lateinit var mRequestQueue: RequestQueue

    private var sensorOrientation = 0

    private fun drawPose(canvas: Canvas, person: Person, bitmap: Bitmap, jpss: Double, jass: Double, pas: Double, score: Double, grade: String) {
        // Clears whatever the surface kept from the previous frame before redrawing.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        // The bitmap is stretched into a fixed 768x1024 area times the scale. For example, a scale
        // of 1.5 gives 1152x1536.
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

        for ((index) in person.keyPoints.withIndex()) {
            // Only keypoints with a score of exactly 1.0 are drawn. Any lower score is skipped.
            if (person.keyPoints[index].score == 1.0f) {
                val position: Position = person.keyPoints[index].position
                canvas.drawCircle(
                        position.x.toFloat() * scaleFactor.toFloat(),
                        position.y.toFloat() * scaleFactor.toFloat(),
                        lineWidth,
                        paint)
            }
        }

        for (line in bodyPartPairs) {
            // Keypoints are looked up by BodyPart ordinal, so their order must follow the enum. A
            // line is drawn only when both ends score exactly 1.0.
            val isLeft = person.keyPoints[line.first.ordinal].score == 1.0f
            val isTight = person.keyPoints[line.second.ordinal].score == 1.0f
            if (isLeft && isTight) canvas.drawLine(
                    person.keyPoints[line.first.ordinal].position.x.toFloat() * scaleFactor.toFloat() + left,
                    person.keyPoints[line.first.ordinal].position.y.toFloat() * scaleFactor.toFloat() + top,
                    person.keyPoints[line.second.ordinal].position.x.toFloat() * scaleFactor.toFloat() + left,
                    person.keyPoints[line.second.ordinal].position.y.toFloat() * scaleFactor.toFloat() + top, paint)
        }

        // Text positions are fixed pixels and are not multiplied by the scale.
        canvas.drawText(String.format("JPSS: %.2f", jpss), 15.0f, 115.0f, paint)
        canvas.drawText(String.format("JASS: %.2f", jass), 15.0f, 215.0f, paint)
        canvas.drawText(String.format("PAS: %.2f", pas), 15.0f, 315.0f, paint)
        canvas.drawText(String.format("Score: %.2f", score), 515.0f, 115.0f, paint)
        canvas.drawText(grade, 515.0f, 215.0f, paint)

        // Posts the frame and releases the canvas, which must have been locked from this same
        // holder.
        surfaceHolder!!.unlockCanvasAndPost(canvas)
    }

    private fun copyYuvPlanes(planes: Array<Image.Plane>, yuvBytes: Array<ByteArray?>) {
        val numPlanes = planes.size
        for (i in 0 until numPlanes) {
            val buffer: ByteBuffer = planes[i].buffer
            // Arrays are allocated once, sized from the first frame's capacity, and reused
            // afterwards. yuvBytes needs at least as many slots as there are planes.
            if (yuvBytes[i] == null) {
                yuvBytes[i] = ByteArray(buffer.capacity())
            }
            // Bulk-copies the buffer into the array and advances the buffer's position. It throws
            // if fewer bytes remain than the array holds, so a reused array must not outgrow later
            // frames.
            buffer[yuvBytes[i]!!]
        }
    }

    private fun uploadBattleResult(originalVideo: Uri, compressVideoFileName: String, compressVideo: File) {

        // If getInstance() returns null, no request is sent and no listener method is called.
        BounceManager().getInstance()?.getBattleResult(
                mRequestQueue,
                object : BounceManager.RequestListener<BattleResultData> {
                    override fun onFail(errorMsg: String?) {
                        mApiUploadView.visibility = View.GONE
                        BounceLog().d("jsmith, errorMsg = ${errorMsg}")
                        // The result file is deleted on every outcome before the listener is told.
                        deleteTrainingResultFile()
                        mListener.onFinish()
                    }
                    override fun onFail(errorCode: Int?) {
                        mApiUploadView.visibility = View.GONE
                        deleteTrainingResultFile()
                        // Error codes not listed here show no toast but still end the screen.
                        when (errorCode) {
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_EMAIL_ERROR -> {
                                showToast(mActivity, mActivity.resources.getString(R.string.text_error_checked_email))
                            }
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_LEVEL_INVERT_INTEGER_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_UPLOAD_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_GET_FILE_NOT_ONE_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_FILE_MOVE_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_CURRENT_LEVEL_SELECT_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_RESULT_INSERT_ERROR,
                            ErrorRequest.TRAINING_RESULT_ERROR_REQUEST_USER_LEVEL_UPDATE_ERROR -> {
                                showToast(mActivity, mActivity.resources.getString(R.string.text_server_error))
                            }
                        }
                        mListener.onFinish()
                    }

                    override fun onSuccess(resultData: BattleResultData) {
                        mApiUploadView.visibility = View.GONE
                        deleteTrainingResultFile()
                        // Throws if the fragment was created without the training-data argument.
                        mListener.onBattleFinish(getTrainingData()!!, resultData)
                    }
                },
                MAPP.LOGIN_DATA.getWebToken(),
                MAPP.LOGIN_DATA.getEmail(),
                getTrainingData()!!.IDX,
                compressVideoFileName,
                originalVideo,
                Uri.fromFile(compressVideo),
                mActivity)
    }

    private fun getMimeType(uri: Uri): String? {
        val mimeType: String? =
                if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                    val cr: ContentResolver = mActivity.contentResolver
                    cr.getType(uri)
                } else {
                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(
                            uri.toString())
                    // The extension is lower-cased so that upper-case file extensions still match
                    // the lookup.
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase())
                }
        return mimeType
    }

    private fun getRotationDegrees(rotation: Int): Int {
        // Adds the rotation mapped for this key, the sensor orientation and a fixed 270, then
        // wraps into 0..359. For example, a mapped 90 with a sensor orientation of 90 gives (90 +
        // 90 + 270) % 360 = 90. A key missing from the map counts as 0. Calling this before
        // focusStateMap is assigned throws.
        return (focusStateMap.get(rotation) + sensorOrientation + 270) % 360
    }

    private fun getTrainingData(): TrainingLevelData? {
        // Arguments exist only when the fragment was built through newInstance. Without them this
        // returns null.
        val arguments = arguments
        return if (arguments != null) {
            arguments.getSerializable("args_training_data") as TrainingLevelData?
        } else {
            null
        }
    }
}
