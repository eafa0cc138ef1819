/*
 * Serializable record of one recommended training video, whose unset lateinit fields throw when
 * read.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class RecommendTrainingData : Serializable {

    var index: Int = 0
    lateinit var thumbNailUrl: String
    lateinit var videoUrl: String
    lateinit var level: String
    lateinit var title: String
    lateinit var cover: String
}
