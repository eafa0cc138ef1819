// Replacement of the Bounce app's backend, written for running the app here: a multipart/form-data
// parser (any boundary; parts may lack Content-Type or a filename).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    /** One file part: its file name (may be ""), its Content-Type (may be "") and its bytes. */
    record Part(String fileName, String contentType, byte[] data) {}

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    static boolean is(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
    }

    /** Parses a body; parts before the first or after the closing boundary are ignored. */
    static Multipart parse(String contentType, byte[] body) {
        Multipart m = new Multipart();
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return m;
        byte[] delim = ("--" + (bm.group(1) != null ? bm.group(1) : bm.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineEnd(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            m.addPart(body, start, Math.max(start, end));
            pos = next;
        }
        return m;
    }

    private void addPart(byte[] b, int start, int end) {
        int sep = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int skip = 4;
        int lf = indexOf(b, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
        // A blank line of bare LF also ends the part headers here. A bare LF before a boundary is
        // also stripped. So bodies without the CRLF line ends that multipart/form-data prescribes
        // still parse.
        if (sep < 0 || sep > end || (lf >= 0 && lf < sep)) { sep = lf; skip = 2; }
        if (sep < 0 || sep > end) return;
        String head = new String(b, start, sep - start, StandardCharsets.UTF_8);
        byte[] data = java.util.Arrays.copyOfRange(b, Math.min(sep + skip, end), end);
        String name = null, fileName = null, type = "";
        for (String line : head.split("\r?\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                Matcher n = NAME.matcher(line);
                if (n.find()) name = n.group(1);
                Matcher f = FILE.matcher(line);
                if (f.find()) fileName = f.group(1);
            } else if (lower.startsWith("content-type:")) type = line.substring(13).trim();
        }
        if (name == null) return;
        if (fileName == null && (type.isEmpty() || type.toLowerCase().startsWith("text/plain"))) fields.put(name, new String(data, StandardCharsets.UTF_8));
        else files.put(name, new Part(fileName == null ? "" : fileName, type, data));
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
