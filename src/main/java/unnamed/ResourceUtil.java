/*
 * Static helpers that load images and raw bytes from application resources, giving null on
 * failure, and that move 16- and 32-bit big-endian values between byte arrays, ints and shorts.
 * readResource relies on readAll, which copies the stream in 1024-byte chunks until end of stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    public static Image loadImage(String path) {
        Image image = null;

        try {
            // The path is printed on every call, before the load is tried.
            System.out.println(path);
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println((new StringBuffer("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0534\ufffd\u013c\ufffd")).append(path).append("\ufffd\ufffd\ufffd\ufffd").toString());
        }

        return image;
    }

    public static byte[] readResource(String path) {
        byte[] data = null;
        DataInputStream stream = null;

        try {
            // Any failure, including a missing resource, is caught and gives null. The stream is
            // read to its end, as available() may give less than the whole resource.
            stream = new DataInputStream(((new String()).getClass()).getResourceAsStream(path));
            data = readAll(stream);
        } catch (Exception e) {
            e.printStackTrace();
            (new StringBuffer("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0534\ufffd\u013c\ufffd")).append(path).append("\ufffd\ufffd\ufffd\ufffd").toString();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return data;
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = stream.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static int readInt(byte[] data, int offset) {
        // Big-endian: bytes 00 00 01 02 give 258. Masking each byte with 255 stops sign extension.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    public static int packShorts(short hi, short lo) {
        // Masking lo stops a negative low half from setting the high bits: packShorts(1, -1) is
        // 0x0001FFFF, or 131071.
        return ((hi & 65535) << 16) + (lo & 65535);
    }

    public static void unpackInt(int packed, short[] out, int index) {
        // Reverses packShorts: 0x0001FFFF gives out[index] 1 and out[index + 1] -1.
        out[index] = (short) (packed >> 16);
        out[index + 1] = (short) packed;
    }

    public static short readShort(byte[] data, int offset) {
        // The high byte is left unmasked, so its sign carries into the result: bytes FF 00 give
        // -256.
        return (short) (data[offset++] << 8 | data[offset] & 255);
    }
}
