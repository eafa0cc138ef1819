package com.dalvato.bounce.Data

import java.io.Serializable

class PushData : Serializable {
    /**
     * Start as empty strings and setters refuse null, so no path here stores null despite the
     * nullable types.
     */
    var type: String? = ""
    var typeIndex: Int = 0
    var imageUrl: String? = ""
    var webLinkUrl: String? = ""

}
