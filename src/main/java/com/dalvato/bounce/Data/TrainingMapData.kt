/*
 * Describes one point on a training map: its image, level and stage labels, message, video link
 * and whether the level is cleared. All but index and the clear flag sit in private lateinit
 * fields behind explicit getters and setters.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

/**
 * 코칭 지도 데이터
 */
class TrainingMapData: Serializable {
    var index:Int = 0
    /**
     * Every lateinit String here makes its getter throw UninitializedPropertyAccessException until
     * the matching setter has run, so all six must be set before any getter is used.
     */
    private lateinit var mImageUrl: String
    private lateinit var mLevel: String

    private var mIsClearLevel: Boolean = false

    private lateinit var mStage: String
    private lateinit var mStageLevel: String
    private lateinit var mMessage: String
    private lateinit var mVideoUrl: String

    fun getImageUrl(): String {
        return mImageUrl
    }

    fun setImageUrl(imageUrl: String) {
        mImageUrl = imageUrl
    }

    fun getLevel(): String {
        return mLevel
    }

    fun setLevel(level: String) {
        mLevel = level
    }

    fun getIsClearLevel(): Boolean {
        return mIsClearLevel
    }

    fun setIsClearLevel(isClearLevel: Boolean) {
        mIsClearLevel = isClearLevel
    }

    fun getStage(): String {
        return mStage
    }

    fun setStage(stage: String) {
        mStage = stage
    }

    fun getStageLevel(): String {
        return mStageLevel
    }

    fun setStageLevel(stageLevel: String) {
        mStageLevel = stageLevel
    }

    fun getMessage(): String {
        return mMessage
    }

    fun setMessage(message: String) {
        mMessage = message
    }

    fun getVideoUrl(): String {
        return mVideoUrl
    }

    fun setVideoUrl(videoUrl: String) {
        mVideoUrl = videoUrl
    }
}
