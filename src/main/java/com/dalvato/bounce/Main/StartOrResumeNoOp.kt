/*
 * Shared downloader start-or-resume listener that ignores the event; MainActivity passes its
 * single instance to each download.
 */
package com.dalvato.bounce.Main

import com.downloader.OnStartOrResumeListener

internal class StartOrResumeNoOp : OnStartOrResumeListener {
    override fun onStartOrResume() {
    }

    companion object {
        val instance = StartOrResumeNoOp()
    }
}
