/*
 * A serializable page of comments whose paging counters default to zero and whose list starts
 * empty.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class CommentData : Serializable {
    var currentPage: Int = 0
    var pageSize: Int = 0
    var totalPage: Int = 0
    var records: Int = 0
    var startIndex: Int = 0
    var commentListData: ArrayList<CommentListData> = ArrayList<CommentListData>()
}
