/*
 * A serializable record of one user's battle entry, with nullable strings and zeroed counters.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class BattleEntryData : Serializable {
    var uiIdx: Int = 0
    var uiNickName: String? = null
    var uiProfileUrl: String? = null
    var buIdx: Int = 0
    var buViewCount: Int = 0
    var buLikeCount: Int = 0
    var buResult: Int = 0
    var buThumbNailUrl: String? = null
    var buVideoUrl: String? = null
    var commentCount: Int = 0
    @get:JvmName("getIsLike")
    @set:JvmName("setIsLike")
    var isLike: Int = 2
    var udNation: String? = null

}
