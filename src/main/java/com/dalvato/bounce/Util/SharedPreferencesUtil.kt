/*
 * Stores and reads a fixed set of user and app settings in one private SharedPreferences file.
 * Each setter gets an Editor through getEditor, which goes through getPreferences, writes one key
 * and commits it synchronously. Each getter reads the same key back with a fixed default when the
 * key is absent. The methods share only the file name and the key constants, so a getter finds a
 * setter's value only while both use the same key string. removeAllPreferences wipes the whole
 * file at once.
 */
package com.dalvato.bounce.Util

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUtil {

    /**
     * Every method opens this one file in MODE_PRIVATE, so renaming it leaves all values saved
     * under the old name unreachable.
     */
    private val prefsFileName = "com.dalvato.bounce.pref"
    private val saveNetworkPopupKey = "pref_key_save_network_popup"
    private val userNickNameKey = "pref_key_user_nick_name"
    private val userEmailKey = "pref_key_user_email"
    private val userPasswordKey = "pref_key_user_password"
    private val userPhotoUrlKey = "pref_key_user_photo_url"
    private val loginTypeKey = "pref_key_user_login_type"
    private val autoLoginKey = "pref_key_auto_login"
    private val saveLanguageKey = "pref_key_save_language"
    private val countryCodeKey = "pref_key_country_code"
    private val notificationKey = "pref_key_notification"
    private val saveEventIdKey = "pref_key_save_event_id"
    private val showEventKey = "pref_key_show_event"

    /**
     * Returns null only when context is null. The public methods apply !! to the result, so a null
     * context there throws NullPointerException rather than skipping the read or write.
     */
    private fun getPreferences(context: Context?): SharedPreferences? {
        return context?.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
    }

    // SharedPreferences 수정하기 위한 Editor 반환하는 함수
    private fun getEditor(context: Context?): SharedPreferences.Editor? {
        val preferences = getPreferences(context)
        return preferences?.edit()
    }

    // All Setter

    fun setUserNickName(context: Context, userName: String?) {
        // commit writes to disk before returning and returns a success Boolean that is not
        // checked. The same pattern repeats in every setter below.
        val editor = this.getEditor(context)!!
        // If userName is null, getUserNickName afterwards returns null, the same as when nothing
        // was ever stored.
        editor.putString(this.userNickNameKey, userName)
        editor.commit()
    }

    fun setUserEmail(context: Context, userEmail: String?) {
        val editor = this.getEditor(context)!!
        editor.putString(this.userEmailKey, userEmail)
        editor.commit()
    }

    fun setUserPassword(context: Context, password: String?) {
        val editor = this.getEditor(context)!!
        editor.putString(this.userPasswordKey, password)
        editor.commit()
    }

    fun setUserPhotoUrl(context: Context, userPhotoUrl: String?) {
        val editor = this.getEditor(context)!!
        editor.putString(this.userPhotoUrlKey, userPhotoUrl)
        editor.commit()
    }

    /**
     * getLoginType defaults to 0, so a stored 0 cannot be told apart from a login type that was
     * never set.
     */
    fun setLoginType(context: Context, loginType: Int) {
        val editor = this.getEditor(context)!!
        editor.putInt(this.loginTypeKey, loginType)
        editor.commit()
    }

    fun setAutoLogin(context: Context, autoLogin: Boolean) {
        val editor = this.getEditor(context)!!
        editor.putBoolean(this.autoLoginKey, autoLogin)
        editor.commit()
    }

    fun setSaveNetworkPopup(context: Context, isSaveNetworkPopup: Boolean) {
        val editor = this.getEditor(context)!!
        editor.putBoolean(this.saveNetworkPopupKey, isSaveNetworkPopup)
        editor.commit()
    }

    fun setSaveLanguage(context: Context,saveLanguage: String?) {
        val editor = this.getEditor(context)!!
        editor.putString(this.saveLanguageKey, saveLanguage)
        editor.commit()
    }

    fun setCountryCode(context: Context, countryCode: String?) {
        val editor = this.getEditor(context)!!
        editor.putString(this.countryCodeKey, countryCode)
        editor.commit()
    }

    fun setNotification(context: Context,isNotification: Boolean) {
        val editor = this.getEditor(context)!!
        editor.putBoolean(this.notificationKey, isNotification)
        editor.commit()
    }

    /**
     * getSaveEventID also defaults to 0, so an event ID of 0 reads the same as no saved ID.
     */
    fun setSaveEventID(context: Context,saveEventID:Int) {
        val editor = this.getEditor(context)!!
        editor.putInt(this.saveEventIdKey, saveEventID)
        editor.commit()
    }

    fun setShowEvent(context: Context,isShowEvent: Boolean) {
        val editor = this.getEditor(context)!!
        editor.putBoolean(this.showEventKey, isShowEvent)
        editor.commit()
    }

    // All Getter

    fun getUserNickName(context: Context): String? {
        val preferences = this.getPreferences(context)!!
        return preferences.getString(this.userNickNameKey, null)
    }

    fun getUserEmail(context: Context): String? {
        val preferences = this.getPreferences(context)!!
        return preferences.getString(this.userEmailKey, null)
    }

    fun getUserPassword(context: Context): String? {
        val preferences = this.getPreferences(context)!!
        return preferences.getString(this.userPasswordKey, null)
    }

    fun getUserPhotoUrl(context: Context): String? {
        val preferences = this.getPreferences(context)!!
        return preferences.getString(this.userPhotoUrlKey, null)
    }

    fun getLoginType(context: Context): Int {
        val preferences = this.getPreferences(context)!!
        return preferences.getInt(this.loginTypeKey, 0)
    }

    /**
     * The return type is nullable, but getBoolean with a false default always yields a non-null
     * value, so callers get false when the key is absent.
     */
    fun getAutoLogin(context: Context): Boolean? {
        val preferences = this.getPreferences(context)!!
        return preferences.getBoolean(this.autoLoginKey, false)
    }

    /**
     * Accepts a nullable Context, but the !! below makes a null argument throw instead of
     * returning the false default.
     */
    fun getSaveNetworkPopup(context: Context?): Boolean {
        val preferences = this.getPreferences(context)!!
        return preferences.getBoolean(this.saveNetworkPopupKey, false)
    }

    fun getSaveLanguage(context: Context): String? {
        val preferences = this.getPreferences(context)!!
        return preferences.getString(this.saveLanguageKey, null)
    }

    /**
     * As with getSaveNetworkPopup, a null context throws here rather than returning null.
     */
    fun getCountryCode(context: Context?): String? {
        val preferences = this.getPreferences(context)!!
        return preferences.getString(this.countryCodeKey, null)
    }

    fun getNotification(context: Context): Boolean? {
        val preferences = this.getPreferences(context)!!
        return preferences.getBoolean(this.notificationKey, false)
    }

    fun getSaveEventID(context: Context): Int? {
        val preferences = this.getPreferences(context)!!
        return preferences.getInt(this.saveEventIdKey, 0)
    }

    /**
     * Defaults to true, unlike the other Boolean getters. On a fresh install, or after
     * removeAllPreferences, this reads true while the other flags read false.
     */
    fun getShowEvent(context: Context): Boolean? {
        val preferences = this.getPreferences(context)!!
        return preferences.getBoolean(this.showEventKey, true)
    }

    /**
     * clear drops every key in this file, including login, language and notification settings.
     * After the commit, each getter returns its default: null for strings, 0 for ints, and false
     * or true for the flags.
     */
    fun removeAllPreferences(context: Context?) {
        val preferences = this.getPreferences(context)!!
        val editor = preferences.edit()
        editor.clear() //clear all stored data
        editor.commit()
    }

}
