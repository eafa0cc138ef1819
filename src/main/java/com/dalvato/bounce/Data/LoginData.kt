/*
 * Serializable login result holding a web token, event fields and member profile; any lateinit
 * string read before it is assigned throws.
 */
package com.dalvato.bounce.Data

import java.io.Serializable

class LoginData : Serializable {
    var index = 0
    lateinit var webToken: String
    var eventUse = 0
    var eventID = 0
    lateinit var eventImageUrl: String
    lateinit var eventUrl: String
    var memberIDX = 0
    var uiIndex = 0
    lateinit var email: String
    lateinit var nation: String
    lateinit var language: String
    lateinit var nickName: String
    lateinit var profileImageUrl: String
    var level = 0
    var point = 0
}
