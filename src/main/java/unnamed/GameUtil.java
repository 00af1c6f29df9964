/*
 * Static helpers shared across the game: a default font and its metrics, image loading that
 * prefers preloaded bytes, rectangle overlap, random numbers, short-array copies and big-endian
 * int conversion. Persistence goes through record stores. saveString encodes text to UTF-8 with
 * appendByte and appendUtf8Tail and calls saveRecord, and readString passes readRecord's bytes
 * through decodeUtf8. Each name maps to its own store, with '/' replaced by '#', and each store
 * holds one record. All fields are static and shared by every caller.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size. charWidth and
     * lineHeight are measured from it once when the class loads, and the byte cast keeps only the
     * low 8 bits of the height.
     */
    public static Font defaultFont = Font.getFont(0, 0, 8);
    public static int charWidth = defaultFont.stringWidth("a");
    public static byte lineHeight = (byte) defaultFont.getHeight();
    public static Adler32Checksum checksum = new Adler32Checksum();
    private static ObjectCache objectCache = null;
    public static Display display;
    public static byte loadProgress;
    public static byte progressTarget = 80;

    /**
     * Colours as 0xRRGGBB ints. ToastView picks one from a colour marker's second character minus
     * 16, so the valid indices run from 0 to 6.
     */
    public static int[] colorTable = new int[]{0, 0, 16768778, 54382, 158207, 14156205, 15663155};
    public static byte mode;
    public static boolean soundMuted = false;
    public static int timeout = 5000;
    public static Random random = new Random();
    //配置info
    public static BitmapFont bitmapFont = null;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        byte[] bytes = {0x50, 0x4c, 0x54, 0x45};
    }

    public static short sum(int a, int b, short c) {
        return ((short) (a + b));
    }

    public static Image loadImage(String resName) {
        Image image = null;
        try {
            // Bytes preloaded into ResourceManager.imageCache under the same name take priority.
            // The image is read from the application resource only when the cache has no entry.
            byte[] cached = (byte[]) ResourceManager.imageCache.get(resName);
            if (cached == null) {
                image = Image.createImage(resName);
            } else {
                image = Image.createImage(cached, 0, cached.length);
            }
        } catch (Exception e) {
            // Any failure, such as a missing resource or bytes that do not decode, gives null
            // rather than an exception, so callers must check for null.
            return null;
        }
        return image;
    }


    public static Image loadCachedImage(String resName) {
        return ResourceUtil.loadImage(resName);
    }

    /**
     * The x test is strict and the y test inclusive. With a at (0, 0, 10, 10), b at x 10 gives 10
     * - 0 < 10, which is false, so there is no overlap. b at (5, 10) gives 10 - 0 <= 10, which is
     * true, so rectangles that touch only along a horizontal edge count as overlapping. The left
     * rectangle's width decides the x test and the upper one's height decides the y test.
     */
    public static boolean rectsOverlap(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH) {
        if (aX <= bX) {
            if (bX - aX < aW) {
                if ((aY <= bY) && (bY - aY <= aH)) {
                    return true;
                }
                if ((aY > bY) && (aY - bY <= bH)) {
                    return true;
                }
            }
        } else {
            if (aX - bX < bW) {
                if ((aY <= bY) && (bY - aY <= aH)) {
                    return true;
                }
                return (aY > bY) && (aY - bY <= bH);
            }
            return false;
        }
        return false;
    }

    /**
     * Decodes bytes from offset up to offset + length, one char per sequence, with the form chosen
     * by the lead byte: below 128 one byte, 193 to 223 two bytes, up to 239 three bytes, and
     * higher values longer forms. Continuation bytes are read without being checked against offset
     * + length, and the char cast keeps only the low 16 bits of a wider value.
     */
    public static String decodeUtf8(byte[] bytes, int offset, int length) {
        char c = '~';
        StringBuffer stringBuffer = new StringBuffer();
        int pos = offset;
        while (pos < offset + length) {
            int code = bytes[pos] & 255;
            if (code < 128) {
                c = (char) code;
            } else if (code > 192) {
                int next;
                if (code < 224) {
                    next = pos + 1;
                    // Example: 0xC3 0xA9 gives ((0xC3 & 31) << 6) + (0xA9 & 63) = 192 + 41 = 233,
                    // which is 'é'.
                    c = (char) (((code & 31) << 6) + (bytes[next] & 63));
                    pos = next;
                } else if (code <= 239) {
                    next = pos + 1;
                    code = ((code & 15) << 12) + ((bytes[next] & 63) << 6);
                    next++;
                    c = (char) (code + (bytes[next] & 63));
                    pos = next;
                } else if (code <= 247) {
                    next = pos + 1;
                    code = (262144 * (code & 15)) + ((bytes[next] & 63) << 12);
                    next++;
                    code += (bytes[next] & 63) << 6;
                    next++;
                    c = (char) (code + (bytes[next] & 63));
                    pos = next;
                } else if (code <= 251) {
                    next = pos + 1;
                    code = ((code & 15) << 24) + (262144 * (bytes[next] & 63));
                    next++;
                    code += (bytes[next] & 63) << 12;
                    next++;
                    code += (bytes[next] & 63) << 6;
                    next++;
                    c = (char) (code + (bytes[next] & 63));
                    pos = next;
                } else {
                    c = (char) (((code & 15) * 1073741824) + ((bytes[pos++] & 63) << 24) + (262144 * (bytes[pos++] & 63))
                            + ((bytes[pos++] & 63) << 12) + ((bytes[pos++] & 63) << 6) + (bytes[pos++] & 63));
                }
            }
            // The branches for lead bytes up to 251 leave pos on the last byte they read, so this
            // step moves on to the next sequence.
            pos++;
            stringBuffer.append(c);
        }
        return stringBuffer.toString();
    }


    /**
     * When signed is true the result can be negative, in the range -(bound-1) to bound-1; otherwise
     * it is 0 to bound-1.
     */
    public static int randomInt(int bound, boolean signed) {
        if (signed) {
            // nextInt() can be negative and % keeps the dividend's sign. A draw of -7 with bound 5
            // gives -2 here and 2 in the unsigned case. A bound of 0 throws ArithmeticException.
            return (random.nextInt() % bound);
        }
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Appends length continuation bytes, highest 6-bit group first, each being 0x80 plus those
     * bits. For 233 with length 1 this gives 0x80 + (233 & 0x3F) = 0xA9.
     */
    private static byte[] appendUtf8Tail(byte[] current, int value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            int shift = i * 6;
            current = appendByte(current, (byte) (0x80 + ((value >> shift) & 0x3F)));
        }
        return current;
    }

    /**
     * Returns a new array one element longer with value at the end, copying the whole array on
     * every call. A null array counts as empty, so the first call starts a one-byte array.
     */
    private static byte[] appendByte(byte[] current, byte value) {
        int length = 0;
        if (current != null) {
            length = current.length;
        }
        byte[] result = new byte[length + 1];
        if (current != null) {
            System.arraycopy(current, 0, result, 0, length);
        }
        result[length] = value;
        return result;
    }

    /**
     * Returns a copy without the element at indexToRemove, so {5, 6, 7} at index 1 gives {5, 7}. A
     * null array stays null, and a one-element array gives an empty one whatever the index. In
     * other cases the index must lie inside the array, or System.arraycopy throws.
     */
    public static short[] removeShortAt(short[] currentShortArray, short indexToRemove) {
        if (currentShortArray == null) {
            return null;
        }
        if (currentShortArray.length == 1) {
            return new short[0];
        }
        short[] newShortArray = new short[(currentShortArray.length - 1)];
        System.arraycopy(currentShortArray, 0, newShortArray, 0, indexToRemove);
        System.arraycopy(currentShortArray, indexToRemove + 1, newShortArray, indexToRemove, (currentShortArray.length - 1) - indexToRemove);
        return newShortArray;
    }

    public static short[] appendShort(short[] currentShortArray, short valueToAdd) {
        if (currentShortArray == null) {
            currentShortArray = new short[1];
            currentShortArray[0] = valueToAdd;
            return currentShortArray;
        }
        short[] newShortArray = new short[(currentShortArray.length + 1)];
        System.arraycopy(currentShortArray, 0, newShortArray, 0, currentShortArray.length);
        newShortArray[newShortArray.length - 1] = valueToAdd;
        return newShortArray;
    }


    /**
     * Reads up to four bytes big-endian, so {0x01, 0x02} gives 258. Null, empty or
     * longer-than-four input gives 0, so a result of 0 does not tell a stored zero apart from bad
     * input.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        if ((bytes == null) || (bytes.length > 4)) {
            return 0;
        }
        for (int i = 0; i < bytes.length; i++) {
            value <<= 8;
            value |= bytes[i] & 255;
        }
        return value;
    }

    /**
     * Writes value big-endian into four bytes, so 258 becomes {0, 0, 1, 2}. bytesToInt turns these
     * back into the same int.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }


    /**
     * Encodes value as UTF-8 one char at a time and stores the bytes as the single record for
     * resName. readString reverses this through decodeUtf8.
     */
    public static void saveString(String resName, String value) {
        byte[] bytes = null;
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if ((c >= 0) && (c <= 127)) {
                    bytes = appendByte(bytes, (byte) c);
                } else if ((128 <= c) && (c <= 2047)) {
                    // Example: 'é' (233) gives the lead byte 192 + (233 >> 6) = 195 (0xC3), then
                    // one tail byte, 0xA9.
                    bytes = appendUtf8Tail(appendByte(bytes, (byte) (192 + (c >> 6))), c, 1);
                } else if ((2048 <= c) && (c <= 65535)) {
                    bytes = appendUtf8Tail(appendByte(bytes, (byte) (224 + (c >> 12))), c, 2);
                } else if ((65536 <= c) && (c <= 2097151)) {
                    bytes = appendUtf8Tail(appendByte(bytes, (byte) (240 + (c >> 18))), c, 3);
                } else if ((2097152 <= c) && (c <= 67108863)) {
                    bytes = appendUtf8Tail(appendByte(bytes, (byte) (248 + (c >> 24))), c, 4);
                } else if ((67108864 <= c) && (c <= 2147483647)) {
                    bytes = appendUtf8Tail(appendByte(bytes, (byte) (252 + (c >> 30))), c, 5);
                }
            }
        }
        // A null or empty value leaves bytes null. saveRecord's try then catches the failure on
        // value.length, so no record is written.
        saveRecord(resName, bytes);
    }

    public static String readString(String resName) {
        byte[] bytes = readRecord(resName);
        if (bytes != null) {
            return decodeUtf8(bytes, 0, bytes.length);
        }
        return null;
    }


    public static int stringWidth(String src) {
        int ret = 0;
        if (ResourceManager.datLoaded) {
            for (int i = 0; i < src.length(); i++) {
                char c = src.charAt(i);
            }
            return ret;
        }
        // When ResourceManager.datLoaded is false, the width comes from defaultFont.
        return defaultFont.stringWidth(src);
    }



    /**
     * Keeps one record per store. The first save adds it, and later saves overwrite record ID 1,
     * which RMS gives to the first record added to a new store. Any error is swallowed, and the
     * store is closed in every case.
     */
    public static void saveRecord(String resName, byte[] value) {
        RecordStore recordStore = null;
        try {
            // Replacing '/' with '#' makes the name match readRecord and deleteRecord. Passing
            // true creates the store when it does not exist.
            recordStore = RecordStore.openRecordStore(resName.replace('/', '#'), true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(value, 0, value.length);
            } else {
                recordStore.setRecord(1, value, 0, value.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the bytes of the first record the enumeration yields, or null on any error. Opening
     * with true creates an empty store if none exists.
     */
    public static byte[] readRecord(String resName) {
        String replacement = "#";
        String target = "/";
        byte[] result = null;
        // Every '/' becomes '#', as saveRecord and deleteRecord do, so a name with '/' maps to
        // the same store.
        int idx = resName.indexOf(target);
        String storeName = resName;
        while (idx != -1) {
            StringBuffer sb = new StringBuffer();
            sb.append(storeName.substring(0, idx));
            sb.append(replacement);
            sb.append(storeName.substring(idx + target.length()));
            storeName = sb.toString();
            idx = storeName.indexOf(target);
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
            // With no filter or comparator the order is undefined, which does not matter here
            // because saveRecord keeps a single record. On an empty store nextRecord throws, and
            // the result stays null.
            result = recordEnum.nextRecord();
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Deletes the whole store for resName, with the name mapped as in saveRecord. A missing store,
     * or one that is still open, throws, and the exception is only printed.
     */
    public static void deleteRecord(String resName) {
        try {
            RecordStore.deleteRecordStore(resName.replace('/', '#'));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
