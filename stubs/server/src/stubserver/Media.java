// Replacement of the Bounce app's backend, written for running the app here: tiny generated media
// (solid-colour PNGs, placeholder MP4 bytes, and reference pose files in the format the app's
// PoseEval code reads: {"data":[{"keypoints":[[v,x,y] x18],"angles":[int x14]}, ...one per frame]}).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    private Media() {}

    static String contentType(String name, byte[] data) {
        String n = name.toLowerCase();
        if (data.length > 4 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    /** A placeholder for a missing file, by extension: PNG for images, MP4 header bytes for videos, a pose file for JSON. */
    static byte[] placeholder(String name, int poseFrames) {
        String n = name.toLowerCase();
        int seed = name.hashCode();
        if (n.endsWith(".json")) return pose(poseFrames, seed);
        // These bytes are only a 24-byte ftyp box, with no moov or mdat box after it. A player
        // sees an MP4 file type but finds no track or frame in it.
        if (n.endsWith(".mp4")) return new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        return png(32, 32, 0x404040 | (seed & 0xbfbfbf));
    }

    /** A w x h PNG of one RGB colour. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // Keypoint index pairs of the app's vector list (PoseEval vectorPairs) and the vector pairs whose angles it measures.
    private static final int[][] VECTORS = {{5, 6}, {6, 5}, {5, 7}, {7, 5}, {6, 8}, {8, 6}, {7, 9}, {8, 10}, {5, 11}, {11, 5}, {6, 12}, {12, 6},
            {11, 12}, {12, 11}, {11, 13}, {13, 11}, {12, 14}, {14, 12}, {13, 15}, {14, 16}, {5, 3}, {6, 4}, {3, 1}, {4, 2}, {1, 0}, {2, 0}};
    private static final int[][] ANGLES = {{2, 8}, {10, 4}, {6, 3}, {5, 7}, {14, 12}, {13, 16}, {18, 15}, {17, 19}, {8, 0}, {1, 10}, {12, 9}, {11, 13}, {20, 22}, {21, 23}};

    /**
     * A dancer facing the camera (the left keypoints on the image's right, which PoseEval's checkSide
     * reads as the front; written mirrored, which keeps the angles) swinging the arms and bending the
     * knees, one entry per frame, all integers.
     */
    static byte[] pose(int frames, int seed) {
        StringBuilder b = new StringBuilder("{\"data\":[");
        double phase = (seed & 0xff) / 40.0;
        for (int f = 0; f < frames; f++) {
            double t = f * 0.15 + phase, s = Math.sin(t), c = Math.cos(t);
            int bend = (int) (12 * Math.abs(s));
            int[][] k = {
                    {240, 120}, {230, 110}, {250, 110}, {220, 115}, {260, 115},
                    {200, 170}, {280, 170},
                    {180 - (int) (20 * s), 230 - (int) (40 * c)}, {300 + (int) (20 * s), 230 - (int) (40 * c)},
                    {170 - (int) (30 * s), 290 - (int) (90 * c)}, {310 + (int) (30 * s), 290 - (int) (90 * c)},
                    {215, 320 + bend}, {265, 320 + bend},
                    {205 - bend, 410 + bend / 2}, {275 + bend, 410 + bend / 2},
                    {210, 500}, {270, 500}, {0, 0}};
            k[17] = new int[] {(k[5][0] + k[6][0] + k[11][0] + k[12][0]) / 4, (k[5][1] + k[6][1] + k[11][1] + k[12][1]) / 4};
            b.append(f == 0 ? "" : ",").append("{\"keypoints\":[");
            for (int j = 0; j < 18; j++) b.append(j == 0 ? "" : ",").append("[1,").append(480 - k[j][0]).append(',').append(k[j][1]).append(']');
            b.append("],\"angles\":[");
            for (int j = 0; j < ANGLES.length; j++) {
                int[] v1 = VECTORS[ANGLES[j][0]], v2 = VECTORS[ANGLES[j][1]];
                double ax = k[v1[1]][0] - k[v1[0]][0], ay = k[v1[1]][1] - k[v1[0]][1];
                double bx = k[v2[1]][0] - k[v2[0]][0], by = k[v2[1]][1] - k[v2[0]][1];
                double len = Math.hypot(ax, ay) * Math.hypot(bx, by);
                double cos = len == 0 ? 0 : Math.max(-1, Math.min(1, (ax * bx + ay * by) / len));
                b.append(j == 0 ? "" : ",").append((int) Math.toDegrees(Math.acos(cos)));
            }
            b.append("]}");
        }
        return b.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }
}
