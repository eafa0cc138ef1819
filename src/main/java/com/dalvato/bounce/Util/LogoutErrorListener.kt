/*
 * Turns a Volley error into a fixed message string and passes it to a RequestListener through
 * onFail. The constructor argument is stored in a private field during init. onErrorResponse picks
 * the text with a when expression by error subclass and passes it through a safe call. Each
 * failure gives at most one onFail call.
 */
package com.dalvato.bounce.Util

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.dalvato.bounce.Util.BounceManager.RequestListener

/**
 * The constructor parameter is not declared as a property; init copies it into the field below.
 */
internal class LogoutErrorListener(requestListener: RequestListener<*>?) : Response.ErrorListener {

    /**
     * Assigned once during construction and then only read, so all failures go to this one
     * listener.
     */
    private val requestListener: RequestListener<*>?

    init {
        // Runs while the object is being built, so onErrorResponse always sees the stored value,
        // null included.
        this.requestListener = requestListener
    }

    /**
     * The else makes the when a complete expression. Example: a ParseError fails the first three
     * branches and supplies the parsing text.
     */
    override fun onErrorResponse(e: VolleyError) {
        // Turns a Volley failure into a user-facing message and hands it to
        // requestListener.onFail. With a null listener the error is dropped.
        requestListener?.onFail(when (e) {
            is NetworkError -> {
                "Cannot connect to Internet...Please check your connection!"
            }
            is ServerError -> {
                "The server could not be found. Please try again after some time!!"
            }
            is AuthFailureError -> {
                "Cannot connect to Internet...Please check your connection!"
            }
            is ParseError -> {
                "Parsing error! Please try again after some time!!"
            }
            is NoConnectionError -> {
                "Cannot connect to Internet...Please check your connection!"
            }
            is TimeoutError -> {
                "Connection TimeOut! Please check your internet connection."
            }
            else -> {
                // Any other VolleyError type reports null as the message. Branches above are
                // checked in order, and the first match wins.
                null
            }
        })
    }
}
