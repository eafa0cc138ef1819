package com.dalvato.bounce.Data

import java.io.Serializable

class PushData : Serializable {
    /**
     * Start as empty strings rather than null.
     */
    var type: String? = ""
    var typeIndex: Int = 0
    var imageUrl: String? = ""
    var webLinkUrl: String? = ""

}
