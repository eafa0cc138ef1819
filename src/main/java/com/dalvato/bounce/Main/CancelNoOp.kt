/*
 * Shared downloader cancel listener that ignores every cancel event, reused through instance.
 */
package com.dalvato.bounce.Main

import com.downloader.OnCancelListener

internal class CancelNoOp : OnCancelListener {
    override fun onCancel() {
    }

    companion object {
        val instance = CancelNoOp()
    }
}
