/*
 * A serializable record of integer battle result fields, including scores, rank and totals, with
 * every value defaulting to zero.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class BattleResultData : Serializable {
    var score: Int = 0
    var score1: Int = 0
    var score2: Int = 0
    var starPoint: Int = 0
    var biIdx: Int = 0
    var buIdx: Int = 0
    var rank: Int = 0
    var totalCount: Int = 0
    var totalUser: Int = 0
    var high: Int = 0
    var low: Int = 0
    var average: Int = 0
}
