/*
 * Serializable language choice; reading an unassigned lateinit string throws.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class LanguageData: Serializable {
    var index = 0
    lateinit var language: String
    lateinit var languageCode: String
    var isChecked = false

}
