package com.dalvato.bounce.Data

import java.io.Serializable

/**
 * Passed around as Serializable, so every field must stay a serializable type. String, Int and
 * Boolean all qualify.
 */
class TrainingLevelData : Serializable {
    private var mIdx: Int = 0
    var number: Int = 0
    /**
     * The text fields start as null, unlike TrainingMainData where they start empty.
     */
    private var mTitle: String? = null
    private var mDesc: String? = null
    private var mThumbnail: String? = null
    private var mVideoUrl: String? = null
    private var mVideoJson: String? = null
    private var mVideoGuide: String? = null
    var time: Int = 0
    var limit: Int = 0
    var selectPosition: Int = 0
    var repeatCount: Int = 0
    private var mStageTitle: String? = null
    private var mIsCoveringFace: Boolean = false

    fun getIDX(): Int {
        return mIdx
    }

    fun setIDX(idx: Int) {
        mIdx = idx
    }

    fun getTitle(): String? {
        return mTitle
    }

    /**
     * Setters accept only non-null Strings, so a field cannot be cleared back to null once set.
     * Getters return null only before the first set.
     */
    fun setTitle(title: String) {
        mTitle = title
    }

    fun getDesc(): String? {
        return mDesc
    }

    fun setDesc(desc: String) {
        mDesc = desc
    }

    fun getThumbnail(): String? {
        return mThumbnail
    }

    fun setThumbnail(thumbnail: String) {
        mThumbnail = thumbnail
    }

    fun getVideoUrl(): String? {
        return mVideoUrl
    }

    fun setVideoUrl(videoUrl: String) {
        mVideoUrl = videoUrl
    }

    fun getVideoJson(): String? {
        return mVideoJson
    }

    fun setVideoJson(videoJson: String) {
        mVideoJson = videoJson
    }

    fun getVideoGuide(): String? {
        return mVideoGuide
    }

    fun setVideoGuide(videoGuide: String) {
        mVideoGuide = videoGuide
    }

    fun getStageTitle(): String? {
        return mStageTitle
    }

    fun setStageTitle(stageTitle: String) {
        mStageTitle = stageTitle
    }

    fun getIsCoveringFace(): Boolean {
        return mIsCoveringFace
    }

    fun setIsCoveringFace(isCoveringFace: Boolean) {
        mIsCoveringFace = isCoveringFace
    }
}
