package com.dalvato.bounce.Data

import java.io.Serializable

class PushData : Serializable {
    /**
     * Start as empty strings and setters refuse null, so no path here stores null despite the
     * nullable types.
     */
    private var mType: String? = ""
    var typeIndex: Int = 0
    private var mImageUrl: String? = ""
    private var mWebLinkUrl: String? = ""

    fun getType(): String? = mType

    fun setType(type: String) {
        mType = type
    }

    fun getImageUrl(): String? = mImageUrl

    fun setImageUrl(imageUrl: String) {
        mImageUrl = imageUrl
    }

    fun getWebLinkUrl(): String? = mWebLinkUrl

    fun setWebLinkUrl(webLinkUrl: String) {
        mWebLinkUrl = webLinkUrl
    }
}
