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
    private var mLevelUp: Int = 0

    var levelDesc: String? = null
    /**
     * Because this is lateinit, getLevelListData throws until setLevelListData runs. A result
     * without levels still needs an empty list set.
     */
    private lateinit var mLevelListData: ArrayList<TrainingLevelData>

    fun getLevelListData(): ArrayList<TrainingLevelData> {
        return mLevelListData
    }

    fun setLevelListData(levelListData: ArrayList<TrainingLevelData>) {
        mLevelListData = levelListData
    }

    fun getLevelUp(): Int {
        return mLevelUp
    }

    fun setLevelUp(levelUp: Int) {
        mLevelUp = levelUp
    }
}
