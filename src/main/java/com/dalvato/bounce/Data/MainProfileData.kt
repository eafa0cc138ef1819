/*
 * Carries a member's profile screen as one Serializable object: paging counters, high and recent
 * results and scores, user details, current and next level info, battle and stats values, and a
 * list of BattleChallengeVideoData. Some strings are private behind explicit getter and setter
 * pairs, while the rest are public properties. Numbers start at 0.
 */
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
     * String fields are null until set.
     */
    private var mUiEmail: String? = null
    var uiNickName: String? = null
    var uiProfileUrl: String? = null
    private var mUdLanguage: String? = null
    var udNation: String? = null
    var dlLevel = 0
    private var mLdTitle: String? = null
    var currentLevelSiNumber = 0
    var currentLevelSlNumber = 0
    private var mCurrentLevelSlTitle: String? = null
    private var mCurrentLevelSlDesc: String? = null
    var currentRegDate: String? = null
    var nextLevelSiNumber = 0
    var nextLevelSlNumber = 0
    private var mNextLevelSlTitle: String? = null
    private var mNextLevelSlDesc: String? = null
    var battleCount = 0
    var battleResult = 0
    var statsTodayCount: String? = null
    var statsTodayTime: String? = null
    var statsTotalCount: String? = null
    var statsTotalTime: String? = null
    /**
     * Starts as an empty mutable list and can be replaced. Serializing this object also writes
     * each element, so every BattleChallengeVideoData in it must be serializable or writing fails.
     */
    var battleChallengeVideoListData = ArrayList<BattleChallengeVideoData>()
    var currentPage = 0
    var pageSize = 0

    fun getUiEmail(): String? = mUiEmail

    /**
     * These setters take non-null strings, so a field set once cannot be cleared back to null
     * through them.
     */
    fun setUiEmail(uiEmail: String) {
        mUiEmail = uiEmail
    }

    fun getUdLanguage(): String? = mUdLanguage

    fun setUdLanguage(udLanguage: String) {
        mUdLanguage = udLanguage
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

    fun getNextLevelSlTitle(): String? = mNextLevelSlTitle

    fun setNextLevelSlTitle(nextLevelSlTitle: String) {
        mNextLevelSlTitle = nextLevelSlTitle
    }

    fun getNextLevelSlDesc(): String? = mNextLevelSlDesc

    fun setNextLevelSlDesc(nextLevelSlDesc: String) {
        mNextLevelSlDesc = nextLevelSlDesc
    }

}
