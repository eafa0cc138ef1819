package com.dalvato.bounce.WithTraining

import android.media.MediaMetadataRetriever
import com.dalvato.bounce.Util.BounceLog
import com.prilavia.videoslimmer.VideoSlimmer
import java.io.File

class ConvertVideoProgressListener : VideoSlimmer.ProgressListener {


    var videoPath: String? = null

    override fun onStart() {}

    /**
     * A failed conversion ends here; a successful one reads the converted video's metadata.
     * videoPath must be set before conversion ends.
     */
    override fun onFinish(result: Boolean) {
        if (!result) {
            return
        }
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoPath)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
        File(videoPath).length()
    }

    override fun onProgress(percent: Float) {
        BounceLog().d("ccamdev, Convert Percent = $percent%")
    }



}
