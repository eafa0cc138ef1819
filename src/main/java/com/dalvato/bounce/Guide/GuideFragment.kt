/*
 * Shows a training guide's thumbnail and makes sure the training video and its JSON file sit in
 * the Bounce folder of external storage, downloading whichever is missing, before handing off to
 * motion recognition. onCreateView inflates the layout and initViews binds the views, then starts
 * downloadVideo. Once the video exists, downloadVideo sets mDownloadComplete and calls
 * downloadVideoJson, which posts a move to the next screen five seconds after the JSON is
 * available. mDownloadComplete gates the next button, and mHandler holds the timed move, which is
 * cleared on destroy or when the move happens. The host must implement OnGuideFragmentListener,
 * and onCreate needs mActivity from onAttach.
 */
package com.dalvato.bounce.Guide

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dalvato.bounce.Base.BounceFragment
import com.dalvato.bounce.Data.TrainingLevelData
import com.dalvato.bounce.R
import com.dalvato.bounce.Util.BounceLog
import com.dalvato.bounce.Util.Util
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.facebook.drawee.view.SimpleDraweeView
import java.io.File

class GuideFragment : BounceFragment() {

    companion object {
        const val ARGS_TRAINING_DATA: String = "args_training_data"
        /**
         * Stores the training data as a Serializable argument; getTrainingData reads it back from
         * there on every call instead of caching it.
         */
        fun newInstance(trainingContentsData: TrainingLevelData): GuideFragment {
            val args = Bundle()
            val fragment = GuideFragment()
            args.putSerializable(ARGS_TRAINING_DATA, trainingContentsData)
            fragment.arguments = args
            return fragment
        }
    }

    // Resources
    private lateinit var mListener: OnGuideFragmentListener
    /**
     * Assigned in onAttach and used for resources, toasts and PRDownloader.initialize, so it must
     * be set before onCreate.
     */
    private lateinit var mActivity: Activity

    private lateinit var mContainer: View
    private lateinit var mGuideImageView: SimpleDraweeView
    private lateinit var mCloseImageView: ImageView

    private lateinit var mNextJumpTextView: TextView
    private lateinit var mDownloadView: View
    private lateinit var mDownloadProgressBar: ProgressBar
    private lateinit var mDownloadPercentTextView: TextView
    private lateinit var mDownloadPercent2TextView: TextView

    /**
     * The no-argument Handler runs on the looper of the thread that creates the fragment; it only
     * holds the five-second automatic move.
     */
    private var mHandler = Handler()


    /**
     * Becomes true once the video file exists, whether it was downloaded or already present; until
     * then, taps on the next button are ignored.
     */
    private var mDownloadComplete = false

    private fun getTrainingData(): TrainingLevelData? {
        if(arguments != null) {
            return (arguments!!.getSerializable(ARGS_TRAINING_DATA) as TrainingLevelData?)
        }else {
            return null
        }
    }

    private fun downloadVideo() {
        // If either the video URL or the JSON text is reported empty, a toast is shown, the next
        // button is hidden and nothing is downloaded.
        if (getTextEmptyCheck(getTrainingData()?.videoUrl!!) || getTextEmptyCheck(getTrainingData()?.videoJson!!)) {
            showToast(mActivity, mActivity.resources.getString(R.string.text_error_empty_contents))
            mNextJumpTextView.visibility = View.INVISIBLE
            return
        }

        // The path is the external storage root plus "/Bounce/" plus the name taken from the URL,
        // which is the same directory and name passed to PRDownloader, so a finished download is
        // found here next time; for a name "a.mp4" it is <root>/Bounce/a.mp4.
        val fileName = Environment.getExternalStorageDirectory().absolutePath + "/" + "Bounce/" + Util().getFileNameFromURL(getTrainingData()?.videoUrl)

        val localFile = File(fileName)
        BounceLog().d("devlog, Contents File Name = ${Util().getFileNameFromURL(getTrainingData()?.videoUrl)}")
        // Only a missing file starts a download; an existing one goes straight to the JSON step.
        if (!localFile.exists()) {
            mNextJumpTextView.visibility = View.INVISIBLE
            mDownloadView.visibility = View.VISIBLE
            PRDownloader.download(getTrainingData()?.videoUrl, "${Environment.getExternalStorageDirectory().absolutePath}/Bounce/", Util().getFileNameFromURL(getTrainingData()?.videoUrl))
                    .build()
                    .setOnStartOrResumeListener { }
                    .setOnPauseListener { }
                    .setOnCancelListener { }
                    .setOnProgressListener(object : OnProgressListener {
                        override fun onProgress(progress: Progress) {
                            // Multiplying before dividing keeps the whole-number percentage from
                            // truncating to zero: 2,500,000 of 10,000,000 bytes gives 250,000,000
                            // / 10,000,000 = 25.
                            val progressPercent = progress.currentBytes * 100 / progress.totalBytes
                            BounceLog().d("devlog, progressPercent = ${progressPercent.toInt()}")
                            // The bar stays indeterminate from initViews until the first progress
                            // report arrives.
                            mDownloadProgressBar.isIndeterminate = false
                            mDownloadProgressBar.progress = progressPercent.toInt()
                            mDownloadPercentTextView.text = String.format(mActivity.resources.getString(R.string.text_download_percent), progressPercent)

                        }

                    })
                    .start(object : OnDownloadListener {
                        override fun onDownloadComplete() {
                            BounceLog().d("devlog, onDownloadComplete")
                            // A guide that was closed meanwhile goes no further.
                            if (!isAdded) return
                            // Shows the next button and the success text, hides the second percent
                            // text, marks the video ready, then moves on to the JSON.
                            mNextJumpTextView.visibility = View.VISIBLE
                            mDownloadPercentTextView.text = mActivity.resources.getString(R.string.text_success_file_download)
                            mDownloadPercent2TextView.visibility = View.GONE
                            mDownloadComplete = true
                            downloadVideoJson()
                        }

                        fun onError(error: Error?) {
                        }

                        // On failure the download view is hidden and a toast is shown;
                        // mDownloadComplete stays false and the JSON step is not started.
                        override fun onError(error: com.downloader.Error?) {
                            BounceLog().d("devlog, downloader onError= $error")
                            mDownloadView.visibility = View.GONE
                            showToast(mActivity, mActivity.resources.getString(R.string.text_server_error))
                        }
                    })
        } else {
            mDownloadComplete = true
            downloadVideoJson()
        }
    }

    /**
     * Must run after mContainer is inflated, and it binds every view before downloadVideo, which
     * writes to those views.
     */
    private fun initViews() {
        mGuideImageView = mContainer.findViewById(R.id.bounce_fragment_guide_image_view)
        mGuideImageView.setImageURI(Uri.parse(getTrainingData()?.thumbnail))
        mCloseImageView = mContainer.findViewById(R.id.bounce_fragment_guide_close_image_view)
        mCloseImageView.setOnClickListener {
            mListener.onFinish()
        }
        mNextJumpTextView = mContainer.findViewById(R.id.bounce_fragment_guide_next_jump_text_view)
        mNextJumpTextView.setOnClickListener {
            if (mDownloadComplete) {
                // A manual move is allowed only after the video is ready; clearing the handler
                // afterwards drops the pending timed move so the listener is not called twice.
                mListener.onMotionRecognitionScreen(getTrainingData()!!)
                mHandler.removeCallbacksAndMessages(null)
            }
        }
        mDownloadView = mContainer.findViewById<LinearLayout>(R.id.bounce_fragment_guide_download_view)
        mDownloadProgressBar = mContainer.findViewById(R.id.bounce_fragment_guide_download_progress_bar)
        mDownloadProgressBar.isIndeterminate = true
        mDownloadPercentTextView = mContainer.findViewById(R.id.bounce_fragment_guide_download_percent_text_view)
        mDownloadPercent2TextView = mContainer.findViewById(R.id.bounce_fragment_guide_download_percent_2_text_view)
        downloadVideo()
    }

    /**
     * Sets mActivity and mListener only when the context implements OnGuideFragmentListener;
     * otherwise this overload assigns neither.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnGuideFragmentListener) {
            mActivity = context as Activity
            if (context is OnGuideFragmentListener) {
                mListener = context
            } else {
                throw RuntimeException(context.toString() + " must implement OnGuideFragmentListener")
            }
        }

    }

    /**
     * Always records the activity; below API 23 it also looks up the listener through
     * onAttachToContext.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity

        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity)
        }
    }

    /**
     * Throws a RuntimeException naming the context when it does not implement
     * OnGuideFragmentListener.
     */
    protected fun onAttachToContext(context: Context) {
        if (context is OnGuideFragmentListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnGuideFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses mActivity, which relies on onAttach having run before onCreate.
        PRDownloader.initialize(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates without attaching to the container, because the fragment manager adds the
        // returned view itself.
        mContainer = inflater.inflate(R.layout.bounce_fragment_guide, container, false)
        initViews()
        return mContainer
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any pending timed move so the listener is not called after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Uses the same Bounce path scheme as the video, downloads the JSON only if it is missing, and
     * once the JSON is present it schedules the five-second move to motion recognition.
     */
    private fun downloadVideoJson() {
        val fileName = Environment.getExternalStorageDirectory().absolutePath + "/" + "Bounce/" + Util().getFileNameFromURL(getTrainingData()?.videoJson)

        val localFile = File(fileName)
        BounceLog().d("devlog, Contents File Name = ${Util().getFileNameFromURL(getTrainingData()?.videoJson)}")
        if (!localFile.exists()) {
            PRDownloader.download(getTrainingData()?.videoJson, "${Environment.getExternalStorageDirectory().absolutePath}/Bounce/", Util().getFileNameFromURL(getTrainingData()?.videoJson))
                    .build()
                    .setOnStartOrResumeListener { }
                    .setOnPauseListener { }
                    .setOnCancelListener { }
                    .start(object : OnDownloadListener {
                        override fun onDownloadComplete() {
                            // Moves on by itself five seconds after the JSON arrives; onDestroy
                            // clears the handler and a JSON arriving after it posts nothing, so a
                            // destroyed fragment never fires it.
                            if (!isAdded) return
                            mHandler.postDelayed(object : Runnable {
                                override fun run() {
                                    mListener.onMotionRecognitionScreen(getTrainingData()!!)
                                    // Clears anything else left on the handler once the move has
                                    // happened.
                                    mHandler.removeCallbacksAndMessages(null)
                                }
                            }, 5000)
                        }

                        fun onError(error: Error?) {
                        }

                        // A JSON failure is only logged and no timed move is scheduled; the next
                        // button still works because the video step already set mDownloadComplete.
                        override fun onError(error: com.downloader.Error?) {
                            BounceLog().d("devlog, downloader onError= $error")
                        }
                    })
        } else {
            // When the JSON is already on disk, the same five-second move is scheduled straight
            // away.
            mDownloadComplete = true
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    mListener.onMotionRecognitionScreen(getTrainingData()!!)
                    mHandler.removeCallbacksAndMessages(null)
                }
            }, 5000)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The host receives onFinish from the close button, and onMotionRecognitionScreen with the
     * training data from either the next button or the timed move.
     */
    interface OnGuideFragmentListener {
        fun onFinish()
        fun onMotionRecognitionScreen(trainingContentsData: TrainingLevelData)
    }
}
