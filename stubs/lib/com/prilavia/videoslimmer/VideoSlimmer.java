// A stand-in for com.prilavia.videoslimmer.VideoSlimmer (the VideoSlimmer library is not served by
// any Maven registry), written for running this app here. The app only implements its progress
// callback (WithTraining/ConvertVideoProgressListener) and calls no VideoSlimmer method, so only
// that interface is given.
package com.prilavia.videoslimmer;

public final class VideoSlimmer {

    private VideoSlimmer() {
    }

    /** Reports a video conversion: its start, its progress in percent and whether it succeeded. */
    public interface ProgressListener {
        void onStart();

        void onFinish(boolean result);

        void onProgress(float percent);
    }
}
