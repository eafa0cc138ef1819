package com.dalvato.bounce.Data

import java.io.Serializable

class NotificationData: Serializable {
    var index = 0
    /**
     * Strings default to empty and isCheck to false; none start null.
     */
    var title = ""
    var message = ""
    var time = ""
    var isCheck = false

}
