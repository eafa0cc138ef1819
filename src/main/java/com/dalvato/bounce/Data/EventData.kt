package com.dalvato.bounce.Data

import java.io.Serializable

class EventData: Serializable {
    var index = 0
    /**
     * URLs read null until set; non-null setters cannot clear them again.
     */
    private var mImageUrl: String? = null
    private var mEventUrl: String? = null

    fun getImageUrl(): String? = mImageUrl

    fun setImageUrl(imageUrl: String) {
        mImageUrl = imageUrl
    }

    fun getEventUrl(): String? = mEventUrl

    fun setEventUrl(eventUrl: String) {
        mEventUrl = eventUrl
    }
}
