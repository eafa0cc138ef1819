/*
 * Groups a user's progress numbers and title, a stage's number and texts, and that stage's level
 * list in one Serializable object.
 */
package com.dalvato.bounce.Data

import java.io.Serializable
import java.util.ArrayList

class TrainingMainData : Serializable {
    /**
     * Backing field for the index, read and written only through getIDX and setIDX.
     */
    private var mIdx: Int = 0
    var currentStage: Int = 0

    var userSiNumber: Int = 0
    var userSlNumber: Int = 0
    var userLevel: Int = 0
    var userTitle: String? = ""
    var userDesc: String? = ""

    var siNumber: Int = 0
    var siTitle: String? = ""
    var siSubTitle: String? = ""
    var siDesc: String? = ""

    /**
     * Because this is lateinit, reading levelListData throws UninitializedPropertyAccessException
     * until it has been set.
     */
    lateinit var levelListData: ArrayList<TrainingLevelData>

    fun getIDX(): Int {
        return mIdx
    }

    fun setIDX(idx: Int) {
        mIdx = idx
    }

}
