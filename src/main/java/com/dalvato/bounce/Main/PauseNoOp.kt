/*
 * Shared downloader pause listener that ignores every pause event, reused through instance.
 */
package com.dalvato.bounce.Main

import com.downloader.OnPauseListener

internal class PauseNoOp : OnPauseListener {
    override fun onPause() {
    }

    companion object {
        val instance = PauseNoOp()
    }
}
