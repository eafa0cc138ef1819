package com.dalvato.bounce.WithTraining

import android.media.MediaMetadataRetriever
import com.dalvato.bounce.Util.BounceLog
import com.prilavia.videoslimmer.VideoSlimmer
import java.io.File

class ConvertVideoProgressListener : VideoSlimmer.ProgressListener {


    var videoPath: String? = null

    override fun onStart() {}

    /**
     * onFinish always throws NullPointerException: immediately when result is false, otherwise
     * after reading the video's metadata. videoPath must be set before conversion ends.
     */
    override fun onFinish(result: Boolean) {
        if (!result) {
            throw NullPointerException()
        }
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoPath)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
        File(videoPath).length()
        throw NullPointerException()
    }

    override fun onProgress(percent: Float) {
        BounceLog().d("ccamdev, Convert Percent = $percent%")
    }



}
