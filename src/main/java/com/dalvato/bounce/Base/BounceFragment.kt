/*
 * Base fragment that gives subclasses small helpers: reading the device's ANDROID_ID, naming a
 * country from a code, checking text for emptiness, telling tablets from phones by screen
 * diagonal, switching locale and showing short toasts. The numeric codes are held privately and
 * read through getter methods. setLanguage changes the default locale at once, and
 * LocaleUpdateRunnable updates the resources one second later.
 */
package com.dalvato.bounce.Base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.util.Locale

import kotlin.math.pow
import kotlin.math.sqrt

abstract class BounceFragment : Fragment() {
    private val intentSelectImageRequestCode = 1

    //google 1, facebook 2, kakao 3, email 4
    private val loginTypeGoogle = 1
    private val loginTypeFaceBook = 2
    private val loginTypeKakao = 3
    private val loginTypeEmail = 4

    private val typeTraining = 1
    private val typeBattle = 2

    /**
     * Reads Settings.Secure.ANDROID_ID through the caller's ContentResolver; the result is
     * nullable.
     */
    fun getAndroidID(context: Context): String? {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    /**
     * An empty language with the code as the country gives a country-only Locale. displayCountry
     * names it in the current default locale, so its output follows the last setLanguage call. An
     * unknown code falls back to the code itself.
     */
    fun getCountryName(code: String): String? {
        val locale = Locale("", code)
        return locale.displayCountry
    }

    fun getINTENT_SELECT_IMAGE_REQUEST_CODE(): Int {
        return intentSelectImageRequestCode
    }

    fun getLOGIN_TYPE_GOOGLE(): Int {
        return loginTypeGoogle
    }

    fun getLOGIN_TYPE_FACE_BOOK(): Int {
        return loginTypeFaceBook
    }

    fun getLOGIN_TYPE_KAKAO(): Int {
        return loginTypeKakao
    }

    fun getLOGIN_TYPE_EMAIL(): Int {
        return loginTypeEmail
    }

    fun getTYPE_TRAINING(): Int {
        return typeTraining
    }

    fun getTYPE_BATTLE(): Int {
        return typeBattle
    }

    /**
     * True for null, "" and the literal text "null". Whitespace is not trimmed, so " " returns
     * false.
     */
    fun getTextEmptyCheck(text: String?): Boolean {
        return TextUtils.isEmpty(text) || text == "null"
    }


    /**
     * The context must be an Activity, or the cast throws ClassCastException. Example: 1080×1920
     * px at 480 dpi gives 2.25 by 4.0 inches, a diagonal of about 4.59, so the result is false.
     */
    fun isTablet(context: Context): Boolean {
        val wm = (context as Activity).windowManager
        val disp = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        val diagonalInches = sqrt(widthInches.toDouble().pow(2.0) + heightInches.toDouble().pow(2.0))
        return diagonalInches >= 7
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun setLanguage(context: Context?, locale: Locale?) {
        // A null locale makes Locale.setDefault throw NullPointerException here. A null context
        // fails only later, at context!! inside the runnable.
        Locale.setDefault(locale)
        Handler().postDelayed(LocaleUpdateRunnable(context, locale), 1000)
    }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the number itself as text, not the string resource that has this id.
     */
    fun showToast(context: Context, message: Int) {
        Toast.makeText(context, message.toString(), Toast.LENGTH_SHORT).show()
    }

    /**
     * A nested class, not inner, so it holds only the given context and no reference to the
     * fragment.
     */
    internal class LocaleUpdateRunnable(private val context: Context?, private val locale: Locale?) : Runnable {
        override fun run() {
            val config = context!!.resources.configuration
            config.locale = locale
            context.resources.updateConfiguration(
                config,
                context.resources.displayMetrics
            )
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
