/*
 * Serializable notification with empty-string text fields and a check flag that starts false.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class NotificationData: Serializable {
    var index = 0
    var title = ""
    var message = ""
    var time = ""
    private var mIsCheck = false

    fun getIsCheck(): Boolean = mIsCheck

    fun setIsCheck(isCheck: Boolean) {
        mIsCheck = isCheck
    }
}
