package com.dalvato.bounce.Data

import java.io.Serializable

/**
 * Serializable, so every field must stay serializable; all are Int or String.
 */
class TrainingContentsData : Serializable {

    /**
     * Starts at 1, unlike TrainingData.repeatCount, which starts at 0.
     */
    var repeatCount: Int = 1
    /**
     * Each lateinit String here throws UninitializedPropertyAccessException if read before it is
     * assigned.
     */
    lateinit var contentsDownloadUrl: String//url
    var contentsIDX: Int = 0                            // 콘텐츠 인덱스
    var stageIDX: Int = 0                               // 스테이지 인덱스
    var levelIDX: Int = 0                                   // 레벨 인덱스
    var gradeGBN: Int = 0
    lateinit var GBN: String                            // 콘텐츠 구분
    lateinit var userGBN: String                        // 유저 구분
    lateinit var contentsVideoUrlPath: String           // 콘텐츠 동영상 url path
    lateinit var contentsVideoServerPath: String        // 콘텐츠 동영상  서버 path
    lateinit var contentsFileName: String               // 콘텐츠 동영상  파일명
    lateinit var contentsOriginFileName: String         // 콘텐츠 동영상  원본 파일명
    lateinit var thumbnailUrlPath: String               // 썸네일 url path
    lateinit var thumbnailServePath: String             // 썸네일 서버 path
    lateinit var thumbnailFileName: String              // 썸네일 파일명
    lateinit var originDancerName: String               // 원본 댄서명
    lateinit var coverDancerName: String                // 댄서명
    lateinit var tags: String            // 태그
    /**
     * Int fields default to 0, so reading them never throws.
     */
    var admIDX: Int = 0                                 // 스태프 idx
    lateinit var stageName: String              // 스테이지
    lateinit var stageTitle: String             // 스테이지 타이틀
    lateinit var stageDescription: String               // 스테이지 설명
    lateinit var levelName: String                      // 레벨 이름
    lateinit var levelTitle: String                     // 레벨 타이틀
    lateinit var levelDescription: String               // 레벨 설명
    lateinit var userLevelName: String                  // 유저 레벨 이름
    var mixedGBN: Int = 0                                   // 복합 구분
}
