/*
 * A serializable page of battle entries: paging counters plus a list that starts empty, so it can
 * be read before anything is assigned.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class BattleEntryMainData : Serializable {

    var currentPage: Int = 0
    var pageSize: Int = 0
    var totalPage: Int = 0
    var records: Int = 0
    var startIndex: Int = 0
    var battleEntryListData: ArrayList<BattleEntryData> = ArrayList<BattleEntryData>()
    var battleBiCount: Int = 0
}
