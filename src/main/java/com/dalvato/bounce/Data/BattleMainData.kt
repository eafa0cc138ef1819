/*
 * A serializable page of battles. The list is lateinit, so reading it before assignment throws
 * UninitializedPropertyAccessException.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class BattleMainData : Serializable {
    var currentPage: Int = 0
    var pageSize: Int = 0
    var totalPage: Int = 0
    var records: Int = 0
    var startIndex: Int = 0
    lateinit var battleListData: ArrayList<BattleData>
}
