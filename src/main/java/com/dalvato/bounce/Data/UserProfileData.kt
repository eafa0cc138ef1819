/*
 * Holds a user's profile: nickname, image URL, country, battle entry count, best battle score and
 * level, each in a private field behind a getter and setter.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class UserProfileData : Serializable {
    /**
     * The String fields stay null until their setters run.
     */
    private var mUserNickName: String? = null
    private var mProfileImageUrl: String? = null
    private var mCountry: String? = null
    /**
     * These start at 0 and their setters accept only non-null Int, so although the getters are
     * typed Int?, nothing in this class stores null in them.
     */
    private var mBattleEntryCount: Int? = 0
    private var mBattleBestScore: Int? = 0
    private var mLevel: Int? = 0

    fun getUserNickName(): String? {
        return mUserNickName
    }

    fun setUserNickName(userNickName: String) {
        mUserNickName = userNickName
    }

    fun getProfileImageUrl(): String? {
        return mProfileImageUrl
    }

    fun setProfileImageUrl(profileImageUrl: String) {
        mProfileImageUrl = profileImageUrl
    }

    fun getCountry(): String? {
        return mCountry
    }

    fun setCountry(country: String) {
        mCountry = country
    }

    fun getBattleEntryCount(): Int? {
        return mBattleEntryCount
    }

    fun setBattleEntryCount(battleEntryCount: Int) {
        mBattleEntryCount = battleEntryCount
    }

    fun getBattleBestScore(): Int? {
        return mBattleBestScore
    }

    fun setBattleBestScore(battleBestScore: Int) {
        mBattleBestScore = battleBestScore
    }

    fun getLevel(): Int? {
        return mLevel
    }

    fun setLevel(level: Int) {
        mLevel = level
    }
}
