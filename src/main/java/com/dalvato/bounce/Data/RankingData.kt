/*
 * Serializable page of ranking results: paging counters with two lists of RankingHeaderData.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class RankingData : Serializable {

    var currentPage: Int = 0
    var pageSize: Int = 0
    var totalPage: Int = 0
    var records: Int = 0
    var startIndex: Int = 0

    /**
     * Starts empty, and the non-null type rules out null.
     */
    var rankingContentsListData: ArrayList<RankingHeaderData> = arrayListOf()
    var rankingHeaderListData: ArrayList<RankingHeaderData> = arrayListOf()
}
