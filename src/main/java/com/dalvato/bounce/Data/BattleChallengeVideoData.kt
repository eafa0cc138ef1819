/*
 * A serializable record of one video's counters, URLs and texts, whose string fields default to
 * null.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class BattleChallengeVideoData : Serializable {
    var buIdx: Int = 0
    var biIdx: Int = 0
    var buViewCount: Int = 0
    var buLikeCount: Int = 0
    var buResult: Int = 0
    var buCommentCount: Int = 0
    var buThumbNail: String? = null
    var buVideoUrl: String? = null
    var regDate: String? = null
    var blTitle: String? = null
    var blDesc: String? = null
    var enable: Int = 0
    /**
     * JvmName keeps the Java accessors as getIsLike and setIsLike, instead of the isLike and
     * setLike that Kotlin generates for "is"-prefixed properties.
     */
    @get:JvmName("getIsLike")
    @set:JvmName("setIsLike")
    var isLike: Int = 0
}
