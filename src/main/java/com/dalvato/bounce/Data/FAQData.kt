/*
 * Serializable FAQ entry whose text fields all default to empty strings.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class FAQData : Serializable {
    var index = 0
    var title = ""
    var message = ""
    var imageUrl = ""
}
