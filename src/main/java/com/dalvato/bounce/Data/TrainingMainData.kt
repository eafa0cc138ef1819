package com.dalvato.bounce.Data

import java.io.Serializable
import java.util.ArrayList

class TrainingMainData : Serializable {
    private var mIdx: Int = 0
    var currentStage: Int = 0

    var userSiNumber: Int = 0
    var userSlNumber: Int = 0
    var userLevel: Int = 0
    /**
     * The user and Si text fields start as empty strings, so their getters return "" rather than
     * null before being set.
     */
    private var mUserTitle: String? = ""
    private var mUserDesc: String? = ""

    var siNumber: Int = 0
    private var mSiTitle: String? = ""
    private var mSiSubTitle: String? = ""
    private var mSiDesc: String? = ""

    /**
     * Because this is lateinit, getLevelListData throws UninitializedPropertyAccessException until
     * setLevelListData has run.
     */
    private lateinit var mLevelListData: ArrayList<TrainingLevelData>

    fun getIDX(): Int {
        return mIdx
    }

    fun setIDX(idx: Int) {
        mIdx = idx
    }

    fun getUserTitle(): String? {
        return mUserTitle
    }

    fun setUserTitle(userTitle: String) {
        mUserTitle = userTitle
    }

    fun getUserDesc(): String? {
        return mUserDesc
    }

    fun setUserDesc(userDesc: String) {
        mUserDesc = userDesc
    }

    fun getSiTitle(): String? {
        return mSiTitle
    }

    fun setSiTitle(siTitle: String) {
        mSiTitle = siTitle
    }

    fun getSiSubTitle(): String? {
        return mSiSubTitle
    }

    fun setSiSubTitle(siSubTitle: String) {
        mSiSubTitle = siSubTitle
    }

    fun getSiDesc(): String? {
        return mSiDesc
    }

    fun setSiDesc(siDesc: String) {
        mSiDesc = siDesc
    }

    fun getLevelListData(): ArrayList<TrainingLevelData> {
        return mLevelListData
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes through either reference
     * are shared.
     */
    fun setLevelListData(levelListData: ArrayList<TrainingLevelData>) {
        mLevelListData = levelListData
    }
}
