/*
 * Serializable holder of five integer entry statistics, all defaulting to zero.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class BattleEntryCountData : Serializable {
    var totalCount: Int = 0
    var totalUser: Int = 0
    var highScore: Int = 0
    var lowScore: Int = 0
    var average: Int = 0
}
