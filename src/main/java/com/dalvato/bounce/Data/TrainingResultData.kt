package com.dalvato.bounce.Data

import java.io.Serializable
import java.util.ArrayList

class TrainingResultData: Serializable {
    var status: Int = 0
    var score: Int = 0

    var score1: Int = 0
    var score2: Int = 0
    var startPoint: Int = 0

    var level: Int = 0
    var levelUp: Int = 0

    var levelDesc: String? = null
    /**
     * Because this is lateinit, reading levelListData throws until it is set. A result without
     * levels still needs an empty list set.
     */
    lateinit var levelListData: ArrayList<TrainingLevelData>

}
