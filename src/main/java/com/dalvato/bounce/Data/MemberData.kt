/*
 * Serializable member profile; unassigned lateinit strings throw when read, and level and point
 * default to 0.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class MemberData : Serializable {
    var memberIDX = 0
    lateinit var email: String
    lateinit var countryCode: String
    lateinit var languageCode: String
    lateinit var nickName: String
    lateinit var profileImageUrl: String
    var level: Int = 0
    var point: Int = 0
}
