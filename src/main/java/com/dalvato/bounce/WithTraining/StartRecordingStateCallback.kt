/*
 * Handles the session created for recording. Once that session is configured, it stores the
 * session in the fragment and reapplies auto focus and flash to the shared preview builder. It
 * then repeats the preview on the fragment's background handler and starts the fragment's
 * MediaRecorder on the UI thread; `fragment` must be assigned first.
 */
package com.dalvato.bounce.WithTraining

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest

class StartRecordingStateCallback : CameraCaptureSession.StateCallback() {
    lateinit var fragment : WithTrainingFragment

    override fun onConfigured(session: CameraCaptureSession) {
        fragment.captureSession = session
        try {
            fragment.updateAutoFocus()
            fragment.updateFlash(fragment.previewRequestBuilder!!)
            // Stabilization is switched on only when the builder explicitly holds OFF; a key that
            // is not set in the builder is left alone.
            if(fragment.previewRequestBuilder!!.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE) != null &&
                    fragment.previewRequestBuilder!!.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE) == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
                fragment.previewRequestBuilder!!.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
            fragment.previewRequest = fragment.previewRequestBuilder!!.build()
            // The request repeats with no capture callback, so the still-capture state machine
            // sees none of these results.
            fragment.captureSession!!.setRepeatingRequest(fragment.previewRequest!!, null, fragment.backgroundHandler)

            val activity = fragment.getActivity()!!
            activity.runOnUiThread {
                fragment.mediaRecorder!!.start()
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
        // On failure only a toast appears, and the recorder is never started.
        fragment.showToast("Start recording video configure failed")
    }
}
