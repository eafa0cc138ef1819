package com.dalvato.bounce.Data

import java.io.Serializable

class EventData: Serializable {
    var index = 0
    /**
     * URLs read null until set.
     */
    var imageUrl: String? = null
    var eventUrl: String? = null

}
