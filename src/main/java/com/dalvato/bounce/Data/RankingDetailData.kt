/*
 * Serializable record of one ranking entry, whose lateinit strings throw if read before being
 * assigned.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class RankingDetailData : Serializable {
    var index: Int = 0
    lateinit var profileUrl: String
    lateinit var nickName: String
    lateinit var score: String
    var ranking: Int = 0
    lateinit var countryCode: String
    lateinit var message: String

}
