package com.dalvato.bounce.MotionRecognition

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Camera2.AspectRatio
import com.dalvato.bounce.Camera2.AutoFitTextureView
import com.dalvato.bounce.Camera2.SizeMap
import com.dalvato.bounce.Data.BattleResultData
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.Data.TrainingResultData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.SharedPreferencesUtil
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt
import org.tensorflow.lite.examples.posenet.lib.Posenet

class MotionRecognitionFragment : BounceFragment(),
    TextToSpeech.OnInitListener {
    private lateinit var listener: OnMotionRecognitionFragmentListener
    private lateinit var poseNet: Posenet
    private var jointCoords: ArrayList<jointCoord> = ArrayList()
    private var doubleValues: ArrayList<Double> = ArrayList()

    private lateinit var infoTextView: TextView
    private lateinit var apiUploadTextView2: TextView

    private val sizeMap = SizeMap()
    private var afAvailable: Boolean = false
    private var flashSupported: Boolean = false
    private var facingSupported: Boolean = false
    private lateinit var mCameraFrameView: View

    private var aspectRatio: AspectRatio? = null

    interface OnMotionRecognitionFragmentListener {
        fun onFinish()
        fun onHelpScreen()
        fun onBattleFinish(
            trainingContentsData: TrainingLevelData,
            battleResultData: BattleResultData
        )

        fun onTrainingFinish(
            trainingContentsData: TrainingLevelData,
            trainingResultData: TrainingResultData
        )
    }

    private class SizeAreaComparator: Comparator<Size> {
        override fun compare(left: Size?, right: Size?): Int {
            // Areas are computed as Long so that width times height cannot overflow Int, and
            // signum turns the Long difference back into an Int result. A null Size throws.
            val value = left!!.width.toLong() * left.height - right!!.width.toLong() * right.height
            return java.lang.Long.signum(value)
        }
    }

    private lateinit var activity: Activity
    private lateinit var container: View

    private val afStateInactive: Int
    private val afStateLocked: Int

    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    private lateinit var afRegions: Array<MeteringRectangle>

    var mTextureView: AutoFitTextureView? = null
    private val maxVideoWidth: Int
    private val maxVideoHeight: Int

    private var isRecording: Boolean = false
    private var finished: Boolean = false
    private var frameCount = 0

    companion object {
        fun newInstance(): MotionRecognitionFragment {
            return MotionRecognitionFragment()
        }
        /**
         * These live in the companion object, so they are shared by every instance of the
         * fragment.
         */
        private lateinit var bounceDirPath: String
        private var videoFileName: String? = null
    }

    private lateinit var textToSpeech: TextToSpeech
    var facing: Int = 0
        set(value) {
            // Setting the same value does nothing. Otherwise an open camera is reopened so the new
            // facing takes effect.
            if (field == value) {
                return
            }
            field = value
            if (isCameraOpened()) {
                releaseCamera()
                startPreview()
            }
        }
    var autoFocus: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // The request is pushed only when both the builder and the session exist. Otherwise
            // the value is stored for the next session.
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
    var flash: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            // The old value is kept so the property can be restored if the camera rejects the
            // request.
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

    private var backgroundHandler: Handler? = null
    private lateinit var requestQueue : RequestQueue

    class jointCoord constructor(x :Int, y :Int ,score: Float){
        var x: Int = x
        var y : Int = y
        val score :Float = score
        fun get_dist(otherCoord: jointCoord):Float{
            // This is the Euclidean distance in pixels. For example, (0,0) to (3,4) gives 5.
            return sqrt((x-otherCoord.x).toFloat().pow(2)+(y-otherCoord.y).toFloat().pow(2))
        }

        fun getLogString() :String{
            return "($x, $y) : " + this.score
        }
    }

    fun chooseOptimalSize(choices: Array<Size>, textureViewWidth: Int, textureViewHeight: Int, maxWidth: Int, maxHeight: Int):Size? {
        // sizeMap is rebuilt on every call, so it holds only sizes within maxWidth and maxHeight
        // from the latest choices.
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
                // Integer division decides the ratio match. For example, 1920x1080 at 16:9 gives
                // 1920 * 9 / 16 = 1080 and matches. aspectRatio must be set before this call, or
                // the !! throws.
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

            // If nothing matches, this falls back to 4:3 and changes aspectRatio as a side effect,
            // then takes the last 4:3 entry in sizeMap.
            aspectRatio = AspectRatio.of(4, 3)
            val final = sizeMap.sizes(aspectRatio!!)
            if(final != null) {
                val last= final.last()
                return Size(last.width, last.height)
            }
            // As a last resort, the ratio is taken from the first choice. An empty choices array
            // throws here.
            aspectRatio = AspectRatio.of(choices[0].width, choices[0].height)
            return choices[0]
        }
    }

    fun choosePictureSize(choices: Array<Size>): Size? {
        val sorted = choices.toMutableList()
        Collections.sort(sorted, SizeAreaComparator())
        // The list is sorted by ascending area, so this scans from the largest size down and
        // returns the largest one matching the ratio.
        for (i in sorted.size - 1 downTo 0) {
            val w = sorted[i].width
            val h = sorted[i].height
            if (w == h * aspectRatio!!.getX() / aspectRatio!!.getY()) {
                return sorted[i]
            }
        }

        // If no size matches the ratio, the largest size is used. Empty choices throws.
        return sorted[sorted.size - 1]
    }

    fun chooseVideoSize(choices: Array<Size>): Size? {
        val sortedTotalSizes = choices.toMutableList()
        val sortedSizesAspectRatio: MutableList<Size> = ArrayList()
        Collections.sort(sortedTotalSizes, SizeAreaComparator())
        for (i in sortedTotalSizes.indices.reversed()) {
            // Sizes are walked from largest to smallest. Only those within the video bounds count,
            // and the first one matching the ratio wins.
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
            // Index 0 is the largest in-bounds size, because sizes were added largest first.
            return sortedSizesAspectRatio[0]
        }

        // This falls back to the last entry in the caller's order, not the sorted order. Empty
        // choices throws.
        return choices[choices.size - 1]
    }

    fun getAspectRatio(): AspectRatio? {
        return aspectRatio
    }

    fun getLogStream(): OutputStream? {
        val logFileName = "compress_" + Build.MODEL.replace(" ", "_") + ".log"
        val logFilePath = String.format(logFileName, activity.packageName)
        val logFile = File(Environment.getExternalStorageDirectory(), logFilePath)
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        // The true flag opens the file in append mode, so each stream adds to the existing log.
        return FileOutputStream(logFile, true)
    }

    fun getPreviousFrameKeypoints(): ArrayList<jointCoord> {
        // This returns the live list, not a copy, so callers see later changes.
        return jointCoords
    }

    fun getSupportedAspectRatios(): Set<AspectRatio>? {
        return sizeMap.ratios()
    }

    fun getVideoExifRotation(filePath: String?): String? {
        val metaRetriever = MediaMetadataRetriever()
        metaRetriever.setDataSource(filePath)
        // The rotation metadata key exists only from API 17, so older versions get null.
        if (Build.VERSION.SDK_INT >= 17) {
            return metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        }
        return null
    }

    fun isAutoFocusSupported(): Boolean {
        return afAvailable
    }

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

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.activity = activity

        // Below API 23 the listener is bound here. On newer versions this method does not bind it,
        // and listener stays lateinit until assigned.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity)
        }
    }

    protected fun onAttachToContext(context: Context) {
        if (context is OnMotionRecognitionFragmentListener) {
            listener = context
        } else {
            // Hosts that do not implement the listener fail at attach time instead of at the first
            // callback.
            throw RuntimeException(context.toString() + " must implement OnMotionRecognitionFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity is set in onAttach, which runs before onCreate.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        textToSpeech = TextToSpeech(activity, this)

        requestQueue = Volley.newRequestQueue(this.activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.container = inflater.inflate(R.layout.bounce_fragment_motion_recognition, container, false)

        initViews()
        return this.container
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanupVideo()
    }

    override fun onDetach() {
        super.onDetach()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onInit(result: Int) {
        if (result != TextToSpeech.ERROR) {
            try {
                 raiseVolume()

                var locale : Locale? = null
                // An unrecognised saved language leaves locale as null.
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
                // QUEUE_FLUSH drops any utterance still queued before speaking this one.
                textToSpeech.speak(activity.resources.getString(R.string.text_message_tts), TextToSpeech.QUEUE_FLUSH, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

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
                    // This runs one second later, after cleanupVideo below has already run. If
                    // finished is still false by then, the recording is deleted.
                    Handler().postDelayed( {
                        if (!finished) {
                            // The path is joined without a separator, so bounceDirPath must end
                            // with one.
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

    override fun onResume() {
        super.onResume()
        startPreview()
    }

    override fun onStart() {
        super.onStart()
        // A new Posenet is created on each start.
        poseNet = Posenet(activity)
    }

    fun setAspectRatio(ratio: AspectRatio?): Boolean {
        // The call is rejected for null, for the current ratio, or for a ratio absent from
        // sizeMap, which reflects the latest chooseOptimalSize call.
        if (ratio == null || ratio == this.aspectRatio || !sizeMap.ratios().contains(ratio)) {
            return false
        }
        aspectRatio = ratio
        // An open camera is restarted so the new ratio applies to its outputs.
        if (isCameraOpened()) {
            releaseCamera()
            startPreview()
        }
        return true
    }

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
    }
}
