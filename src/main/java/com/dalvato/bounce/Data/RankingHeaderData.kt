package com.dalvato.bounce.Data

import java.io.Serializable

/**
 * Unlike RankingDetailData, every field has a default, so an unfilled instance reads as empty
 * strings and zeros.
 */
class RankingHeaderData : Serializable {

    //bounceRanking = table item , user info, bounce info

    //users 테이블 item
    var uiIdx: Int = 0
    var uiNickName: String = ""
    var dlLevel: Int = 0
    var ldTitle: String = ""
    var udNation: String = ""
    var uiProfileUrl: String = ""

    //bouncecontents 테이블 item
    var buIdx: Int = 0
    var buResult: Int = 0
    var buThumbNail: String = ""
    var buMovie: String = ""


    //bouncecontents 기타...
    var regDate: String = ""
    var rank: Int = 0
}
