/*
 * Holds one comment entry as a Serializable bean: profile URL, country, nickname, timestamp,
 * comment text, reply, two flags marking a new comment and the viewer's own comment, and an
 * integer type. Private fields are reached only through their getter and setter pairs, while index
 * is a public property.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class CommentSubData: Serializable {
    var index = 0
    private var mProfileUrl: String? = null
    private var mCountry: String? = null
    private var mNickName: String? = null
    private var mTimeStamp: String? = null
    private var mComment: String? = null
    private var mReply: String? = null
    private var mIsNewComment = false
    private var mIsMe = false
    private var mType = 0

    fun getProfileUrl(): String? = mProfileUrl

    /**
     * Setters take non-null strings, so once a field is set it cannot be put back to null through
     * them.
     */
    fun setProfileUrl(profileUrl: String) {
        mProfileUrl = profileUrl
    }

    fun getCountry(): String? = mCountry

    fun setCountry(country: String) {
        mCountry = country
    }

    fun getNickName(): String? = mNickName

    fun setNickName(nickName: String) {
        mNickName = nickName
    }

    fun getTimeStamp(): String? = mTimeStamp

    fun setTimeStamp(timeStamp: String) {
        mTimeStamp = timeStamp
    }

    fun getComment(): String? = mComment

    fun setComment(comment: String) {
        mComment = comment
    }

    fun getReply(): String? = mReply

    fun setReply(reply: String) {
        mReply = reply
    }

    fun getIsNewComment(): Boolean = mIsNewComment

    fun setIsNewComment(isNewComment: Boolean) {
        mIsNewComment = isNewComment
    }

    fun getIsMe(): Boolean = mIsMe

    fun setIsMe(isMe: Boolean) {
        mIsMe = isMe
    }

    /**
     * Declared as Int? although mType is a non-null Int that starts at 0, so this never returns
     * null.
     */
    fun getType(): Int? = mType

    fun setType(type: Int) {
        mType = type
    }
}
