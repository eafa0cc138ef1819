/*
 * A serializable record of one comment, with its author fields, text, reply count and date.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class CommentListData : Serializable {
    var ucIdx = 0
    var uiIdx = 0
    var uiProfileUrl: String? = null
    var uiNickName: String? = null
    var udNation: String? = null
    var ucComment: String? = null
    var ucReplyCount = 0
    var regDate: String? = null
    /**
     * JvmName keeps the Java accessor names getIsMine and setIsMine.
     */
    @get:JvmName("getIsMine")
    @set:JvmName("setIsMine")
    var isMine = 0
}
