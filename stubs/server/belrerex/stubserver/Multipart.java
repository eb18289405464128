package belrerex.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the app's backend: a small multipart/form-data reader for the uploads (Apache
 * HttpClient multipart and Retrofit TypedFile parts), and the JPEG decoding of the "picture" part.
 */
class Multipart {

    /** The content of the part with the given name, or null. */
    static byte[] part(String contentType, byte[] body, String name) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delim, 0);
        while (start >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start + delim.length);
            if (headEnd < 0 || next < 0) return null;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            // the part ends with CRLF before the next delimiter
            if (head.matches("(?is).*content-disposition:[^\r\n]*name=\"" + name + "\".*"))
                return Arrays.copyOfRange(body, headEnd + 4, next - 2);
            start = next;
        }
        return null;
    }

    /** The JPEG of the picture part: raw JPEG bytes are kept, anything else is read as base64 text. */
    static byte[] jpeg(byte[] part) {
        if (part.length > 1 && (part[0] & 0xff) == 0xFF && (part[1] & 0xff) == 0xD8) return part;
        String text = new String(part, StandardCharsets.ISO_8859_1).replaceAll("\\s", "");
        byte[] jpeg = Base64.getDecoder().decode(text);
        if (jpeg.length < 2 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8)
            throw new IllegalArgumentException("not a JPEG");
        return jpeg;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
