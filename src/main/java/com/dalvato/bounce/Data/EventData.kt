package com.dalvato.bounce.Data

import java.io.Serializable

class EventData: Serializable {
    var index = 0
    /**
     * URLs read null until set; non-null setters cannot clear them again.
     */
    var imageUrl: String? = null
    var eventUrl: String? = null

}
