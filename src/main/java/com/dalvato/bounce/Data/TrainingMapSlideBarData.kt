/*
 * Holds one slide-menu entry for the training map: an index, description, image, stage number and
 * enable flag.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

/**
 * 코칭 지도 슬라이드 메뉴 데이터
 */
class TrainingMapSlideBarData: Serializable {
    private var mIdx:Int = 0
    /**
     * getDesc and getImageUrl throw until their setters run, because both backing fields are
     * lateinit.
     */
    private lateinit var mDesc: String
    var enable: Boolean = false
    var stage: Int = 0
    private lateinit var mImageUrl: String

    fun getIDX(): Int {
        return mIdx
    }

    fun setIDX(idx: Int) {
        mIdx = idx
    }

    fun getDesc(): String {
        return mDesc
    }

    fun setDesc(desc: String) {
        mDesc = desc
    }

    fun getImageUrl(): String {
        return mImageUrl
    }

    fun setImageUrl(imageUrl: String) {
        mImageUrl = imageUrl
    }
}
