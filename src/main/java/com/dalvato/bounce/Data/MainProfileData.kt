package com.dalvato.bounce.Data

import java.io.Serializable

class MainProfileData : Serializable {
    var totalPage = 0
    var records = 0
    var startIndex = 0
    var highResult = 0
    var highScore1 = 0
    var highScore2 = 0
    var recentResult = 0
    var recentScore1 = 0
    var recentScore2 = 0
    var uiIdx = 0
    /**
     * String fields are null until set; their setters take non-null values, so once filled they
     * cannot be cleared.
     */
    private var mUiEmail: String? = null
    private var mUiNickName: String? = null
    private var mUiProfileUrl: String? = null
    private var mUdLanguage: String? = null
    private var mUdNation: String? = null
    var dlLevel = 0
    private var mLdTitle: String? = null
    var currentLevelSiNumber = 0
    var currentLevelSlNumber = 0
    private var mCurrentLevelSlTitle: String? = null
    private var mCurrentLevelSlDesc: String? = null
    private var mCurrentRegDate: String? = null
    var nextLevelSiNumber = 0
    var nextLevelSlNumber = 0
    private var mNextLevelSlTitle: String? = null
    private var mNextLevelSlDesc: String? = null
    var battleCount = 0
    var battleResult = 0
    /**
     * Stats are held as strings, so any arithmetic on them needs a parse first.
     */
    private var mStatsTodayCount: String? = null
    private var mStatsTodayTime: String? = null
    private var mStatsTotalCount: String? = null
    private var mStatsTotalTime: String? = null
    /**
     * Starts as an empty list rather than null, so callers can iterate before any set. Serializing
     * this object writes each element too, so BattleChallengeVideoData must be Serializable once
     * the list is non-empty.
     */
    private var mBattleChallengeVideoListData = ArrayList<BattleChallengeVideoData>()
    var currentPage = 0
    var pageSize = 0

    fun getUiEmail(): String? = mUiEmail

    fun setUiEmail(uiEmail: String) {
        mUiEmail = uiEmail
    }

    fun getUiNickName(): String? = mUiNickName

    fun setUiNickName(uiNickName: String) {
        mUiNickName = uiNickName
    }

    fun getUiProfileUrl(): String? = mUiProfileUrl

    fun setUiProfileUrl(uiProfileUrl: String) {
        mUiProfileUrl = uiProfileUrl
    }

    fun getUdLanguage(): String? = mUdLanguage

    fun setUdLanguage(udLanguage: String) {
        mUdLanguage = udLanguage
    }

    fun getUdNation(): String? = mUdNation

    fun setUdNation(udNation: String) {
        mUdNation = udNation
    }

    fun getLdTitle(): String? = mLdTitle

    fun setLdTitle(ldTitle: String) {
        mLdTitle = ldTitle
    }

    fun getCurrentLevelSlTitle(): String? = mCurrentLevelSlTitle

    fun setCurrentLevelSlTitle(currentLevelSlTitle: String) {
        mCurrentLevelSlTitle = currentLevelSlTitle
    }

    fun getCurrentLevelSlDesc(): String? = mCurrentLevelSlDesc

    fun setCurrentLevelSlDesc(currentLevelSlDesc: String) {
        mCurrentLevelSlDesc = currentLevelSlDesc
    }

    fun getCurrentRegDate(): String? = mCurrentRegDate

    fun setCurrentRegDate(currentRegDate: String) {
        mCurrentRegDate = currentRegDate
    }

    fun getNextLevelSlTitle(): String? = mNextLevelSlTitle

    fun setNextLevelSlTitle(nextLevelSlTitle: String) {
        mNextLevelSlTitle = nextLevelSlTitle
    }

    fun getNextLevelSlDesc(): String? = mNextLevelSlDesc

    fun setNextLevelSlDesc(nextLevelSlDesc: String) {
        mNextLevelSlDesc = nextLevelSlDesc
    }

    fun getStatsTodayCount(): String? = mStatsTodayCount

    fun setStatsTodayCount(statsTodayCount: String) {
        mStatsTodayCount = statsTodayCount
    }

    fun getStatsTodayTime(): String? = mStatsTodayTime

    fun setStatsTodayTime(statsTodayTime: String) {
        mStatsTodayTime = statsTodayTime
    }

    fun getStatsTotalCount(): String? = mStatsTotalCount

    fun setStatsTotalCount(statsTotalCount: String) {
        mStatsTotalCount = statsTotalCount
    }

    fun getStatsTotalTime(): String? = mStatsTotalTime

    fun setStatsTotalTime(statsTotalTime: String) {
        mStatsTotalTime = statsTotalTime
    }

    /**
     * Declared nullable, yet the field starts non-null and the setter accepts no null, so this
     * never returns null.
     */
    fun getBattleChallengeVideoListData(): ArrayList<BattleChallengeVideoData>? = mBattleChallengeVideoListData

    fun setBattleChallengeVideoListData(battleChallengeVideoListData: ArrayList<BattleChallengeVideoData>) {
        // Keeps the caller's list itself, not a copy; later changes to that list show through
        // here.
        mBattleChallengeVideoListData = battleChallengeVideoListData
    }
}
