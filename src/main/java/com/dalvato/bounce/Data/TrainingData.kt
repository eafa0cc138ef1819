/*
 * Serializable training item record, whose lateinit strings must be assigned before reading or
 * access throws.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class TrainingData : Serializable {

    var index: Int = 0
    var repeatCount: Int = 0
    lateinit var stage: String
    lateinit var level: String
    lateinit var videoUrl: String
    lateinit var imageUrl: String
    lateinit var message: String
}
