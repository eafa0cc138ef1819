/*
 * Scores how closely a student's pose matches a teacher's pose for one frame, using 18 keypoints
 * of (v, x, y), where index 17 is a core point averaged from keypoints 5, 6, 11 and 12.
 * poseEvaluation drives the flow. It appends the student core and takes the raw direction vectors
 * and joint angles. It then fits each body group of the student onto the teacher with
 * least-squares affine maps, and rebuilds the torso and then every limb outward, using fitted bone
 * lengths but the student's own directions. The rebuilt pose is scored with a Gaussian
 * per-keypoint similarity (evalJPSS) and a per-angle score (evalJASS), and the rebuilt keypoints
 * and the scores are both returned as JSON. The index tables at the top are shared by position,
 * and the student list is changed in place (core appended, left and right entries swapped), so the
 * order of calls matters.
 */
package com.dalvato.bounce.Util

import com.dalvato.bounce.MotionRecognition.MotionRecognitionFragment
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Each entry is a (start, end) keypoint index pair; calcVectors turns entry k into the vector from
 * keypoint x to keypoint y at position k, and anglePairs and reConstruction read those positions,
 * e.g. position 20 is 5→3 and position 24 is 1→0. Many pairs appear in both directions because an
 * angle needs two vectors leaving the same joint.
 */
private val vectorPairs = listOf(
    MotionRecognitionFragment.coord(5, 6),
    MotionRecognitionFragment.coord(6, 5),
    MotionRecognitionFragment.coord(5, 7),
    MotionRecognitionFragment.coord(7, 5),
    MotionRecognitionFragment.coord(6, 8),
    MotionRecognitionFragment.coord(8, 6),
    MotionRecognitionFragment.coord(7, 9),
    MotionRecognitionFragment.coord(8, 10),
    MotionRecognitionFragment.coord(5, 11),
    MotionRecognitionFragment.coord(11, 5),
    MotionRecognitionFragment.coord(6, 12),
    MotionRecognitionFragment.coord(12, 6),
    MotionRecognitionFragment.coord(11, 12),
    MotionRecognitionFragment.coord(12, 11),
    MotionRecognitionFragment.coord(11, 13),
    MotionRecognitionFragment.coord(13, 11),
    MotionRecognitionFragment.coord(12, 14),
    MotionRecognitionFragment.coord(14, 12),
    MotionRecognitionFragment.coord(13, 15),
    MotionRecognitionFragment.coord(14, 16),
    MotionRecognitionFragment.coord(5, 3),
    MotionRecognitionFragment.coord(6, 4),
    MotionRecognitionFragment.coord(3, 1),
    MotionRecognitionFragment.coord(4, 2),
    MotionRecognitionFragment.coord(1, 0),
    MotionRecognitionFragment.coord(2, 0)
)

/**
 * Each entry names two positions in the calcVectors output whose angle is measured, and both
 * vectors start at the same keypoint, e.g. (2, 8) is 5→7 against 5→11, the angle at keypoint 5.
 * Entry k here must describe the same three keypoints as angleConsists entry k.
 */
private val anglePairs = listOf<MotionRecognitionFragment.coord>(
    MotionRecognitionFragment.coord(2, 8),
    MotionRecognitionFragment.coord(10, 4),
    MotionRecognitionFragment.coord(6, 3),
    MotionRecognitionFragment.coord(5, 7),
    MotionRecognitionFragment.coord(14, 12),
    MotionRecognitionFragment.coord(13, 16),
    MotionRecognitionFragment.coord(18, 15),
    MotionRecognitionFragment.coord(17, 19),
    MotionRecognitionFragment.coord(8, 0),
    MotionRecognitionFragment.coord(1, 10),
    MotionRecognitionFragment.coord(12, 9),
    MotionRecognitionFragment.coord(11, 13)
)

/**
 * Keypoint pairs whose distances findBoneLen returns in this order; reConstruction pairs length k
 * with the vector of the same two keypoints, e.g. length 0 (5, 3) with vector 20 (5→3), so
 * reordering either table misplaces joints.
 */
private val boneLengthPairs = listOf(
    MotionRecognitionFragment.coord(5, 3),
    MotionRecognitionFragment.coord(6, 4),
    MotionRecognitionFragment.coord(5, 7),
    MotionRecognitionFragment.coord(6, 8),
    MotionRecognitionFragment.coord(11, 13),
    MotionRecognitionFragment.coord(12, 14),
    MotionRecognitionFragment.coord(3, 1),
    MotionRecognitionFragment.coord(4, 2),
    MotionRecognitionFragment.coord(7, 9),
    MotionRecognitionFragment.coord(8, 10),
    MotionRecognitionFragment.coord(13, 15),
    MotionRecognitionFragment.coord(14, 16),
    MotionRecognitionFragment.coord(1, 0),
    MotionRecognitionFragment.coord(2, 0)
)

/**
 * The three keypoints behind each angle of anglePairs, in the same order; evalJASS marks angle k
 * as missing when any of the three has v equal to 0 in either pose. Entry 0 (5, 7, 11) covers
 * vectors 5→7 and 5→11.
 */
private val angleConsists = listOf(
    MotionRecognitionFragment.pairs(5, 7, 11),
    MotionRecognitionFragment.pairs(6, 8, 12),
    MotionRecognitionFragment.pairs(5, 7, 9),
    MotionRecognitionFragment.pairs(6, 8, 10),
    MotionRecognitionFragment.pairs(11, 12, 13),
    MotionRecognitionFragment.pairs(11, 12, 14),
    MotionRecognitionFragment.pairs(11, 13, 15),
    MotionRecognitionFragment.pairs(12, 14, 16),
    MotionRecognitionFragment.pairs(5, 6, 11),
    MotionRecognitionFragment.pairs(5, 6, 12),
    MotionRecognitionFragment.pairs(5, 11, 12),
    MotionRecognitionFragment.pairs(6, 11, 12)
)

/**
 * Read-only views for drawing code: they are the same list objects as the private tables, typed as
 * List so callers can't add or remove entries.
 */
public val vectorPairsRender: List<MotionRecognitionFragment.coord> = vectorPairs
public val anglePairsRender: List<MotionRecognitionFragment.coord> = anglePairs
public val boneLengthPairsRender: List<MotionRecognitionFragment.coord> = boneLengthPairs
public val angleConsistsRender: List<MotionRecognitionFragment.pairs> = angleConsists

/**
 * Multiplies an m×p matrix by a p×n matrix with a triple loop that sums into the zero-filled
 * result. p is taken from array2.size, so each row of array1 needs at least that many entries, and
 * an empty array2 throws on array2[0]. A 3×2 times 2×3 product gives 3×3.
 */
public fun ArrayProduct(array1: Array<FloatArray>, array2: Array<FloatArray>): Array<FloatArray>
{
    val m = array1.size
    val n = array2[0].size

    val arr = Array<FloatArray>(m) {FloatArray(n)}
    for(x in 0 .. m-1)
    {
        for(y in 0 .. arr[x].size-1)
        {
            for(k in 0 .. array2.size-1)
            {
                arr[x][y] += (array1[x][k] * array2[k][y])
            }
        }
    }

    return arr
}

/**
 * Returns a new n×m matrix with arr[y][x] = array[x][y]; the column count comes from row 0, so
 * every row must be at least that long, and an empty input throws.
 */
fun ArrayTranspose(array: Array<FloatArray>): Array<FloatArray> {
    val m = array.size
    val n = array[0].size
    val arr = Array<FloatArray>(n) { FloatArray(m) }
    for (x in 0..m - 1) {
        for (y in 0..n - 1) {
            arr[y][x] = array[x][y]
        }
    }
    return arr
}

/**
 * Places a point d units from start in the direction of v. The cosine from dotProduct against (1,
 * 0) gives the horizontal distance, Pythagoras gives the vertical one, and the signs of v.x and
 * v.y restore the direction. Example: v = (3, -4) and d = 10 give cosine 0.6 and legs 6 and 8, so
 * the point is start + (6, -8). Coordinates are truncated to Int and v is copied from start. A
 * zero v has cosine 0, so the point lands d units along +y.
 */
fun FindJoint(start: MotionRecognitionFragment.jointCoord, v: MotionRecognitionFragment.coord, d: Int):MotionRecognitionFragment.jointCoord
{
    val standard: MotionRecognitionFragment.coord = MotionRecognitionFragment.coord(1,0)
    var cosTheta: Double = dotProduct(v, standard)
    val cosV : Double
    if(cosTheta < 0)
    {
        cosV = cosTheta * -1
    }
    else
    {
        cosV = cosTheta
    }

    // The absolute cosine keeps this leg non-negative; its sign is applied afterwards from v.x.
    val horizontalLeg = d * cosV
    // The other leg of the right triangle with hypotenuse d and horizontalLeg.
    val sinV = sqrt((d * d) - (horizontalLeg * horizontalLeg))

    // 벡터의 x가 음수일 경우 cos값 -
    val cosX = if (v.x < 0) horizontalLeg * -1 else horizontalLeg

    var nextV: MotionRecognitionFragment.coord

    //벡터가 1~2 사분면에 있을 경우 sin값 -
    if(v.y < 0 )
    {
        nextV = MotionRecognitionFragment.coord(
            (cosX +  start.x).toInt() ,
            ((sinV * -1) +  start.y).toInt())
    }
    else
    {
        nextV = MotionRecognitionFragment.coord(
            (cosX +  start.x).toInt() ,
            (sinV +  start.y).toInt())
    }

    // Only x and y are new here; every caller overwrites v with the visibility of the keypoint
    // being rebuilt.
    return MotionRecognitionFragment.jointCoord(start.v, nextV.x, nextV.y)
}

/**
 * Maps the student points onto the teacher points with the best affine fit in the least-squares
 * sense. Each point becomes a row [x, y, 1], and SK·inv(SKᵀSK)·SKᵀ·TK projects the teacher rows
 * onto the span of the student rows, so both lists must have the same length. With three
 * non-collinear points SK is square and invertible, so the result equals the teacher points up to
 * rounding and truncation; the five head points get a true least-squares fit. Collinear student
 * points make the determinant in inverse3 zero.
 */
fun affineTransform(teacherKeypointsList: List<MotionRecognitionFragment.jointCoord>, studentKeypoints: List<MotionRecognitionFragment.jointCoord>): ArrayList<MotionRecognitionFragment.jointCoord> {
    val teacherCount = teacherKeypointsList.size
    var studentCount = studentKeypoints.size

    var newCoordination = ArrayList<MotionRecognitionFragment.jointCoord>()

    var newSK = Array<FloatArray>(studentCount){ FloatArray(3) }

    var newTK = Array<FloatArray>(teacherCount){ FloatArray(3) }

    for (x in 0..teacherCount-1)
    {
        // The third column keeps its 1 as the homogeneous term, which lets the fit include a
        // translation.
        newTK[x].fill(1f)
    }
    for (x in 0..studentCount-1)
    {
        newSK[x].fill(1f)
    }

    for (x in 0..teacherCount - 1)
    {
        newTK.get(x).set(0,teacherKeypointsList.get(x).x *1.0f)
        newTK.get(x).set(1,teacherKeypointsList.get(x).y *1.0f)
    }

    for (x in 0..studentCount - 1)
    {
        newSK.get(x).set(0,studentKeypoints.get(x).x *1.0f)
        newSK.get(x).set(1,studentKeypoints.get(x).y *1.0f)
    }

    //  SK * inv(SK^T * SK) * SK^T * TK = H -> H
    var Ht = ArrayTranspose(newSK)
    // Evaluated inside out: SKᵀSK is 3×3 and symmetric, the form inverse3 needs, and the whole
    // chain yields a studentCount×3 matrix whose first two columns are the mapped x and y.
    var Hf = ArrayProduct(newSK, ArrayProduct(ArrayProduct(inverse3(ArrayProduct(Ht, newSK)),Ht),newTK))

    for(x in 0..studentCount-1)
    {
        // toInt truncates toward zero; v is kept from the student point, so a missing keypoint
        // stays marked after the fit.
        newCoordination.add(MotionRecognitionFragment.jointCoord(studentKeypoints.get(x).v, Hf[x][0].toInt(), Hf[x][1].toInt()))
    }

    return newCoordination
}

/**
 * Returns one angle in whole degrees per anglePairs entry, 12 in all, as acos of the cosine from
 * dotProduct. Perpendicular vectors (1, 0) and (0, 1) give 90, and so does any zero-length vector,
 * because dotProduct returns 0 for it. Truncation drops the fraction, so 89.9° becomes 89.
 */
fun calcAngles(vectors:ArrayList<MotionRecognitionFragment.coord>):ArrayList<Int>
{
    var angles = ArrayList<Int>()

    anglePairs.forEach() {
        var vector1 = vectors.get(it.x)
        var vector2 = vectors.get(it.y)
        var dotP = dotProduct(vector1, vector2)
        var arccos = acos(dotP) * (180/ PI)
        angles.add(arccos.toInt())
    }

    return angles
}

/**
 * Averages the points and truncates, with v fixed at 1. The divisor is 4 whatever the list size,
 * so callers pass exactly the four torso keypoints. Example: x values 10, 20, 30 and 41 give 101 /
 * 4 = 25.25, stored as 25.
 */
fun calcCoreKeypoint(torsoKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>): MotionRecognitionFragment.jointCoord
{
    var coreKeypoint: MotionRecognitionFragment.jointCoord
    var cx: Double = 0.0
    var cy: Double = 0.0

    //위의 네개의 점의 평균 거리를 구한다
    torsoKeypoints.forEach{
        cx += it.x
        cy += it.y
    }

    cx /= 4
    cy /= 4

    coreKeypoint = MotionRecognitionFragment.jointCoord(1, cx.toInt(), cy.toInt())

    return coreKeypoint
}

/**
 * Euclidean distance truncated to Int, e.g. (0, 0) to (3, 5) gives sqrt(34) ≈ 5.83, returned as 5.
 */
fun calcDistance(start: MotionRecognitionFragment.jointCoord, end: MotionRecognitionFragment.jointCoord): Int
{
    var dx: Int = end.x - start.x
    var dy: Int = end.y - start.y

    return sqrt((dx*dx + dy*dy).toDouble()).toInt()
}

/**
 * Vector from start to end as (dx, dy); findPositionVector computes the same value.
 */
fun calcPositionVector(start: MotionRecognitionFragment.jointCoord, end: MotionRecognitionFragment.jointCoord): MotionRecognitionFragment.coord
{
    var vectorDir: MotionRecognitionFragment.coord
    var dx = (end.x - start.x)
    var dy = (end.y - start.y)
    vectorDir = MotionRecognitionFragment.coord(dx, dy)
    return vectorDir
}

/**
 * Returns 26 vectors, one per vectorPairs entry in the same order; the list needs at least 17
 * keypoints because index 16 is read.
 */
fun calcVectors(keypoints: ArrayList<MotionRecognitionFragment.jointCoord>): ArrayList<MotionRecognitionFragment.coord>
{
    var vectors = ArrayList<MotionRecognitionFragment.coord>()

    vectorPairs.forEach() {
        var start = keypoints.get(it.x)
        var end = keypoints.get(it.y)
        var vectorDir = calcPositionVector(start, end)

        vectors.add(vectorDir)
    }

    return vectors
}

// 선생과 학생의 어깨, 골반이 앞(F)인지 뒤(B)인지 확인하는 함수, side[0]=어깨, side[1]=골반
// Triple(선생 side, 학생 side, 부위별 일치 여부)를 반환
fun checkSide(teacherKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>, studentKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>): Triple< ArrayList<String>, ArrayList<String>, ArrayList<String> >
{
    // Each list gets exactly two entries, shoulder then hip, because each else-if test is the
    // exact complement of its if test, and a tie in x counts as "F". Example: teacher shoulders at
    // x 120 and 80 give "F", student shoulders at 80 and 120 give "B", so the first matching entry
    // is "False".
    var teacherSide: ArrayList<String> = arrayListOf()
    var studentSide: ArrayList<String> = arrayListOf()
    var matchingResult: ArrayList<String> = arrayListOf()

    // 어꺠, 골반 순서
    // 어깨
    if( teacherKeypoints[5].x >= teacherKeypoints[6].x)
    {
        teacherSide.add("F")
    }
    else if( teacherKeypoints[5].x < teacherKeypoints[6].x)
    {
        teacherSide.add("B")
    }

    // 골반
    if( teacherKeypoints[11].x >= teacherKeypoints[12].x)
    {
        teacherSide.add("F")
    }
    else if( teacherKeypoints[11].x < teacherKeypoints[12].x)
    {
        teacherSide.add("B")
    }

    // 어꺠, 골반 순서
    // 어깨
    if( studentKeypoints[5].x >= studentKeypoints[6].x)
    {
        studentSide.add("F")
    }
    else if( studentKeypoints[5].x < studentKeypoints[6].x)
    {
        studentSide.add("B")
    }

    // 골반
    if( studentKeypoints[11].x >= studentKeypoints[12].x)
    {
        studentSide.add("F")
    }
    else if( studentKeypoints[11].x < studentKeypoints[12].x)
    {
        studentSide.add("B")
    }

    // The match results are the strings "True" and "False", not Booleans, one per body part in
    // shoulder-then-hip order.
    if(teacherSide[0] == studentSide[0])
        matchingResult.add("True")
    else if(teacherSide[0] != studentSide[0])
        matchingResult.add("False")

    if(teacherSide[1] == studentSide[1])
        matchingResult.add("True")
    else if(teacherSide[1] != studentSide[1])
        matchingResult.add("False")

    return Triple(teacherSide,studentSide,matchingResult)
}

/**
 * Returns the cosine of the angle between the vectors rather than the raw dot product: the sum of
 * products divided by both lengths, so it lies in [-1, 1] apart from rounding. If either length is
 * zero it returns 0, which FindJoint and calcAngles then treat as perpendicular. Example: (3, 4)
 * and (4, 3) give 24 / 25 = 0.96.
 */
fun dotProduct(vector1: MotionRecognitionFragment.coord, vector2: MotionRecognitionFragment.coord): Double {
    val vector1_length = sqrt((vector1.x * vector1.x + vector1.y * vector1.y).toDouble())
    val vector2_length = sqrt((vector2.x * vector2.x + vector2.y * vector2.y).toDouble())

    if (vector1_length * vector2_length == 0.0)
        return 0.0

    return ((vector1.x * vector2.x + vector1.y * vector2.y).toDouble()) / (vector1_length * vector2_length)
}

/**
 * Scores the 12 joint angles and appends their mean as entry 12, giving 13 values. A difference d
 * of up to 15 degrees scores sqrt(225 - d²) / 15, and anything larger scores 0, e.g. d = 0 gives
 * 1, d = 9 gives 12 / 15 = 0.8, and d = 15 gives 0. Angles whose keypoints are missing in either
 * pose are set to -1 before the mean.
 */
fun evalJASS(teacherKeypoints:ArrayList<MotionRecognitionFragment.jointCoord>, teacherAngles:ArrayList<Int>, studentKeypointsT:ArrayList<MotionRecognitionFragment.jointCoord>, studentAngles:ArrayList<Int>): ArrayList<Float> {

    // get differences and score

    var differences = ArrayList<Int>()
    var angleScore = ArrayList<Float>()
    var missingKeypointFromAngle = 0

    // Both angle lists need at least 12 values, and indices 0 to 11 follow the anglePairs order.
    for(i in 0..11){
        differences.add(abs(teacherAngles[i]-studentAngles[i]))
        if(differences[i] > 15){
            angleScore.add(0f)
        } else{
            angleScore.add((sqrt((225 - (differences[i] * differences[i])).toDouble()) / 15).toFloat()) // 0~1 sqrt(225D-x^2)/15
        }
    }

    // check keypoints when vi = 0
    // angleScores should change. if keypoints exist vi=1 angleScores[] = 0~1 , if not vi=0 angleScores[] = -1
    // missingKeypointFromAngle : count how many keypoints are missing for sum angle scores

    angleConsists.forEach { // for loop for detecting missing keypoints
        // The empty branch means all six keypoints are present and the score stays. indexOf finds
        // this entry's own position because no two triples in angleConsists are equal.
        if (teacherKeypoints[it.a].v != 0 && teacherKeypoints[it.b].v != 0 && teacherKeypoints[it.c].v != 0 && studentKeypointsT[it.a].v != 0 && studentKeypointsT[it.b].v != 0 && studentKeypointsT[it.c].v != 0 ) {
        } else {
            angleScore[angleConsists.indexOf(it)] = -1f
            missingKeypointFromAngle++
        }
    }

    // get avg score
    angleScore.add( if(missingKeypointFromAngle != 12) (angleScore.sum() + missingKeypointFromAngle) / (12 - missingKeypointFromAngle) else 0f)

    // The appended mean adds missingKeypointFromAngle back to cancel the -1 entries, so it
    // averages only the present angles. Example: 2 missing and ten present scores summing to 8
    // give (8 - 2 + 2) / 10 = 0.8. With all 12 missing the mean is 0 instead of a division by
    // zero.
    return angleScore
}

/**
 * Computes a Gaussian similarity for keypoints 0 to 16, like an object keypoint similarity:
 * exp(-d² / variance / scale / 2). Here d is the student–teacher distance, variance is the
 * per-keypoint decay value listed below (smaller values make the score fall faster), and scale is
 * the area of the teacher's bounding box. The five head points are averaged into one score, the
 * twelve body points are kept as they are, and the mean of these 13 parts is appended, returning
 * 14 values with the overall mean at index 13.
 */
fun evalJPSS(teacherKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>, studentKeypointsT: ArrayList<MotionRecognitionFragment.jointCoord>): ArrayList<Float>{
    // 키포인트별 분산 (감쇠 매개변수)
    val variances = doubleArrayOf(
        0.0256, 0.0256, 0.0256,
        0.000484, 0.000484,
        0.002304, 0.002304,
        0.001936, 0.001936,
        0.001444, 0.001444,
        0.004096, 0.004096,
        0.002704, 0.002704,
        0.002916, 0.002916)
    //코 - 양 눈 - 양 귀 - 양 어깨 - 양 팔꿈치 - 양 손목 - 양 골반 - 양 무릎 - 양 발목 순서
    var teacherKeypoints_x = ArrayList<Float>()
    var teacherKeypoints_y = ArrayList<Float>()
    for (i in 0..16)
    {
        teacherKeypoints_x.add(teacherKeypoints[i].x*1f)
        teacherKeypoints_y.add(teacherKeypoints[i].y*1f)
    }

    var student_k_x = ArrayList<Float>()
    var student_k_y = ArrayList<Float>()
    for (i in 0..16)
    {
        student_k_x.add(studentKeypointsT[i].x*1f)
        student_k_y.add(studentKeypointsT[i].y*1f)
    }

    // The bounding box spans all 17 teacher points, including those with v equal to 0; the !!
    // can't fail because the lists always hold 17 values.
    var teacherKeypoint_width = (teacherKeypoints_x.maxOrNull()!!) - (teacherKeypoints_x.minOrNull()!!)
    var teacherKeypoint_height = (teacherKeypoints_y.maxOrNull()!!) - (teacherKeypoints_y.minOrNull()!!)
    var objectScale = teacherKeypoint_width * teacherKeypoint_height

    var keypoint_dx = arrayListOf<Float>()
    for (i in 0..16)
    {
        keypoint_dx.add(student_k_x[i] - teacherKeypoints_x[i])
    }

    var keypoint_dy = arrayListOf<Float>()
    for (i in 0..16)
    {
        keypoint_dy.add(student_k_y[i] - teacherKeypoints_y[i])
    }

    var keypoint_dx_square = arrayListOf<Float>()
    for (i in 0..16)
    {
        keypoint_dx_square.add((keypoint_dx[i]*keypoint_dx[i]))
    }
    var keypoint_dy_square = arrayListOf<Float>()
    for (i in 0..16)
    {
        keypoint_dy_square.add(keypoint_dy[i]*keypoint_dy[i])
    }

    var euclidean_sq = arrayListOf<Float>()
    for (i in 0..16)
    {
        euclidean_sq.add(keypoint_dx_square[i] + keypoint_dy_square[i])
    }

    var distance_in = arrayListOf<Float>()
    for (i in 0..16)
    {
        distance_in.add((euclidean_sq[i] / variances[i]).toFloat())
    }
    var exponents = arrayListOf<Float>()
    for (i in 0..16)
    {
        // The tiny constant keeps the divisor above zero when the teacher box has no area; then
        // any nonzero distance drives the score to 0 and only an exact match gives 1. Example: d²
        // = 100, variance 0.0256 and area 10000 give 3906.25, then 0.39, then 0.195, and
        // exp(-0.195) ≈ 0.82.
        exponents.add((distance_in[i]/ (objectScale + 2.220446049250313e-16)/2).toFloat())
    }

    var similarity_vector = arrayListOf<Float>()
    for (i in 0..16)
    {
        similarity_vector.add(exp(-exponents[i].toDouble()).toFloat())
    }

    //check keypoints when v_i = 0
    //similarity_vector should change. if both keypoints are missing, score = 1 , if only one is missing, score = 0
    for (i in 0..16){ // for loop for detecting missing keypoints
        // The empty branch keeps the Gaussian value when both keypoints are present. Only a v of
        // exactly 1 on the present side triggers the 0 score; any other nonzero v paired with a
        // missing point keeps the computed value.
        if (teacherKeypoints[i].v != 0 && studentKeypointsT[i].v!=0){
        } else{
            if (teacherKeypoints[i].v == 0 && studentKeypointsT[i].v == 0){
                similarity_vector[i] = 1F
            } else if ((teacherKeypoints[i].v == 1 && studentKeypointsT[i].v == 0) || (teacherKeypoints[i].v == 0 && studentKeypointsT[i].v == 1)){
                similarity_vector[i] = 0F
            }
        }
    }

    var headScore = 0F;
    for (i in 0..4){
        headScore += similarity_vector[i] // 눈 코 귀 중 얼마나 유사도가 있는지
    }
    // The head counts as one part, so in the final mean it weighs the same as a single body
    // keypoint.
    headScore /= 5

    //어깨-발목까지 마지막 결과값에 넣기
    var bodyScores:ArrayList<Float> = ArrayList<Float>()
    for (i in 5 .. 16)
    {
        bodyScores.add(similarity_vector[i])
    }

    var partScores:ArrayList<Float> = ArrayList<Float>()
    partScores.add(headScore)
    for (i in 0 .. 11)
    {
        partScores.add(bodyScores[i])
    }
    var sum = 0.0;
    for (i in 0..12){
        sum += partScores[i]
    }
    // Mean of the 13 parts, e.g. a head score of 1 and twelve body scores of 0.5 give (1 + 6) / 13
    // ≈ 0.54.
    partScores.add((sum/13).toFloat())
    //PAS 계산을 위한 13개의 JPSS
    return partScores //가우시안 OKS 계산값(마지막 원소가 전체 평균)
}

/**
 * Returns 14 truncated distances in boneLengthPairs order; reConstruction passes the affine-fitted
 * points, so the rebuilt bones take their lengths from the fit.
 */
fun findBoneLen(studentKeypointsT: ArrayList<MotionRecognitionFragment.jointCoord>): ArrayList<Int>
{
    var boneLen = ArrayList<Int>()

    boneLengthPairs.forEach() {
        var start = studentKeypointsT.get(it.x)
        var end = studentKeypointsT.get(it.y)
        boneLen.add(calcDistance(start, end))
    }

    return boneLen
}

/**
 * Finds where the line through s[0] and s[1] crosses the vertical line x = TorsoCentroid.x, using
 * the slope and the point-slope form. Example: s = (0, 0), (10, 5) and a centroid x of 4 give
 * slope 0.5 and the point (4, 2). If both points share an x, the slope is infinite or NaN and
 * toInt turns the y into an Int extreme or 0. The returned v is always 1.
 */
fun findIntersectionPoint(TorsoCentroid: MotionRecognitionFragment.jointCoord, s: List<MotionRecognitionFragment.jointCoord>): MotionRecognitionFragment.jointCoord {

    // 직선 찾기 / tan 값과 직선의 방정식을 이용해 접점을 구함
    val tan:Double = (s[0].y - s[1].y).toDouble() / (s[0].x - s[1].x)
    val newX:Int = TorsoCentroid.x
    val newY:Int = (tan * (newX - s[0].x) + s[0].y).toInt()

    return MotionRecognitionFragment.jointCoord(1, newX, newY)
}

/**
 * Same as calcPositionVector: end minus start, component by component.
 */
fun findPositionVector(start: MotionRecognitionFragment.jointCoord, end: MotionRecognitionFragment.jointCoord): MotionRecognitionFragment.coord
{
    return MotionRecognitionFragment.coord(end.x-start.x, end.y-start.y)
}

/**
 * Inverts a 3×3 matrix by dividing its cofactors by the determinant, expanded along the first row.
 * The cofactors are stored row for row without transposing, which gives the inverse only for a
 * symmetric matrix, such as the SKᵀSK product affineTransform passes. A determinant of 0 yields
 * infinite or NaN entries rather than an exception.
 */
fun inverse3(m: Array<FloatArray>): Array<FloatArray>
{
    var a=m[0][0];
    var b=m[0][1];
    var c=m[0][2];

    var d=m[1][0];
    var e=m[1][1];
    var f=m[1][2];

    var g=m[2][0];
    var h=m[2][1];
    var i=m[2][2];

    var A = (e*i - f*h)
    var B = (f*g -d*i)
    var C = (d*h - e*g)
    var D = (c*h - b*i)
    var E = (a*i - c*g)
    var F = (b*g - a*h)
    var G = (b*f - c*e)
    var H = (c*d - a*f)
    var I = (a*e - b*d)

    var detM = a*A + b*B + c*C

    var result = Array<FloatArray>(3){FloatArray(3)}

    result[0][0] = A / detM
    result[0][1] = B / detM
    result[0][2] = C / detM

    result[1][0] = D / detM
    result[1][1] = E / detM
    result[1][2] = F / detM

    result[2][0] = G / detM
    result[2][1] = H / detM
    result[2][2] = I / detM

    return result
}

/**
 * Copies each entry into a new jointCoord, so the result shares no objects with its source. It
 * also turns the List returned by slice into an ArrayList that later steps can append to.
 */
fun listToArrayList(list: List<MotionRecognitionFragment.jointCoord>): ArrayList<MotionRecognitionFragment.jointCoord>
{
    val arrayList = ArrayList<MotionRecognitionFragment.jointCoord>()
    list.forEach() {
        arrayList.add(MotionRecognitionFragment.jointCoord(it.v, it.x, it.y))
    }
    return arrayList
}

/**
 * Swaps the student's left and right entries to match the detected body sides, mutating
 * studentKeypoints itself. It then fits seven groups onto the teacher separately: the head (0–4),
 * the upper torso (5, 6, 17), the lower torso (11, 12, 17), and each arm and leg as a three-point
 * chain from shoulder or hip. The core at 17 gives each torso group its third point, so both lists
 * need index 17. The result holds 18 points: fitted keypoints 0 to 16 and a core recomputed from
 * the fitted torso.
 */
fun partialAffine(teacherKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>, studentKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>, studentBodySides: ArrayList<String>):ArrayList<MotionRecognitionFragment.jointCoord>{
    //스튜던트 키포인트의 좌우를 몸 방향에 맞게 교체
    var shifted_studentKeypoints = preprocessBeforePAffine(studentKeypoints, studentBodySides)

    // 1. 리스트 1~5
    val newHead = affineTransform(teacherKeypoints.slice(listOf(0, 1, 2, 3, 4)), shifted_studentKeypoints.slice(listOf(0, 1, 2, 3, 4)))
    // 2. 리스트 6, 7, 18
    val newTorsoUpper = affineTransform(teacherKeypoints.slice(listOf(5, 6, 17)), shifted_studentKeypoints.slice(listOf(5, 6, 17)))
    // 3. 리스트 12, 13, 18
    val newTorsoLower = affineTransform(teacherKeypoints.slice(listOf(11, 12, 17)), shifted_studentKeypoints.slice(listOf(11, 12, 17)))
    // 4. 리스트 7, 9, 11
    val newRArm = affineTransform(teacherKeypoints.slice(listOf(6, 8, 10)), shifted_studentKeypoints.slice(listOf(6, 8, 10)))
    // 5. 리스트 6, 8, 10
    val newLArm = affineTransform(teacherKeypoints.slice(listOf(5, 7, 9)), shifted_studentKeypoints.slice(listOf(5, 7, 9)))
    // 6. 리스트 13, 15, 17
    val newRLeg = affineTransform(teacherKeypoints.slice(listOf(12, 14, 16)), shifted_studentKeypoints.slice(listOf(12, 14, 16)))
    // 7. 리스트 12, 14, 16
    val newLLeg = affineTransform(teacherKeypoints.slice(listOf(11, 13, 15)), shifted_studentKeypoints.slice(listOf(11, 13, 15)))

    // Picks each keypoint from the fit of its group so the result is in keypoint order 0 to 16: 7
    // and 9 come from newLArm, 8 and 10 from newRArm, 13 and 15 from newLLeg, 14 and 16 from
    // newRLeg. The core point appended next becomes index 17, matching the teacher layout.
    val partialAffineKeypoints = listToArrayList(newHead.slice(listOf(0,1,2,3,4))+newTorsoUpper.slice(listOf(0,1))+newLArm.slice(listOf(1))+newRArm.slice(listOf(1))+newLArm.slice(listOf(2))+newRArm.slice(listOf(2))+newTorsoLower.slice(listOf(0,1))+newLLeg.slice(listOf(1))+newRLeg.slice(listOf(1))+newLLeg.slice(listOf(2))+newRLeg.slice(listOf(2)))

    //몸통 네 점으로 중심 키포인트를 계산해 추가
    partialAffineKeypoints.add(calcCoreKeypoint(arrayListOf(partialAffineKeypoints[5],partialAffineKeypoints[6],partialAffineKeypoints[11],partialAffineKeypoints[12])))

    // The fitted copies of the core from the two torso groups are dropped; index 17 here is the
    // recomputed average.
    return partialAffineKeypoints
}

/**
 * Evaluates one frame. It reads the teacher's 18 keypoints and 12 angles from teacherInfo, appends
 * the student's core point, and derives the student's vectors and angles before anything is
 * swapped. After checkSide and partialAffine, torsoAdjust and reConstruction rebuild the student
 * skeleton, which is scored and packed into JSON. studentKeypoints must hold exactly 17 entries on
 * entry. It leaves with the core at 17 and possibly some left and right entries swapped.
 */
fun poseEvaluation(frameCount: Int, studentKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>, teacherInfo: JSONObject): Triple<ArrayList<MotionRecognitionFragment.jointCoord>, JSONObject, JSONObject> {

    // teacherInfo에서 선생 키포인트(v, x, y)와 각도를 읽고, 학생 키포인트를 재구성해 유사도를 평가한다
    // 반환: (재구성된 학생 키포인트, 학생 정보, 평가 결과)
    val teacherKeypoints = ArrayList<MotionRecognitionFragment.jointCoord>()
    // Each "keypoints" entry is read as [v, x, y]; the as Int casts throw ClassCastException if a
    // value is not held as an Int, and too few entries throw JSONException.
    for(i in 0..17)
    {
        val v = teacherInfo.getJSONArray("keypoints").getJSONArray(i).get(0) as Int
        val x = teacherInfo.getJSONArray("keypoints").getJSONArray(i).get(1) as Int
        val y = teacherInfo.getJSONArray("keypoints").getJSONArray(i).get(2) as Int
        teacherKeypoints.add(MotionRecognitionFragment.jointCoord(v, x, y))
    }

    val teacherAngles = ArrayList<Int>()
    // The 12 angles that calcAngles gives and evalJASS scores; a record may hold more.
    for(i in 0..11)
        teacherAngles.add(teacherInfo.getJSONArray("angles").get(i) as Int)

    // CORE 좌표을 계산
    studentKeypoints.add(
        calcCoreKeypoint(
            arrayListOf(
                studentKeypoints[5],
                studentKeypoints[6],
                studentKeypoints[11],
                studentKeypoints[12]
            )
        )
    )
    // 벡터들을 계산,
    // 벡터들을로부터 각도를 획득
    var dt_vectors = calcVectors(studentKeypoints)
    // The angles come from the raw student vectors, so the scored angles reflect the student's own
    // pose, not the fitted one.
    var dt_angles = calcAngles(dt_vectors)

    // checkSide runs before partialAffine because partialAffine swaps entries of studentKeypoints,
    // which would change the x order it compares.
    val (teacherBodySides, studentBodySides, sideCheckResult) = checkSide(teacherKeypoints, studentKeypoints)

    // After this call studentKeypoints itself is swapped; torsoAdjust reads it in that state,
    // while dt_vectors still hold the unswapped directions.
    var studentKeypointsT_partialAffine = partialAffine(teacherKeypoints, studentKeypoints, studentBodySides)

    //studentKeypointsT = 조정된 어깨와 골반 좌표를 바탕으로 지금 키포인트들을 재구성함
    val studentKeypointsT = reConstruction(torsoAdjust(studentKeypoints, studentKeypointsT_partialAffine), dt_vectors,studentKeypointsT_partialAffine)
    // similarityValuesTPS holds 14 values with its mean at index 13, and similarityValuesTAS holds
    // 13 with its mean at index 12; saveResult reads them at those positions.
    var (similarityValuesTPS, similarityValuesTAS) = similarityEvaluation(teacherKeypoints, teacherAngles, studentKeypointsT, dt_angles)


    //studentInfo는 student의 현재 키포인트정보, 각도정보를 담고 있음
    var studentInfo = saveStudentInfo(frameCount, studentKeypointsT, dt_angles)

    //result는 각 부위별 유사도 평가, 각도별 유사도 평가, PAS(각도랑 키포+어깨유사도끼리 더한거)정보를 담고있음.
    var result = saveResult(frameCount, similarityValuesTPS, similarityValuesTAS)

    // The first element is the rebuilt 18-point student skeleton, which studentInfo also records
    // under "keypoints".
    return Triple(studentKeypointsT, studentInfo, result)
}

/**
 * Swaps left and right student entries so their order matches the body sides from checkSide, where
 * side[0] is the shoulders and side[1] the hips. ("F", "B") swaps the pairs in 11–16, ("B", "F")
 * swaps the pairs in 1–10, ("B", "B") swaps both ranges, and ("F", "F") leaves the list alone. The
 * list is changed in place and returned as the same object; index 0 and the core at 17 never move.
 */
fun preprocessBeforePAffine(studentKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>,studentBodySides: ArrayList<String>):ArrayList<MotionRecognitionFragment.jointCoord>
{
    var tempCoord: MotionRecognitionFragment.jointCoord

    // S,S -> T,T
    if(studentBodySides[0] == "F" && studentBodySides[1] == "B")
    {
        // 골반 교체
        tempCoord = studentKeypoints[11]
        studentKeypoints[11] = studentKeypoints[12]
        studentKeypoints[12] = tempCoord

        // 다리 교체
        tempCoord = studentKeypoints[13]
        studentKeypoints[13] = studentKeypoints[14]
        studentKeypoints[14] = tempCoord

        tempCoord = studentKeypoints[15]
        studentKeypoints[15] = studentKeypoints[16]
        studentKeypoints[16] = tempCoord

    }
    // T,T -> S,S
    else if(studentBodySides[0] == "B" && studentBodySides[1] == "F")
    {
        // 얼굴 교체
        tempCoord = studentKeypoints[1]
        studentKeypoints[1] = studentKeypoints[2]
        studentKeypoints[2] = tempCoord

        // 귀 교체
        tempCoord = studentKeypoints[3]
        studentKeypoints[3] = studentKeypoints[4]
        studentKeypoints[4] = tempCoord

        // 팔 교체
        tempCoord = studentKeypoints[5]
        studentKeypoints[5] = studentKeypoints[6]
        studentKeypoints[6] = tempCoord

        tempCoord = studentKeypoints[7]
        studentKeypoints[7] = studentKeypoints[8]
        studentKeypoints[8] = tempCoord

        tempCoord = studentKeypoints[9]
        studentKeypoints[9] = studentKeypoints[10]
        studentKeypoints[10] = tempCoord
    }
    // T,T -> S,S 그리고
    // S,S -> T,T 같이 필요한 경우
    else if(studentBodySides[0] == "B" && studentBodySides[1] == "B")
    {
        // 얼굴 교체
        tempCoord = studentKeypoints[1]
        studentKeypoints[1] = studentKeypoints[2]
        studentKeypoints[2] = tempCoord

        // 귀 교체
        tempCoord = studentKeypoints[3]
        studentKeypoints[3] = studentKeypoints[4]
        studentKeypoints[4] = tempCoord

        // 팔 교체
        tempCoord = studentKeypoints[5]
        studentKeypoints[5] = studentKeypoints[6]
        studentKeypoints[6] = tempCoord

        tempCoord = studentKeypoints[7]
        studentKeypoints[7] = studentKeypoints[8]
        studentKeypoints[8] = tempCoord

        tempCoord = studentKeypoints[9]
        studentKeypoints[9] = studentKeypoints[10]
        studentKeypoints[10] = tempCoord
        // 골반 교체
        tempCoord = studentKeypoints[11]
        studentKeypoints[11] = studentKeypoints[12]
        studentKeypoints[12] = tempCoord

        // 다리 교체
        tempCoord = studentKeypoints[13]
        studentKeypoints[13] = studentKeypoints[14]
        studentKeypoints[14] = tempCoord

        tempCoord = studentKeypoints[15]
        studentKeypoints[15] = studentKeypoints[16]
        studentKeypoints[16] = tempCoord
    }

    return studentKeypoints
}

/**
 * Rebuilds the student skeleton outward from the adjusted torso. Ears and elbows grow from the
 * shoulders and knees from the hips; then eyes grow from ears, wrists from elbows and ankles from
 * knees, and the nose from both eyes. Each joint is FindJoint from its parent, using the student's
 * direction from dtVectors and a bone length measured on the fitted keypoints, so every joint must
 * be built after its parent. Each v is copied from the fitted keypoint of the same index. It
 * returns 18 points in keypoint order, with a fresh core at 17.
 */
fun reConstruction(adjustedTorso: ArrayList<MotionRecognitionFragment.jointCoord>, dtVectors: ArrayList<MotionRecognitionFragment.coord>, studentKeypointsT: ArrayList<MotionRecognitionFragment.jointCoord>):ArrayList<MotionRecognitionFragment.jointCoord>
{
    var boneLen = findBoneLen(studentKeypointsT)

    // adjustedTorso arrives from torsoAdjust in the order 6, 5, 12, 11, so entry 0 takes keypoint
    // 6's v and entry 1 takes keypoint 5's.
    adjustedTorso[0].v = studentKeypointsT.get(6).v
    adjustedTorso[1].v = studentKeypointsT.get(5).v
    adjustedTorso[2].v = studentKeypointsT.get(12).v
    adjustedTorso[3].v = studentKeypointsT.get(11).v

    // torso_LS is the rebuilt keypoint 5 and torso_RS the rebuilt keypoint 6; they return to
    // indices 5 and 6 in the output list.
    var torso_LS = adjustedTorso[1]
    var torso_RS = adjustedTorso[0]
    var torso_LH = adjustedTorso[3]
    var torso_RH = adjustedTorso[2]

    // Joints are named after their keypoint index.
    //양 귀 N1
    var kp3 = FindJoint(torso_LS, dtVectors.get(20), boneLen.get(0))
    kp3.v = studentKeypointsT.get(3).v
    var kp4 = FindJoint(torso_RS, dtVectors.get(21), boneLen.get(1))
    kp4.v = studentKeypointsT.get(4).v

    //양 팔꿈치 N2
    var kp7 = FindJoint(torso_LS, dtVectors.get(2), boneLen.get(2))
    // Each vector index and its length index name the same keypoint pair, e.g. vector 2 (5→7) with
    // length 2 (5, 7).
    kp7.v = studentKeypointsT.get(7).v

    var kp8 = FindJoint(torso_RS, dtVectors.get(4), boneLen.get(3))
    kp8.v = studentKeypointsT.get(8).v

    //양 무릎 N3
    var kp13 = FindJoint(torso_LH, dtVectors.get(14), boneLen.get(4))
    kp13.v = studentKeypointsT.get(13).v

    var kp14 = FindJoint(torso_RH, dtVectors.get(16), boneLen.get(5))
    kp14.v = studentKeypointsT.get(14).v

    //양 눈 N4
    var kp1 = FindJoint(kp3, dtVectors.get(22), boneLen.get(6))
    kp1.v = studentKeypointsT.get(1).v

    var kp2 = FindJoint(kp4, dtVectors.get(23), boneLen.get(7))
    kp2.v = studentKeypointsT.get(2).v

    //양 손목 N5
    var kp9 = FindJoint(kp7, dtVectors.get(6), boneLen.get(8))
    kp9.v = studentKeypointsT.get(9).v

    var kp10 = FindJoint(kp8, dtVectors.get(7), boneLen.get(9))
    kp10.v = studentKeypointsT.get(10).v

    //양 발목 N6
    var kp15 = FindJoint(kp13, dtVectors.get(18), boneLen.get(10))
    kp15.v = studentKeypointsT.get(15).v

    var kp16 = FindJoint(kp14, dtVectors.get(19), boneLen.get(11))
    kp16.v = studentKeypointsT.get(16).v

    //양 눈으로부터 구한 코 N7
    var fromKp1 = FindJoint(kp1, dtVectors.get(24), boneLen.get(12))
    // Two estimates of the nose, one from each eye; keypoint 0 is their midpoint, truncated by
    // integer division.
    var fromKp2 = FindJoint(kp2, dtVectors.get(25), boneLen.get(13))

    //중심 즉 코 N0
    var kp0 = MotionRecognitionFragment.jointCoord(1, ((fromKp1.x + fromKp2.x)/2) ,((fromKp1.y + fromKp2.y)/2))
    // jointCoord is built with v = 1, and this line then gives it the fitted keypoint 0's
    // visibility, as every other joint gets its own.
    kp0.v = studentKeypointsT.get(0).v


    //재구성 완료한 형태에 몸통을 합쳐서 return
    return arrayListOf(kp0, kp1, kp2, kp3, kp4, torso_LS,
        torso_RS, kp7, kp8, kp9, kp10, torso_LH, torso_RH, kp13, kp14, kp15, kp16,
        calcCoreKeypoint(arrayListOf(torso_LS,torso_RS,torso_LH,torso_RH)))
}

/**
 * Builds the result JSON by filling a text template and parsing it. JPSS must have 14 values and
 * JASS 13, with the overall means at JPSS[13] and JASS[12]. Each eachPAS entry blends the two
 * means with weights from 0.1/0.9 to 0.9/0.1, and PAS uses 0.5 each. For means 0.8 and 0.6,
 * "JPSS(3)&JASS(7)" is about 0.24 + 0.42 = 0.66 and PAS is 0.7.
 */
fun saveResult(frameCount: Int, JPSS: ArrayList<Float>, JASS: ArrayList<Float>):JSONObject {
    val result =
        """
      {
        "frame" : ${frameCount},
        "result": {
            "eachJPSS": {
                "Head": ${JPSS[0]},                             
                "RShoulder": ${JPSS[1]},
                "LShoulder": ${JPSS[2]},
                "RElbow": ${JPSS[3]},
                "LElbow": ${JPSS[4]},
                "RWrist": ${JPSS[5]},
                "LWrist": ${JPSS[6]},
                "RHip": ${JPSS[7]},
                "LHip": ${JPSS[8]},
                "RKnee": ${JPSS[9]},
                "LKnee": ${JPSS[10]},
                "RAnkle": ${JPSS[11]},
                "LAnkle": ${JPSS[12]}
            },
            "eachJASS": {
                "RShoulder": ${JASS[0]},
                "LShoulder": ${JASS[1]},
                "RElbow": ${JASS[2]},
                "LElbow": ${JASS[3]},
                "RHip": ${JASS[4]},                            
                "LHip": ${JASS[5]},               
                "RKnee": ${JASS[6]},
                "LKnee": ${JASS[7]},
                "RShoulder(I)": ${JASS[8]},
                "LShoulder(I)": ${JASS[9]},
                "RHip(I)": ${JASS[10]},
                "LHip(I)": ${JASS[11]}
            },
            "eachPAS": {
                "JPSS(1)&JASS(9)": ${JPSS[13]*(0.1) + (JASS[12]*(0.9))},
                "JPSS(2)&JASS(8)": ${JPSS[13]*(0.2) + (JASS[12]*(0.8))},
                "JPSS(3)&JASS(7)": ${JPSS[13]*(0.3) + (JASS[12]*(0.7))},
                "JPSS(4)&JASS(6)": ${JPSS[13]*(0.4) + (JASS[12]*(0.6))},
                "JPSS(5)&JASS(5)": ${JPSS[13]*(0.5) + (JASS[12]*(0.5))},
                "JPSS(6)&JASS(4)": ${JPSS[13]*(0.6) + (JASS[12]*(0.4))},
                "JPSS(7)&JASS(3)": ${JPSS[13]*(0.7) + (JASS[12]*(0.3))},
                "JPSS(8)&JASS(2)": ${JPSS[13]*(0.8) + (JASS[12]*(0.2))},
                "JPSS(9)&JASS(1)": ${JPSS[13]*(0.9) + (JASS[12]*(0.1))}
            },
            "JPSS": ${JPSS[13]},
            "JASS": ${JASS[12]},
            "PAS": ${JPSS[13]*(0.5) + (JASS[12]*(0.5))}
        }
      }
    """.trimIndent()
    // JSONObject throws JSONException if the filled template does not parse as JSON.
    return JSONObject(result)
}

/**
 * Records the frame number, the rebuilt keypoints as [v, x, y] triples and the student angles.
 * Kotlin's list toString prints forms like [[1, 40, 60], ...] and [90, 45, ...], which parse
 * directly as JSON arrays of integers.
 */
fun saveStudentInfo(frameCount: Int, studentKeypointsT: ArrayList<MotionRecognitionFragment.jointCoord>, studentAngles: ArrayList<Int>):JSONObject {
    var keypointsArray  = ArrayList<List<Int>>()

    for( l in studentKeypointsT)
    {
        keypointsArray.add(listOf(l.v,l.x,l.y))
    }

    val studentInfo = """
      {
        "frame": ${frameCount},
        "keypoints": ${keypointsArray},
        "angles": ${studentAngles}
      }
    """.trimIndent()

    return JSONObject(studentInfo)
}

/**
 * Returns the keypoint scores from evalJPSS first and the angle scores from evalJASS second; both
 * read the teacher and student keypoint lists by index, so the two lists must share one order.
 */
fun similarityEvaluation(teacherKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>, teacherAngles: ArrayList<Int>, studentKeypointsT: ArrayList<MotionRecognitionFragment.jointCoord>, studentAngles: ArrayList<Int>): Pair<ArrayList<Float>, ArrayList<Float>> {
    var jpss = evalJPSS(teacherKeypoints, studentKeypointsT)
    var jass = evalJASS(teacherKeypoints, teacherAngles, studentKeypointsT, studentAngles)

    return Pair(jpss, jass)
}

/**
 * Rebuilds the four torso keypoints so their widths come from the fitted keypoints while their
 * layout comes from the student. For each list it finds where the shoulder line and the hip line
 * cross the vertical through the core at index 17. The shoulders are placed from the fitted
 * crossing along the student's direction to each shoulder, splitting the fitted shoulder width in
 * the student's proportion, and the hips are placed the same way. It returns four points in the
 * order 6, 5, 12, 11, which reConstruction relies on.
 */
fun torsoAdjust(studentKeypoints: ArrayList<MotionRecognitionFragment.jointCoord>, studentKeypointsT: ArrayList<MotionRecognitionFragment.jointCoord>): ArrayList<MotionRecognitionFragment.jointCoord> {
    // get torso point + two points of half sphere inf normal vector
    // PS 방실 점들

    var torso_point = studentKeypoints.get(17)
    // The order 6 then 5, and 12 then 11 below, carries through to length, direction and the
    // returned list.
    val shoulders_tp = mutableListOf<MotionRecognitionFragment.jointCoord>(studentKeypoints.get(6), studentKeypoints.get(5))
    val hips_tp = mutableListOf<MotionRecognitionFragment.jointCoord>(studentKeypoints.get(12), studentKeypoints.get(11))

    var torso_point_t = studentKeypointsT.get(17)
    //PS 방실 점들 변환
    val shoulders_tp_t = mutableListOf<MotionRecognitionFragment.jointCoord>(studentKeypointsT.get(6), studentKeypointsT.get(5))
    val hips_tp_t = mutableListOf<MotionRecognitionFragment.jointCoord>(studentKeypointsT.get(12), studentKeypointsT.get(11))

    // 반구 [1] 단위 법선벡터로 인한 직선식과 어깨선, 골반선의 접점 조사
    /* ## Point2개와 직선의 방정식 ##
     * 접점 x = k.x
     * 접점 y = ( tan * (k.x - s.x) + s.y ).toInt()
     * */
    var intercross_point_s = ArrayList<MotionRecognitionFragment.jointCoord>()
    var intercross_point_t = ArrayList<MotionRecognitionFragment.jointCoord>()

    // Index 0 of each crossing list is on the shoulder line and index 1 is on the hip line.
    intercross_point_s.add(findIntersectionPoint(torso_point, shoulders_tp))
    intercross_point_s.add(findIntersectionPoint(torso_point, hips_tp))
    intercross_point_t.add(findIntersectionPoint(torso_point_t, shoulders_tp_t))
    intercross_point_t.add(findIntersectionPoint(torso_point_t, hips_tp_t))

    // 반구 [2] students 입장에서 접점들로 부터 각자 점까지 거리들 조사 (4개)
    var length = ArrayList<Int>()
    var teacher_length = ArrayList<Int>()
    var direction = ArrayList<MotionRecognitionFragment.coord>()
    // length and direction fill in the order 6, 5, 12, 11, measured from the student's crossing
    // points to each torso keypoint.
    shoulders_tp.forEach() {
        length.add(calcDistance(intercross_point_s.get(0), it))
        direction.add(findPositionVector(intercross_point_s.get(0), it))
    }
    hips_tp.forEach() {
        length.add(calcDistance(intercross_point_s.get(1), it))
        direction.add(findPositionVector(intercross_point_s.get(1), it))
    }
    // 변환된 어깨 폭, 골반 폭
    teacher_length.add(calcDistance(shoulders_tp_t.get(0), shoulders_tp_t.get(1)))
    teacher_length.add(calcDistance(hips_tp_t.get(0), hips_tp_t.get(1)))

    //반구 [3] 비율 계산 (S 중점~ 어깨 + S 중점~ 골반 = 길이 , 학생 ~ 어깨 = 접점 A, 학생 ~ 골반 = 접점 B 들을 만족시키는 비)
    /* 도출식
     * A / (A + B) = 스튜던트 접점 a 어깨 길이 / 학생 a + b의 거리
     * 접점 a 거리 = (S 중점~ 어깨)순벡터 * {A / (A + B)} + S 접점
     * */

    var adjusted = ArrayList<MotionRecognitionFragment.jointCoord>()

    // Example: student distances 30 and 10 from the crossing to keypoints 6 and 5, with a fitted
    // shoulder width of 80, put the new 6 at 80 × 30 / 40 = 60 and the new 5 at 20 from the fitted
    // crossing. If both distances are 0 the ratio is NaN, and toInt makes the length 0, so the
    // point sits on the crossing.
    for (i in 0..1) { //어깨 계산
        adjusted.add(
            FindJoint(
                intercross_point_t.get(0), direction.get(i),
                (teacher_length.get(0) * (length.get(i) / (length.get(0) + length.get(1).toDouble()))).toInt()
            )
        )
    }
    for (i in 2..3) { //골반 계산
        adjusted.add(
            FindJoint(
                intercross_point_t.get(1), direction.get(i),
                (teacher_length.get(1) * (length.get(i) / (length.get(2) + length.get(3).toDouble()))).toInt()
            )
        )
    }
    // Each returned point takes its v from the fitted crossing point, which findIntersectionPoint
    // sets to 1; reConstruction overwrites these v values.
    return adjusted
}
