// A stand-in for ImageUtils of the TensorFlow Lite PoseNet example (not served by any Maven
// registry), written for running this app here: the YUV 4:2:0 to ARGB conversion the camera code
// calls, done in plain Java.
package org.tensorflow.lite.examples.posenet;

/** Image conversions for camera frames. */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Converts a YUV 4:2:0 frame (three planes, as an android.media.Image delivers it) into
     * ARGB_8888 pixels, row by row, width * height values written to {@code out}. Each pair of
     * rows and columns shares one U and one V sample; the strides give how far apart rows and
     * chroma samples lie in their arrays (a pixel stride of 2 is the interleaved NV21/NV12 layout).
     * Colours follow ITU-R BT.601 with luma in 16..235.
     */
    public static void convertYUV420ToARGB8888(byte[] yData, byte[] uData, byte[] vData, int width,
            int height, int yRowStride, int uvRowStride, int uvPixelStride, int[] out) {
        int index = 0;
        for (int row = 0; row < height; row++) {
            int yRow = row * yRowStride;
            int uvRow = (row >> 1) * uvRowStride;
            for (int col = 0; col < width; col++) {
                int uv = uvRow + (col >> 1) * uvPixelStride;
                out[index++] = yuvToArgb(yData[yRow + col] & 0xff, uData[uv] & 0xff, vData[uv] & 0xff);
            }
        }
    }

    /** One pixel; the factors are the BT.601 ones times 1024 (1.164, 1.596, 0.813, 0.391, 2.018). */
    static int yuvToArgb(int y, int u, int v) {
        int luma = Math.max(0, y - 16) * 1192;
        int cb = u - 128;
        int cr = v - 128;
        int r = clamp((luma + 1634 * cr) >> 10);
        int g = clamp((luma - 833 * cr - 400 * cb) >> 10);
        int b = clamp((luma + 2066 * cb) >> 10);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }
}
