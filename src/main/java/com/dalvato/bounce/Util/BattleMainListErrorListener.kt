/*
 * Turns a Volley error into a fixed message string and passes it to a RequestListener through
 * onFail. A when statement picks the text by error subclass, with the more specific
 * NoConnectionError first. The listener set at construction is the only state, and one onFail call
 * is made per failure.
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

/**
 * volleyError is declared non-null here, so the only optional value this class deals with is the
 * listener.
 */
internal class BattleMainListErrorListener(private val requestListener: BounceManager.RequestListener<*>?) : Response.ErrorListener {

    /**
     * If requestListener is null the error is ignored.
     */
    override fun onErrorResponse(volleyError: VolleyError) {
        // After this test the private val is smart-cast to non-null, which the onFail call relies
        // on.
        if (requestListener != null) {
            // The when has no else branch, so this null is what remains for unmatched error types.
            var errorMsg: String? = null

            // NoConnectionError comes before NetworkError, its Volley superclass, so it is matched
            // separately. Other error types send a null errorMsg to onFail.
            when (volleyError) {
                is NoConnectionError -> errorMsg =
                        "Cannot connect to Internet...Please check your connection!"
                is TimeoutError -> errorMsg =
                        "Connection TimeOut! Please check your internet connection."
                is NetworkError -> errorMsg =
                        "Cannot connect to Internet...Please check your connection!"
                is ServerError -> errorMsg =
                        "The server could not be found. Please try again after some time!!"
                is AuthFailureError -> errorMsg =
                        "Cannot connect to Internet...Please check your connection!"
                is ParseError -> errorMsg = "Parsing error! Please try again after some time!!"
            }

            // Example: a ParseError matches only the last branch and arrives here with the parsing
            // text.
            requestListener.onFail(errorMsg)
        }
    }
}
