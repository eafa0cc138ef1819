/*
 * A serializable record of one battle. Its strings default to empty rather than null and its
 * integers default to zero, so a freshly built instance needs no null checks.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class BattleData : Serializable {
    var biIdx: Int = 0
    var blTitle: String = ""
    var blDesc: String = ""
    var biStart: String = ""
    var biEnd: String = ""
    var biCount: Int = 0
    var slIdx: Int = 0
    var slNumber: Int = 0
    var slThumbNail: String = ""
    var slIcon: String = ""
    var slVideoUrl: String = ""
    var slVideoJsonUrl: String = ""
    var slTime: Int = 0
    var enable: Int = 0
    var userViewCount: Int = 0
    var userTotal: Int = 0
    var userUnique: Int = 0
    var position: Int = 0

}
