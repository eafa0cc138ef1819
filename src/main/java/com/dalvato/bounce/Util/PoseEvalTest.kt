/*
 * Scores how closely a student's 2D pose matches a reference (teacher) pose, frame by frame, using
 * 17 indexed keypoints plus a torso core at index 17. poseEvaluation drives the flow: it appends
 * the student core, derives 26 position vectors and 12 joint angles from the index tables at the
 * top, fits each body part onto the teacher with affineTransform inside partialAffine, rebuilds
 * the torso with torsoAdjust, then regrows the limbs in reConstruction along the student's
 * original directions at the fitted bone lengths. The rebuilt pose is compared by evalJPSS
 * (positions) and evalJASS (angles), and the student frame is written out as JSON. The index
 * tables are shared state: calcAngles, reConstruction and evalJASS read vectors, lengths and
 * angles by fixed position, so reordering any table changes what every consumer means.
 */
package com.dalvato.bounce.Util

import com.dalvato.bounce.MotionTest.MotionTestFragment.coord
import com.dalvato.bounce.MotionTest.MotionTestFragment.jointCoord
import com.dalvato.bounce.MotionTest.MotionTestFragment.pairs
import org.json.JSONObject
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * vectorPairs -> 벡터 계산을 위해 뽑아야하는 keypoint Pairs
  * x:j1 ,y:j2 -> x 와 y 사이의 positionVector를 구한다.(x점 -> y점)
 */
    val motionTestVectorPairs = listOf(
        coord(5,6), coord(6,5),
        coord(5,7), coord(7,5),
        coord(6,8), coord(8,6),
        coord(7,9), coord(8,10),
        coord(5,11), coord(11,5),
        coord(6,12), coord(12,6),
        coord(11,12), coord(12,11),
        coord(11,13), coord(13,11),
        coord(12,14), coord(14,12),
        coord(13,15), coord(14,16),
        coord(5,3), coord(6,4),
        coord(3,1), coord(4,2),
        coord(1,0), coord(2,0)
    )

    /**
     * anglePairs -> indices into the vector list
     * x:v1 , y:v2 -> the angle between vector x and vector y is computed
     */
    val motionTestAnglePairs = listOf(
        coord(2,8), coord(10,4),
        coord(6,3), coord(5,7),
        coord(14,12), coord(13,16),
        coord(18,15), coord(17,19),
        coord(8,0), coord(1,10),
        coord(12,9), coord(11,13)
    )

    /**
     * keypoint pairs whose distances give the bone lengths
     */
    val motionTestBoneLengthPairs = listOf(
        coord(5,3), coord(6,4),
        coord(5,7), coord(6,8),
        coord(11,13), coord(12,14),
        coord(3,1), coord(4,2),
        coord(7,9), coord(8,10),
        coord(13,15), coord(14,16),
        coord(1,0), coord(2,0)
    )

    /**
     * joints that make up each angle; an angle whose joints are not all visible is marked with -1
     */
    val motionTestAngleConsists = listOf(
        pairs(5,7,11),pairs(6,8,12),pairs(5,7,9),pairs(6,8,10),
        pairs(11,12,13),pairs(11,12,14),pairs(11,13,15),pairs(12,14,16),
        pairs(5,6,11),pairs(5,6,12), pairs(5,11,12), pairs(6,11,12)
    )

    /***
     * vector1과 vector2의 내적을 계산하는함수 (normalized)
     *
     */
    fun dotProduct(vector1:coord, vector2:coord):Double{
        // Returns the cosine of the angle between the two vectors. When either vector has zero
        // length, the product of norms is 0 and 0.0 is returned instead of dividing by zero, which
        // calcAngles then reads as 90 degrees.
        if(sqrt((vector1.x*vector1.x+vector1.y*vector1.y).toDouble()) * sqrt((vector2.x*vector2.x+vector2.y*vector2.y).toDouble())==0.0){
            return 0.0
        }
        // Example: (3, 4) and (1, 0) give 3 / (5 × 1) = 0.6. The result lies in [-1, 1] up to
        // rounding, ready for acos.
        return (vector1.x * vector2.x + vector1.y * vector2.y)/
                (sqrt((vector1.x*vector1.x+vector1.y*vector1.y).toDouble()) * sqrt((vector2.x*vector2.x+vector2.y*vector2.y).toDouble()))
    }

    /***
     * mutliplication of two arrays
     * the column count of array1 should match the row count of array2
     */
    fun ArrayProduct2(array1:Array<FloatArray>, array2: Array<FloatArray>):Array<FloatArray>{
        // The result has array1's row count and array2's column count. array2 must have at least
        // one row, or array2[0] throws.
        val result = Array(array1.size) { FloatArray(array2[0].size) }
        for(i in array1.indices){
            for (j in result[i].indices){
                // k runs over array2's rows, so every row of array1 must be at least that long.
                // Example: a 2×3 times a 3×2 gives a 2×2, each entry summing three products.
                for (k in array2.indices){
                    result[i][j]=result[i][j] +(array1[i][k]*array2[k][j])
                }
            }
        }
        return result
    }

    /***
     * tranposing arrays
     */
    fun ArrayTranspose2(array:Array<FloatArray>):Array<FloatArray>{
        // Size comes from the first row, so all rows must share its length and the input must not
        // be empty.
        val transposedArray = Array(array[0].size) { FloatArray(array.size) }
        for(i in array.indices){
            for(j in array[0].indices){
                // Entry (i, j) moves to (j, i); a 4×3 input becomes 3×4.
                transposedArray[j][i]=array[i][j]
            }
        }
        return transposedArray
    }

    /**
     * inverse of a 3x3 matrix
     */
    fun inverse2(m:Array<FloatArray>):Array<FloatArray>{
        // Only the top-left 3×3 of m is read; larger inputs are not rejected.
        val resultArray = Array(3) { FloatArray(3) }

        val a = m[0][0]; val b = m[0][1]; val c = m[0][2]
        val d = m[1][0]; val e = m[1][1]; val f = m[1][2]
        val g = m[2][0]; val h = m[2][1]; val i = m[2][2]

        val ei_minus_fh = (e * i - f * h)
        val fg_minus_di = (f * g - d * i)
        val dh_minus_eg = (d * h - e * g)

        // The determinant is expanded along the first row, reusing the three 2×2 minors computed
        // above.
        val det = a * ei_minus_fh + b * fg_minus_di + c * dh_minus_eg

        // Every entry is divided by det, and with Float arithmetic a singular matrix yields
        // Infinity or NaN entries rather than an exception. Example: the identity has det 1 and
        // comes back unchanged.
        val inv11 = ei_minus_fh / det
        val inv12 = fg_minus_di / det
        val inv13 = dh_minus_eg / det

        val inv21 = (c * h - b * i) / det
        val inv22 = (a * i - c * g) / det
        val inv23 = (b * g - a * h) / det

        val inv31 = (b * f - c * e) / det
        val inv32 = (c * d - a * f) / det
        val inv33 = (a * e - b * d) / det

        resultArray[0][0] = inv11; resultArray[0][1] = inv12; resultArray[0][2] = inv13
        resultArray[1][0] = inv21; resultArray[1][1] = inv22; resultArray[1][2] = inv23
        resultArray[2][0] = inv31; resultArray[2][1] = inv32; resultArray[2][2] = inv33

        return resultArray
    }


    /**
     * finding joint points for a student skeleton
     */
    fun FindJoint( start:jointCoord,v:coord,d:Int): jointCoord {
        // horizontal becomes |cos| of the angle between v and the x axis times d, the horizontal
        // step; vertical is the vertical step, and the signs are copied from v. Example: v = (3, 4)
        // and d = 10 give cos 0.6 and steps 6 and 8, so the joint lands at start + (6, 8). A zero
        // v makes the cosine 0, so the step goes straight along +y by d.
        var horizontal = dotProduct(v, coord(1, 0))
        horizontal = if(horizontal < 0){ -1*horizontal } else { horizontal }
        horizontal *= d

        // Because horizontal is at most d, d² minus horizontal² stays non-negative up to rounding,
        // so the two steps form a right triangle with hypotenuse d.
        val vertical = sqrt((d*d).toDouble()-horizontal*horizontal)
        val stepX = if(v.x < 0){ -1* horizontal } else { horizontal }
        val stepY = if(v.y < 0){ -1 * vertical } else { vertical }

        val nextX = start.x+stepX
        val nextY = start.y+stepY
        // Coordinates are truncated toward zero, and the visibility of start is carried over;
        // reConstruction overwrites it afterwards.
        return jointCoord(start.v, nextX.toInt(), nextY.toInt())
    }

    /**
     * affine transformation to overlap student skeleton with reference skeleton
     */
    fun affineTransform(teacherKeypointsList:List<jointCoord>,studentKeypoints:List<jointCoord>):ArrayList<jointCoord>{
        // Each keypoint becomes a row (x, y, 1); the column of ones left by the first two loops
        // lets the fitted matrix carry a translation.
        val teacher = Array(teacherKeypointsList.size){ FloatArray(3)}
        val student = Array(studentKeypoints.size){ FloatArray(3)}

        for(i in teacher.indices){
            for(j in teacher[i].indices){
                teacher[i][j]=1.0f
            }
        }

        for(i in student.indices){
            for(j in student[i].indices){
                student[i][j]=1.0f
            }
        }


        // Only the first two columns are overwritten, so the third stays at 1.
        for(i in teacher.indices){
            teacher[i][0]=teacherKeypointsList[i].x*1.0f
            teacher[i][1]=teacherKeypointsList[i].y*1.0f
        }

        for(i in student.indices){
            student[i][0]=studentKeypoints[i].x*1.0f
            student[i][1]=studentKeypoints[i].y*1.0f
        }

        // The chain evaluates student · inverse3(ArrayTranspose(student) · student) ·
        // ArrayTranspose(student) · teacher with ArrayProduct as the product, so both lists must
        // have the same length and every row takes part in one fit.
        val studentTransposed = ArrayTranspose(student)
        val leftMultiply = ArrayProduct(studentTransposed, student)
        val inverse = inverse3(leftMultiply)
        val leftResult = ArrayProduct(inverse, studentTransposed)
        val rightResult = ArrayProduct(leftResult, teacher)
        val finalResult = ArrayProduct(student, rightResult)

        val newKeypoints = ArrayList<jointCoord>()
        // Output keeps the student's order and visibility values; only x and y come from the
        // fitted rows, truncated to Int.
        for(i in student.indices){
            newKeypoints.add(jointCoord(studentKeypoints[i].v, finalResult[i][0].toInt(), finalResult[i][1].toInt()))
        }

        return newKeypoints
    }

    /**
     * calculating the position vector from start to end
     */
    fun calcPositionVector(start:jointCoord, end:jointCoord):coord{
        // Example: start (2, 3) and end (5, 7) give (3, 4).
        return coord(end.x-start.x, end.y-start.y)
    }

    /***
     *  calculate all
     */
    fun calcVectors(keypoints:ArrayList<jointCoord>):ArrayList<coord>{
        // One vector per entry of motionTestVectorPairs, each pointing from keypoint pair.x to
        // keypoint pair.y.
        val vectorList= ArrayList<coord>()
        for(pair in motionTestVectorPairs){
            // Keypoints need at least 17 entries. The 26 vectors keep the order of
            // motionTestVectorPairs, which motionTestAnglePairs and reConstruction index into.
            vectorList.add(calcPositionVector(keypoints[pair.x],keypoints[pair.y]))
        }
        return vectorList
    }

    /***
     * calculate angles
     */
    fun calcAngles(vectors:ArrayList<coord>):ArrayList<Int>{
        val angleList = ArrayList<Int>()
        for(pair in motionTestAnglePairs){
            //"angle의 pair는 vector사이의 형태로 이뤄져 있음. => "
            val vector1 = vectors[pair.x]
            // pair.x and pair.y index the vector list, not keypoints. coord(2, 8) pairs vector 5→7
            // with vector 5→11, which is the angle at keypoint 5 listed first in
            // motionTestAngleConsists.
            val vector2 = vectors[pair.y]
            // acos of the cosine is converted from radians to degrees and truncated, so angles
            // fall in 0..180. Perpendicular vectors give 90, and a zero-length vector also gives
            // 90 through dotProduct's 0.0.
            angleList.add((acos(dotProduct(vector1, vector2))*(180/Math.PI)).toInt())
        }
        return angleList
    }

    /***
     * calculating distance between two points
     */
    fun calcDistance(start: jointCoord, end:jointCoord):Int{
        // The Euclidean length is truncated toward zero: (0, 0) to (3, 4) gives 5, and (0, 0) to
        // (1, 1) gives 1.
        return sqrt(((end.x-start.x)* (end.x-start.x) + (end.y-start.y)* (end.y-start.y)).toDouble()).toInt()
    }

    /***
     * calculate core keypoint -> torso 의 center keypoint
        */
    fun calcCoreKeypoint(torsoKeypoints: ArrayList<jointCoord>):jointCoord{
        var cpx=0.0
        var cpy=0.0

        for(kp in torsoKeypoints){
            cpx += kp.x.toDouble(); cpy+=kp.y.toDouble()
        }
        // The sum is always divided by 4, so callers must pass exactly the four torso keypoints.
        // Example: (0, 0), (10, 0), (0, 20) and (10, 20) give (5, 10).
        cpx/=4.0; cpy/=4.0

        // The core is always marked visible with 1, whatever the visibility of its inputs.
        return jointCoord(1, cpx.toInt(), cpy.toInt())
    }

    /***
     * transforming listType to arrayListType
     */
    fun listToArrayList(list: List<jointCoord>):ArrayList<jointCoord>{
        val keypoints = ArrayList<jointCoord>()
        for( item in list ){
            // Each entry is a new jointCoord, so later writes to v on the result do not reach the
            // input objects.
            keypoints.add(jointCoord(item.v, item.x, item.y))
        }
        return keypoints
    }

    /***
     * checking left and right sides of the body
    */
    fun checkSide(teacherKeypoints: ArrayList<jointCoord>, studentKeypoints: ArrayList<jointCoord>):
            Triple<ArrayList<String>,ArrayList<String>,ArrayList<String>>{
        val teacherSide = ArrayList<String>()
        val studentSide = ArrayList<String>()
        val check = ArrayList<String>()

        // Each half gets exactly one letter: F when keypoint 5 (or 11) has x at least that of
        // keypoint 6 (or 12), otherwise B. Equal x counts as F.
        if(teacherKeypoints[5].x >= teacherKeypoints[6].x) teacherSide.add("F")
        else if( teacherKeypoints[5].x < teacherKeypoints[6].x) teacherSide.add("B")        // 상체
        if(teacherKeypoints[11].x >= teacherKeypoints[12].x) teacherSide.add("F")
        else if(teacherKeypoints[11].x < teacherKeypoints[12].x) teacherSide.add("B")       // 하체

        if(studentKeypoints[5].x >= studentKeypoints[6].x) studentSide.add("F")
        else if(studentKeypoints[5].x < studentKeypoints[6].x) studentSide.add("B")         // 상체
        if(studentKeypoints[11].x >= studentKeypoints[12].x) studentSide.add("F")
        else if(studentKeypoints[11].x < studentKeypoints[12].x) studentSide.add("B")       // 하체

        // check holds two entries, upper half then lower half, True where teacher and student
        // letters agree.
        if(teacherSide[0] == studentSide[0]) check.add("True")
        else if(teacherSide[0] != studentSide[0]) check.add("False")
        if(teacherSide[1] == studentSide[1]) check.add("True")
        else if(teacherSide[1] != studentSide[1]) check.add("False")


        // The first two lists each hold two letters, upper then lower; poseEvaluation passes the
        // student list on to partialAffine.
        return Triple(teacherSide, studentSide, check)
    }

    /***
     * preprocess keypoints before PAS(affine transform)
     * -> prior to the partial affine translation, left and right keypoints are switched
     *    depending on the sides of the student's upper and lower body
    */
    fun preprocessBeforePAffine(studentKeypoints:ArrayList<jointCoord>, studentBodySides:ArrayList<String>):ArrayList<jointCoord>{
        // Only the F/B, B/F and B/B cases swap, while F/F leaves the list untouched. F/B swaps the
        // lower-body pairs 11↔12, 13↔14 and 15↔16.
        if(studentBodySides[0]=="F" && studentBodySides[1]=="B"){
            val temp = ArrayList<jointCoord>()

            // temp collects each saved entry in turn, so temp[n] holds the value taken out by the
            // n-th swap of this branch.
            temp.add(studentKeypoints[11]); studentKeypoints[11]= studentKeypoints[12]; studentKeypoints[12] = temp[0]
            temp.add(studentKeypoints[13]); studentKeypoints[13]= studentKeypoints[14]; studentKeypoints[14] = temp[1]
            temp.add(studentKeypoints[15]); studentKeypoints[15]= studentKeypoints[16]; studentKeypoints[16] = temp[2]
        }else if(studentBodySides[0]=="B" && studentBodySides[1]=="F"){
            val temp = ArrayList<jointCoord>()

            // B/F swaps the head and arm pairs from 1↔2 through 9↔10 and leaves the hips and legs
            // in place.
            temp.add(studentKeypoints[1]); studentKeypoints[1]= studentKeypoints[2]; studentKeypoints[2] = temp[0]
            temp.add(studentKeypoints[3]); studentKeypoints[3]= studentKeypoints[4]; studentKeypoints[4] = temp[1]
            temp.add(studentKeypoints[5]); studentKeypoints[5]= studentKeypoints[6]; studentKeypoints[6] = temp[2]
            temp.add(studentKeypoints[7]); studentKeypoints[7]= studentKeypoints[8]; studentKeypoints[8] = temp[3]
            temp.add(studentKeypoints[9]); studentKeypoints[9]= studentKeypoints[10]; studentKeypoints[10] = temp[4]
        }else if(studentBodySides[0]=="B" && studentBodySides[1]=="B"){
            val temp = ArrayList<jointCoord>()

            // B/B swaps every left/right pair from 1↔2 through 15↔16; keypoint 0 and the core at
            // 17 stay put.
            temp.add(studentKeypoints[1]); studentKeypoints[1]= studentKeypoints[2]; studentKeypoints[2] = temp[0]
            temp.add(studentKeypoints[3]); studentKeypoints[3]= studentKeypoints[4]; studentKeypoints[4] = temp[1]
            temp.add(studentKeypoints[5]); studentKeypoints[5]= studentKeypoints[6]; studentKeypoints[6] = temp[2]
            temp.add(studentKeypoints[7]); studentKeypoints[7]= studentKeypoints[8]; studentKeypoints[8] = temp[3]
            temp.add(studentKeypoints[9]); studentKeypoints[9]= studentKeypoints[10]; studentKeypoints[10] = temp[4]
            temp.add(studentKeypoints[11]); studentKeypoints[11]= studentKeypoints[12]; studentKeypoints[12] = temp[5]
            temp.add(studentKeypoints[13]); studentKeypoints[13]= studentKeypoints[14]; studentKeypoints[14] = temp[6]
            temp.add(studentKeypoints[15]); studentKeypoints[15]= studentKeypoints[16]; studentKeypoints[16] = temp[7]
        }

        // The swaps are made in place on the caller's list, which is also what is returned, so
        // poseEvaluation's studentKeypoints is already reordered when torsoAdjust reads it.
        return studentKeypoints
    }


    /***
     * 부분아핀변환을 이용해서 새로운 keypoints 생성 -> keypoints 재조정
     */
    fun partialAffine(teacherKeypoints:ArrayList<jointCoord>,studentKeypoints:ArrayList<jointCoord>,studentBodySides:ArrayList<String>):ArrayList<jointCoord>{
        //부분 아핀변환작업-> return keypoints = ArrayList<jointCoord>
        val reorderedKeypoints = preprocessBeforePAffine(studentKeypoints, studentBodySides)

        // Each group is fitted separately from the student part onto the same teacher part. Both
        // lists need index 17, the core, so the teacher list must hold 18 entries and the student
        // list must already have its core appended.
        val newHead = affineTransform(teacherKeypoints.slice(listOf(0,1,2,3,4)), reorderedKeypoints.slice(listOf(0,1,2,3,4)))  //nose, eyes, ears
        val newTorsoUpper = affineTransform(teacherKeypoints.slice(listOf(5,6,17)),reorderedKeypoints.slice(listOf(5,6,17)))  //shoulders, core
        val newTorsoLower = affineTransform(teacherKeypoints.slice(listOf(11,12,17)),reorderedKeypoints.slice(listOf(11,12,17)))  //hips, core
        // The arm and leg fits contribute only their middle and end joints; their shoulder or hip
        // outputs are dropped in favour of the torso fits.
        val newRArm = affineTransform(teacherKeypoints.slice(listOf(6,8,10)),reorderedKeypoints.slice(listOf(6,8,10)))
        val newLArm = affineTransform(teacherKeypoints.slice(listOf(5,7,9)),reorderedKeypoints.slice(listOf(5,7,9)))
        val newRLeg = affineTransform(teacherKeypoints.slice(listOf(12,14,16)),reorderedKeypoints.slice(listOf(12,14,16)))
        val newLLeg = affineTransform(teacherKeypoints.slice(listOf(11,13,15)),reorderedKeypoints.slice(listOf(11,13,15)))

        // partial affine transform
        val newPose = listToArrayList(newHead.slice(listOf(0,1,2,3,4))+ newTorsoUpper.slice(listOf(0,1))+ newLArm.slice(
            listOf(1)
        )+
                newRArm.slice(listOf(1))+ newLArm.slice(listOf(2))+ newRArm.slice(listOf(2))+
                newTorsoLower.slice(listOf(0,1))+ newLLeg.slice(listOf(1))+ newRLeg.slice(listOf(1))+
                newLLeg.slice(listOf(2))+ newRLeg.slice(listOf(2))
        )

        // The assembly above picks group members so that newPose holds keypoints 0..16 in index
        // order. Shoulders and hips come from the torso fits, elbows and knees from position 1 of
        // the limb fits, and wrists and ankles from position 2. The core is then recomputed from
        // the fitted shoulders and hips, giving 18 entries.
        newPose.add(calcCoreKeypoint(arrayListOf(newPose[5], newPose[6], newPose[11], newPose[12])))
        return newPose
    }

    /***
     * torso rebuild-> after partial affine transform, core keypoint is changed.
     */
    fun torsoAdjust(studentKeypoints: ArrayList<jointCoord>, studentKeypointsT: ArrayList<jointCoord>): ArrayList<jointCoord> {
        //core point
        val horizontalP = studentKeypoints[17]; val newHorizontalP = studentKeypointsT[17]

        //HorizontalHelpLine
        val Hline = listOf(listOf(studentKeypoints[6],studentKeypoints[5]), listOf(studentKeypoints[12],studentKeypoints[11]))
        // Each help line runs through a shoulder pair or a hip pair, listed as keypoint 6 then 5
        // and 12 then 11, in the original and in the transformed skeleton.
        val newHline = listOf(listOf(studentKeypointsT[6],studentKeypointsT[5]), listOf(studentKeypointsT[12],studentKeypointsT[11]))

        //findIntersectionPoint
        val intersectionPs = ArrayList<jointCoord>()
        val newIntersectionPs = ArrayList<jointCoord>()

        // Each intersection is the point on that line directly above or below the core, at the
        // core's x.
        for(helpLine in Hline) intersectionPs.add(findIntersectionPoint(horizontalP, helpLine))

        for(helpLine in newHline) newIntersectionPs.add(
            findIntersectionPoint(
                newHorizontalP,
                helpLine
            )
        )

        //findDistance and Vector
        val distances= ArrayList<Int>()
        val trueVectors= ArrayList<coord>()
        val newDistances= ArrayList<Int>()
        // distances and trueVectors each hold four entries in the order 6, 5, 12, 11, giving how
        // far and in which direction each original joint lies from its line's intersection.
        for(i in Hline[0]){
            distances.add(calcDistance(intersectionPs[0], i))
            trueVectors.add(findPositionVector(intersectionPs[0],i))
        }
        for(i in Hline[1]) {
            distances.add(calcDistance(intersectionPs[1], i))
            trueVectors.add(findPositionVector(intersectionPs[1],i))
        }
        // newDistances holds the transformed shoulder width and the transformed hip width.
        for (i in newHline) newDistances.add(calcDistance(i[0], i[1]))

        val coreJoints = ArrayList<jointCoord>()

        // The new width is split in the original ratio, and each joint is placed from the new
        // intersection in its original direction. Example: distances 30 and 10 with a new width of
        // 80 place the joints 60 and 20 away.
        for (i in 0..1) coreJoints.add(FindJoint(
            newIntersectionPs[0],
            trueVectors[i],
            (newDistances[0] * (distances[i] / (distances[0] + distances[1]).toDouble())).toInt()
        ))
        for (i in 2..3) coreJoints.add(FindJoint(
            newIntersectionPs[1],
            trueVectors[i],
            (newDistances[1] * (distances[i] / (distances[2] + distances[3]).toDouble())).toInt()
        ))

        // The output order is 6, 5, 12, 11, which is the order reConstruction unpacks as
        // adjustedTorso[0..3].
        return coreJoints
    }

    /***
     * find the point on the help line that has the same x as the given point.
     * TorsoCentroid : jointCoord -> return newCoord(non-null)
     * s : List<jointCoord> -> helpline extended between two keypoints. => interpolateType : jointCoord=(1,x,y)
     */
    fun findIntersectionPoint(TorsoCentroid:jointCoord, s:List<jointCoord>):jointCoord{
        val X = TorsoCentroid.x
        // Y is the line through s[0] and s[1] evaluated at X, then truncated. Example: s = (0, 0),
        // (10, 5) with X = 4 gives Y = 2.
        val Y = ((s[0].y - s[1].y)/((s[0].x-s[1].x).toDouble()) * (X- s[0].x) + s[0].y).toInt()

        // Visibility is always set to 1.
        val newCoord = jointCoord(1,X,Y)
        return newCoord
    }

    /***
     * finding positionVector
    */
    fun findPositionVector(start:jointCoord, end:jointCoord):coord{
        //finding position of end based on start :: start -> end
        return coord(end.x- start.x, end.y-start.y)
    }

    /***
     * find bone length
    */
   fun findBoneLen(studentKeypointsT: ArrayList<jointCoord>):ArrayList<Int>{
        // reConstruction reads these 14 lengths by position and pairs each with the vector of the
        // same joints, so this table's order is tied to those indices.
        val boneLength = ArrayList<Int>()
       // Lengths follow the order of motionTestBoneLengthPairs and are truncated to Int.
       for(pairs in motionTestBoneLengthPairs) boneLength.add(calcDistance(studentKeypointsT[pairs.x], studentKeypointsT[pairs.y]))
       return boneLength
    }

    /***
     * rebuild student skeleton after torso adjustment
    */
    fun reConstruction(adjustedTorso:ArrayList<jointCoord>, dtVectors:ArrayList<coord>, studentKeypointsT:ArrayList<jointCoord>):ArrayList<jointCoord>{
        // Bone lengths come from the transformed skeleton, while directions come from dtVectors,
        // which poseEvaluation computed from the student keypoints before partialAffine. The
        // result therefore keeps the student's limb directions at the fitted lengths.
        val boneLength = findBoneLen(studentKeypointsT)

        // joints are named after their keypoint index
        val kp6 = adjustedTorso[0]; kp6.v = studentKeypointsT[6].v
        // These writes change v on the objects inside adjustedTorso itself, replacing the 1 set by
        // findIntersectionPoint with the transformed skeleton's visibility.
        val kp5 = adjustedTorso[1]; kp5.v = studentKeypointsT[5].v
        val kp12 = adjustedTorso[2]; kp12.v = studentKeypointsT[12].v
        val kp11 = adjustedTorso[3]; kp11.v = studentKeypointsT[11].v

        // Each joint grows from its parent along the matching vector, for example dtVectors[20]
        // (5→3) with boneLength[0] (bone 5–3). Parents are built before children, so this order
        // must hold.
        val kp3 = FindJoint(kp5, dtVectors[20], boneLength[0]).also{it.v = studentKeypointsT[3].v}
        val kp4 = FindJoint(kp6, dtVectors[21], boneLength[1]).also{it.v = studentKeypointsT[4].v}
        val kp7 = FindJoint(kp5, dtVectors[2], boneLength[2]).also{it.v = studentKeypointsT[7].v}
        val kp8 = FindJoint(kp6, dtVectors[4], boneLength[3]).also{it.v = studentKeypointsT[8].v}
        val kp13 = FindJoint(kp11, dtVectors[14], boneLength[4]).also{it.v = studentKeypointsT[13].v}
        val kp14 = FindJoint(kp12, dtVectors[16], boneLength[5]).also{it.v = studentKeypointsT[14].v}
        // Second-level joints chain from the first level: 1 from 3, 2 from 4, 9 from 7, 10 from 8,
        // 15 from 13 and 16 from 14.
        val kp1 = FindJoint(kp3, dtVectors[22], boneLength[6]).also{it.v = studentKeypointsT[1].v}
        val kp2 = FindJoint(kp4, dtVectors[23], boneLength[7]).also{it.v = studentKeypointsT[2].v}
        val kp9 = FindJoint(kp7, dtVectors[6], boneLength[8]).also{it.v = studentKeypointsT[9].v}
        val kp10 = FindJoint(kp8, dtVectors[7], boneLength[9]).also{it.v = studentKeypointsT[10].v}
        val kp15 = FindJoint(kp13, dtVectors[18], boneLength[10]).also{it.v = studentKeypointsT[15].v}
        val kp16 = FindJoint(kp14, dtVectors[19], boneLength[11]).also{it.v = studentKeypointsT[16].v}
        // keypoint 0 is the midpoint of the two estimates from keypoints 1 and 2
        val fromKp1 = FindJoint(kp1, dtVectors[24], boneLength[12])
        val fromKp2 = FindJoint(kp2, dtVectors[25], boneLength[13])
        // Example: estimates (10, 4) and (13, 6) give (11, 5), since integer division truncates.
        val kp0 = jointCoord(1,(fromKp1.x+fromKp2.x)/2, (fromKp1.y+fromKp2.y)/2).also{it.v=studentKeypointsT[0].v}

        // The result has 18 entries in index order, with the core recomputed from the rebuilt
        // shoulders and hips.
        return arrayListOf(kp0, kp1, kp2, kp3, kp4, kp5, kp6, kp7, kp8, kp9, kp10, kp11, kp12, kp13, kp14, kp15, kp16,
            calcCoreKeypoint(arrayListOf(kp5, kp6, kp11, kp12)))         // core
    }

    /***
     * JPSS + JASS => similarity evaluation
    */
    fun similarityEvaluation(teacherKeypoints: ArrayList<jointCoord>, teacherAngles:ArrayList<Int>, studentKeypointsT:ArrayList<jointCoord>, studentAngles:ArrayList<Int>):Pair<ArrayList<Float>,ArrayList<Float>>{
        // Both scores compare the teacher with the rebuilt student. In poseEvaluation, the student
        // angles passed here are the ones measured before any transform.
        val jpss= evalJPSS(teacherKeypoints, studentKeypointsT)
        val jass= evalJASS(teacherKeypoints, teacherAngles, studentKeypointsT, studentAngles)
        return Pair(jpss, jass)
    }

    /***
     * joint angle similarity score (0~1)
     */
    fun evalJASS(teacherKeypoints:ArrayList<jointCoord>, teacherAngles:ArrayList<Int>, studentKeypointsT:ArrayList<jointCoord>, studentAngles:ArrayList<Int>):ArrayList<Float>{
        // get angle score
        val JASS= ArrayList<Float>()
        // penalty counts the angles excluded because of invisible joints.
        var penalty = 0
        for (i in 0..11){
            val tMinusS= Math.abs(teacherAngles[i] - studentAngles[i])
            // Differences above 15 degrees score 0. Within 15, the score follows a quarter circle,
            // sqrt(15² − diff²) / 15. Example: a diff of 9 gives 12 / 15 = 0.8, and a diff of 0
            // gives 1.
            if (tMinusS > 15){
                JASS.add(0f)
            } else{
                val obLiqueLine= sqrt((15*15 - tMinusS*tMinusS).toDouble())
                val weight = obLiqueLine/15
                JASS.add(weight.toFloat())
            }
        }

        // mark angles with invisible joints and count them as penalty
        for(i in motionTestAngleConsists){
            // An angle is excluded if any of its three joints has visibility 0 in either skeleton,
            // and its score is overwritten with -1.
            if(teacherKeypoints[i.a].v == 0 || teacherKeypoints[i.b].v == 0 || teacherKeypoints[i.c].v == 0 ||
                studentKeypointsT[i.a].v == 0 || studentKeypointsT[i.b].v == 0 || studentKeypointsT[i.c].v == 0){
                // indexOf returns the first equal entry, so the triples must stay distinct and in
                // the same order as motionTestAnglePairs for the -1 to land on the right angle.
                JASS[motionTestAngleConsists.indexOf(i)]=-1f
                penalty++
            }
        }
        // Each -1 entry lowers the sum by 1, and adding penalty cancels that, so the mean covers
        // only the scored angles. Example: 10 scored angles summing 8 with 2 excluded give (8 − 2
        // + 2) / 10 = 0.8; if all 12 are excluded, the mean is 0.
        val average= if(penalty!=12) (JASS.sum()+ penalty)/(12-penalty) else 0f
        // The returned list has 13 entries: the 12 angle scores in motionTestAnglePairs order,
        // then the mean at index 12.
        JASS.add(average)

        return JASS
    }

    /***
     * particular joint similarity score (0~1)
     */
    fun evalJPSS(teacherKeypoints:ArrayList<jointCoord>, studentKeypointsT:ArrayList<jointCoord>):ArrayList<Float>{
        // One constant per keypoint 0..16 divides that keypoint's squared distance, so a smaller
        // constant makes its score fall off faster.
        val k= arrayOf(0.0256, 0.0256, 0.0256, 0.000484, 0.000484, 0.002304, 0.002304, 0.001936, 0.001936, 0.001444, 0.001444, 0.004096, 0.004096, 0.002704, 0.002704, 0.002916, 0.002916)
        val tX= ArrayList<Float>()
        val tY= ArrayList<Float>()
        for (i in 0..16){
            tX.add(teacherKeypoints[i].x*1f)
            tY.add(teacherKeypoints[i].y*1f)
        }
        val sX= ArrayList<Float>()
        val sY= ArrayList<Float>()
        for (i in 0..16){
            sX.add(studentKeypointsT[i].x*1f)
            sY.add(studentKeypointsT[i].y*1f)
        }

        // s is the area of the teacher's bounding box over keypoints 0..16, which scales the
        // tolerance with the teacher's size in the frame.
        val s= (tX.maxOrNull()!!-tX.minOrNull()!!) * (tY.maxOrNull()!!-tY.minOrNull()!!)

        var dx= ArrayList<Float>()
        for(i in 0..16) {dx.add(sX[i]-tX[i])}
        var dy= ArrayList<Float>()
        for(i in 0..16) {dy.add(sY[i]-tY[i])}
        var dxdx= ArrayList<Float>()
        for(i in 0..16) {dxdx.add(dx[i]*dx[i])}
        var dydy= ArrayList<Float>()
        for(i in 0..16) {dydy.add(dy[i]*dy[i])}
        var d= ArrayList<Float>()
        for(i in 0..16) {d.add(dxdx[i]+dydy[i])}
        var kd= ArrayList<Float>()
        for(i in 0..16) {kd.add((d[i]/k[i]).toFloat())}

        // The tiny sigma keeps the division finite when the teacher's box has zero area.
        val sigma= 2.220446049250313e-16

        var e= ArrayList<Float>()
        // e = d / (k · (s + sigma) · 2), so each score exp(-e) is 1 for an exact match and falls
        // toward 0 as the squared distance grows.
        for(i in 0..16) {e.add((kd[i]/(s+sigma)/2).toFloat())}
        var JPSS= ArrayList<Float>()
        for(i in 0..16) {JPSS.add(exp(-e[i]).toFloat())}

        for (i in 0..16){
            // Visibility overrides the distance score. Both 0 gives 1, and one 0 with the other 1
            // gives 0; any other pairing keeps the computed value.
            if(teacherKeypoints[i].v==0 || studentKeypointsT[i].v==0){
                if(teacherKeypoints[i].v==0 && studentKeypointsT[i].v==0){ JPSS[i]=1f
                }else if((teacherKeypoints[i].v==1 && studentKeypointsT[i].v==0)||(teacherKeypoints[i].v==0 && studentKeypointsT[i].v==1)){ JPSS[i]=0f
                }
            }
        }

        var headScore=0f
        for(i in 0..4) headScore+=JPSS[i]

        // The five head keypoints 0..4 are averaged into a single head score.
        headScore/=5
        var JPSSp= ArrayList<Float>()
        for(i in 5..16) { JPSSp.add(JPSS[i]) }         //JPSSp = JPSS[5...16]
        var JPSS1= ArrayList<Float>()
        JPSS1.add(headScore)                    // JPSS1 = average of JPSS[0...4] + JPSS[5...16]
        for(i in 0..11) {JPSS1.add(JPSSp[i])}
        var eachSum=0.0
        for(each in 0..12) eachSum+=JPSS1[each]
        // The returned list has 14 entries: the head score, keypoints 5..16, then at index 13 the
        // plain mean of those 13 scores.
        JPSS1.add((eachSum/13).toFloat())
        return JPSS1
    }

    /***
     * save student information(keypoints,angles)
     */
    fun saveStudentInfo(frameCount: Int, studentKeypointsT: ArrayList<jointCoord>, studentAngles:ArrayList<Int>):JSONObject{
        val keypointsArray = ArrayList<List<Int>>()
        for(i in studentKeypointsT){
            // Each keypoint is written as [v, x, y], the same layout poseEvaluation reads back for
            // the teacher.
            keypointsArray.add(listOf(i.v, i.x, i.y))
        }
        // The JSON text is built by string templates; Kotlin lists print as [a, b, c], which
        // parses as JSON arrays.
        val data = """
      {
        "frame": $frameCount,
        "keypoints": $keypointsArray,
        "angles": $studentAngles
      }
    """.trimIndent()
        // JSONObject parses the text and throws JSONException if it is not valid JSON.
        return JSONObject(data)
    }

    /**
     * pose evaluation data flow
     */
    fun poseEvaluation(frameCount:Int, studentKeypoints:ArrayList<jointCoord>, teacherInfo:JSONObject):Triple<ArrayList<jointCoord>,JSONObject,JSONObject>{
        // should extract keypoints, angle informations from teacherInfo
        var teacherKeypoints = ArrayList<jointCoord>()
        // The teacher record must hold at least 18 keypoints as [v, x, y], including the core at
        // 17. Each value must come back from the JSON as Int, or the cast throws, and a missing
        // array makes getJSONArray throw JSONException.
        for (i in 0..17) teacherKeypoints.add(
            jointCoord(teacherInfo.getJSONArray("keypoints").getJSONArray(i).get(0) as Int,
                teacherInfo.getJSONArray("keypoints").getJSONArray(i).get(1) as Int,
                teacherInfo.getJSONArray("keypoints").getJSONArray(i).get(2) as Int)
        )

        var teacherAngles = ArrayList<Int>()
        // Reads the 12 angles that are scored, so a record with 12 (as saveStudentInfo writes) or
        // more serves.
        for(i in 0..11) {teacherAngles.add(teacherInfo.getJSONArray("angles").get(i) as Int)}

        // add the core keypoint to the student keypoints
        studentKeypoints.add(calcCoreKeypoint(arrayListOf(studentKeypoints[5], studentKeypoints[6], studentKeypoints[11], studentKeypoints[12])))

        // The appended core sits at index 17 only if the caller passed exactly 17 keypoints, and
        // the caller's list keeps it afterwards. Vectors and angles here are measured on the
        // untransformed student and are reused by reConstruction and by the angle score.
        var studentVectorList = calcVectors(studentKeypoints)

        var studentAngles = calcAngles(studentVectorList)

        //check left-right
        val (teacherSide, studentSide, check) = checkSide(teacherKeypoints, studentKeypoints)

        //Partial Affine Transform
        val newKeypoints = partialAffine(teacherKeypoints, studentKeypoints, studentSide)

        //Torso newCoreKeypoints
        val torsoKeypoints = torsoAdjust(studentKeypoints, newKeypoints)

        //Skeleton reConstruction
        val reKeypoints = reConstruction(torsoKeypoints, studentVectorList, newKeypoints)

        //similarity evaluation
        var (jpss,jass) = similarityEvaluation(teacherKeypoints, teacherAngles, reKeypoints, studentAngles)

        // The saved student record pairs the rebuilt keypoints with the angles measured before any
        // transform.
        var studentInfo = saveStudentInfo(frameCount, reKeypoints, studentAngles)

        var evalScore = saveResult(frameCount, jpss, jass)

        // The triple holds the 18 rebuilt keypoints, the student record and the score object.
        return Triple(reKeypoints, studentInfo, evalScore)
    }


    /**
     * save each result in the json arrayList array
     */
    fun saveResult2(frameCount:Int, JPSS: ArrayList<Float>, JASS:ArrayList<Float>): JSONObject{
        //frame, each + overall JPSS , JASS

        val data = """
      {
        "frame" : $frameCount,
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
                "JPSS(1)&JASS(9)": ${JPSS[13]*0.1+JASS[12]*0.9},
                "JPSS(2)&JASS(8)": ${JPSS[13]*0.2+JASS[12]*0.8},
                "JPSS(3)&JASS(7)": ${JPSS[13]*0.3+JASS[12]*0.7},
                "JPSS(4)&JASS(6)": ${JPSS[13]*0.4+JASS[12]*0.6},
                "JPSS(5)&JASS(5)": ${JPSS[13]*0.5+JASS[12]*0.5},
                "JPSS(6)&JASS(4)": ${JPSS[13]*0.6+JASS[12]*0.4},
                "JPSS(7)&JASS(3)": ${JPSS[13]*0.7+JASS[12]*0.3},
                "JPSS(8)&JASS(2)": ${JPSS[13]*0.8+JASS[12]*0.2},
                "JPSS(9)&JASS(1)": ${JPSS[13]*0.9+JASS[12]*0.1}
            },
            "JPSS": ${JPSS[13]},
            "JASS": ${JASS[12]},
            "PAS": ${JPSS[13]*0.5+JASS[12]*0.5}
        }
      }
    """.trimIndent()
        // The text expects JPSS in evalJPSS's 14-entry layout (head, keypoints 5..16, overall at
        // 13) and JASS in evalJASS's 13-entry layout (overall at 12). Each eachPAS entry blends
        // the two overall scores with weights w and 1 − w, for w from 0.1 to 0.9, and PAS uses 0.5
        // each. Example: JPSS 0.8 and JASS 0.6 give PAS 0.7. JSONObject throws JSONException if
        // the text does not parse.
        return JSONObject(data)
    }
