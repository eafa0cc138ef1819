/*
 * Holds one training level's fields as mutable properties; being Serializable, it can be passed
 * whole, and TrainingMainData and TrainingResultData each keep lists of it.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class TrainingLevelData : Serializable {
    var IDX: Int = 0
    var number: Int = 0
    var title: String? = null
    var desc: String? = null
    var thumbnail: String? = null
    var videoUrl: String? = null
    var videoJson: String? = null
    var videoGuide: String? = null
    var time: Int = 0
    var limit: Int = 0
    var selectPosition: Int = 0
    var repeatCount: Int = 0
    var stageTitle: String? = null
    var isCoveringFace: Boolean = false

}
