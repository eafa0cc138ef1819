package com.dalvato.bounce.Data

import java.io.Serializable

class LanguageData: Serializable {
    var index = 0
    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var language: String
    lateinit var languageCode: String
    private var mIsChecked = false

    fun getIsChecked(): Boolean = mIsChecked

    fun setIsChecked(isChecked: Boolean) {
        mIsChecked = isChecked
    }
}
