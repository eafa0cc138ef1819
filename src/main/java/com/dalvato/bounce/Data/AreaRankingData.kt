/*
 * A serializable pair of an integer result and a nation string that defaults to empty.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class AreaRankingData : Serializable {
    var result: Int = 0
    var udNation: String= ""
}
