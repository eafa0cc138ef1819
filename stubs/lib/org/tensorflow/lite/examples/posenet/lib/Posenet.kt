// A stand-in for the Posenet class of the TensorFlow Lite PoseNet example library (not served by
// any Maven registry), written for running this app here. tensorflow-lite has no JVM runtime and
// there is no model file in this build, so this is NOT pose estimation: estimateSinglePose places
// the 17 keypoints of a standing figure with fixed body proportions around the brightness centroid
// of the image, sized by the spread of the brightness, and scores each keypoint by the contrast of
// the image around it. The same bitmap always gives the same Person.
package org.tensorflow.lite.examples.posenet.lib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** The 17 keypoints, in the order the model reports them (COCO order). */
enum class BodyPart {
    NOSE,
    LEFT_EYE,
    RIGHT_EYE,
    LEFT_EAR,
    RIGHT_EAR,
    LEFT_SHOULDER,
    RIGHT_SHOULDER,
    LEFT_ELBOW,
    RIGHT_ELBOW,
    LEFT_WRIST,
    RIGHT_WRIST,
    LEFT_HIP,
    RIGHT_HIP,
    LEFT_KNEE,
    RIGHT_KNEE,
    LEFT_ANKLE,
    RIGHT_ANKLE
}

/** A point in the pixels of the bitmap that was estimated. */
class Position {
    var x: Int = 0
    var y: Int = 0
}

class KeyPoint {
    var bodyPart: BodyPart = BodyPart.NOSE
    var position: Position = Position()
    /** Confidence 0..1. */
    var score: Float = 0.0f
}

class Person {
    /** One keypoint per [BodyPart], indexed by its ordinal. */
    var keyPoints = listOf<KeyPoint>()
    /** Mean of the keypoint scores. */
    var score: Float = 0.0f
}

/**
 * Takes only the context and loads nothing; the library's Posenet also takes a model file name and
 * a device (CPU, GPU or NNAPI), runs a TensorFlow Lite interpreter and has close() to free it.
 */
class Posenet(val context: Context) {

    /**
     * Offsets of each keypoint from the figure's centre (about the hips), as fractions of the
     * figure's height; the person's left side is on the image's right (a figure facing the camera).
     */
    private val proportions = arrayOf(
        floatArrayOf(0.0f, -0.42f),     // NOSE
        floatArrayOf(0.025f, -0.445f),  // LEFT_EYE
        floatArrayOf(-0.025f, -0.445f), // RIGHT_EYE
        floatArrayOf(0.05f, -0.43f),    // LEFT_EAR
        floatArrayOf(-0.05f, -0.43f),   // RIGHT_EAR
        floatArrayOf(0.11f, -0.32f),    // LEFT_SHOULDER
        floatArrayOf(-0.11f, -0.32f),   // RIGHT_SHOULDER
        floatArrayOf(0.15f, -0.15f),    // LEFT_ELBOW
        floatArrayOf(-0.15f, -0.15f),   // RIGHT_ELBOW
        floatArrayOf(0.17f, 0.0f),      // LEFT_WRIST
        floatArrayOf(-0.17f, 0.0f),     // RIGHT_WRIST
        floatArrayOf(0.08f, 0.02f),     // LEFT_HIP
        floatArrayOf(-0.08f, 0.02f),    // RIGHT_HIP
        floatArrayOf(0.08f, 0.24f),     // LEFT_KNEE
        floatArrayOf(-0.08f, 0.24f),    // RIGHT_KNEE
        floatArrayOf(0.08f, 0.46f),     // LEFT_ANKLE
        floatArrayOf(-0.08f, 0.46f)     // RIGHT_ANKLE
    )

    /**
     * A figure placed from the bitmap's brightness: centred on the luminance-weighted centroid,
     * as tall as a uniformly bright upright bar with the same vertical spread (sqrt(12) standard
     * deviations, kept within 20 %..95 % of the image height). A keypoint's score is the standard
     * deviation of the luminance in a small square around it divided by 64 (so a flat area scores
     * 0 and a sharp edge 1).
     */
    fun estimateSinglePose(bitmap: Bitmap): Person {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val luma = FloatArray(pixels.size) { i ->
            val c = pixels[i]
            0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)
        }

        var sum = 0.0
        var sumX = 0.0
        var sumY = 0.0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val l = luma[y * width + x].toDouble()
                sum += l
                sumX += l * x
                sumY += l * y
            }
        }
        val centreX = if (sum > 0) sumX / sum else (width - 1) / 2.0
        val centreY = if (sum > 0) sumY / sum else (height - 1) / 2.0
        var spreadY = height / 4.0
        if (sum > 0) {
            var varianceY = 0.0
            for (y in 0 until height) {
                var rowSum = 0.0
                for (x in 0 until width) rowSum += luma[y * width + x]
                varianceY += rowSum * (y - centreY) * (y - centreY)
            }
            spreadY = sqrt(varianceY / sum)
        }
        val figureHeight = (spreadY * sqrt(12.0)).coerceIn(0.2 * height, 0.95 * height)
        val half = maxOf(1, (figureHeight * 0.04).roundToInt())

        val keyPoints = BodyPart.values().map { part ->
            val offset = proportions[part.ordinal]
            val keyPoint = KeyPoint()
            keyPoint.bodyPart = part
            keyPoint.position.x = (centreX + offset[0] * figureHeight).roundToInt().coerceIn(0, width - 1)
            keyPoint.position.y = (centreY + offset[1] * figureHeight).roundToInt().coerceIn(0, height - 1)
            keyPoint.score = (localDeviation(luma, width, height, keyPoint.position.x, keyPoint.position.y, half) / 64f)
                .coerceIn(0f, 1f)
            keyPoint
        }
        val person = Person()
        person.keyPoints = keyPoints
        person.score = keyPoints.map { it.score }.average().toFloat()
        return person
    }

    private fun localDeviation(luma: FloatArray, width: Int, height: Int, cx: Int, cy: Int, half: Int): Float {
        var n = 0
        var sum = 0.0
        var sumSquares = 0.0
        for (y in maxOf(0, cy - half)..minOf(height - 1, cy + half)) {
            for (x in maxOf(0, cx - half)..minOf(width - 1, cx + half)) {
                val l = luma[y * width + x].toDouble()
                sum += l
                sumSquares += l * l
                n++
            }
        }
        if (n == 0) return 0f
        val mean = sum / n
        return sqrt(maxOf(0.0, sumSquares / n - mean * mean)).toFloat()
    }
}
