/*
 * Converts between ints, strings and big-endian byte arrays, and compresses or inflates string
 * payloads as zlib data through Deflater and Inflater. A static initializer builds a four-entry
 * string table first. Entry 1 is the charset name for byte/string conversion in inflateToString,
 * compressString and readString, while writeString uses the platform default. Readers copy a slice
 * at an offset into a fresh buffer before decoding it. Writers copy into the caller's array in
 * place and return that same array, or null on failure.
 */
package cn.jpush.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class ByteCodec {
    /**
     * Four-entry table filled once by the static block; index 1 is passed as a charset name, and
     * indexes 0, 2 and 3 start or join message text in compressString.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[4];
        String string = "";
        int step = -1;
        int index = 0;
        // Each outer pass transforms the current string and stores it at index, then step picks
        // the next slot: -1 moves to slot 1, 0 to slot 2, 1 to slot 3, and 2 ends the loop, so the
        // slots fill in order 0, 1, 2, 3.
        outer:
        while (true) {
            char[] chars = string.toCharArray();
            int length = chars.length;
            int pos = 0;
            // strings of at most one char get one pass before the length check
            boolean decodeNext = length <= 1;
            while (true) {
                if (decodeNext) {
                    int keyPos = pos;
                    while (true) {
                        int key;
                        // The key cycles through five values by position modulo 5, so positions 0
                        // and 5 both use 60, position 1 uses 108, and so on.
                        switch (keyPos % 5) {
                            case 0:
                                key = 60;
                                break;
                            case 1:
                                key = 108;
                                break;
                            case 2:
                                key = 127;
                                break;
                            case 3:
                                key = 78;
                                break;
                            default:
                                key = 115;
                                break;
                        }
                        // XOR with the same key is its own inverse, so applying the same key
                        // sequence again would restore the input.
                        chars[pos] = (char) (key ^ chars[pos]);
                        pos = keyPos + 1;
                        if (length != 0) {
                            break;
                        }
                        keyPos = pos;
                        pos = length;
                    }
                    decodeNext = false;
                    continue;
                }
                // The pass ends once pos reaches the string length; otherwise the next char is
                // flagged for transformation.
                if (length <= pos) {
                    break;
                }
                decodeNext = true;
            }
            decoded[index] = new String(chars).intern();
            switch (step) {
                case 0:
                    string = "";
                    index = 2;
                    step = 1;
                    break;
                case 1:
                    index = 3;
                    string = "";
                    step = 2;
                    break;
                case 2:
                    break outer;
                default:
                    string = "";
                    index = 1;
                    step = 0;
                    break;
            }
        }
        strings = decoded;
    }

    /**
     * Returns "" for null or empty input and for any Exception during inflation or decoding, so
     * callers cannot tell empty text from bad input.
     */
    private static String inflateToString(byte[] bytes) {
        String str = "";
        if (!(bytes == null || bytes.length == 0)) {
            Inflater inflater = new Inflater();
            inflater.reset();
            inflater.setInput(bytes);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                while (!inflater.finished()) {
                    // If the inflater wants more input before reaching end of stream, the data is
                    // truncated; without this throw, inflate would keep returning 0 and the loop
                    // would never end.
                    if (inflater.needsInput()) {
                        throw new DataFormatException();
                    }
                    byteArrayOutputStream.write(buffer, 0, inflater.inflate(buffer));
                }
                str = new String(byteArrayOutputStream.toByteArray(), strings[1]);
                // end() frees the inflater's native memory; the catch paths below also call it
                // before leaving.
                inflater.end();
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ignored) {
                    str = "";
                }
            } catch (Exception e) {
                inflater.end();
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ignored) {
                }
            } catch (Throwable th) {
                // Errors that are not Exceptions are rethrown after the same cleanup.
                inflater.end();
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ignored) {
                    return "";
                }
                throw th;
            }
        }
        return str;
    }

    /**
     * The copy runs outside any try, so an out-of-range slice throws IndexOutOfBoundsException to
     * the caller rather than yielding "".
     */
    public static String extractString(byte[] bytes, int offset, int length) {
        byte[] buffer = new byte[length];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) 0;
        }
        System.arraycopy(bytes, offset, buffer, 0, buffer.length);
        return inflateToString(buffer);
    }

    // Returns the low two bytes of value; size is not used.
    public static byte[] intToBytesTrimmed(int value, int size) {
        int srcPos = 0;
        byte[] valueBytes = intToBytes(value);
        int count = 2;
        byte[] result = new byte[2];
        // intToBytes always returns four bytes, so the else branch runs with srcPos 2; for
        // example, 0x12345678 gives {0x56, 0x78}.
        int tailPos = valueBytes.length - 2;
        int destPos;
        if (2 > valueBytes.length) {
            destPos = 2 - valueBytes.length;
            count = valueBytes.length;
        } else {
            destPos = 0;
            srcPos = tailPos;
        }
        System.arraycopy(valueBytes, srcPos, result, destPos, count);
        return result;
    }

    /**
     * Deflates at level 9 (best compression) and returns zlib data that inflateToString can read
     * back; returns null for null or empty text and on any Exception.
     */
    public static byte[] compressString(String str) {
        byte[] compressed = null;
        if (!(str == null || str.equals(""))) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                byte[] bytes = str.getBytes(strings[1]);
                Deflater deflater = new Deflater();
                deflater.setLevel(9);
                deflater.setInput(bytes);
                // finish() before the loop marks the end of input, so finished() eventually turns
                // true and the loop ends.
                deflater.finish();
                byteArrayOutputStream = new ByteArrayOutputStream(bytes.length);
                byte[] buffer = new byte[1024];
                while (!deflater.finished()) {
                    byteArrayOutputStream.write(buffer, 0, deflater.deflate(buffer));
                }
                buffer = byteArrayOutputStream.toByteArray();
                int length = buffer.length;
                if (length > 1000) {
                    // message is built but never logged
                    new StringBuilder(strings[3]).append(bytes.length).append(strings[2]).append(length).toString();
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                compressed = buffer;
            } catch (Exception e) {
                try {
                    new StringBuilder(strings[0]).append(str).toString();
                } finally {
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } catch (Throwable th) {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                throw th;
            }
        }
        return compressed;
    }

    /**
     * If str is null or its bytes don't fit after offset, this returns null; System.arraycopy
     * checks bounds before copying, so a failed write leaves the array unchanged.
     */
    public static byte[] writeString(byte[] bytes, String str, int offset) {
        try {
            byte[] strBytes = str.getBytes();
            System.arraycopy(strBytes, 0, bytes, offset, strBytes.length);
        } catch (Exception e) {
            bytes = null;
        }
        return bytes;
    }

    /**
     * Reads length bytes at offset as an unsigned big-endian number; for example, {0x01, 0x02}
     * gives 258. Length must be at least 1, since zero makes buffer[-1] throw. With four bytes and
     * a top byte of 0x80 or more, the cast gives a negative int, and with more than four bytes
     * only the last four survive the cast.
     */
    public static int readInt(byte[] bytes, int offset, int length) {
        byte[] buffer = new byte[length];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (0 & 255);
        }
        System.arraycopy(bytes, offset, buffer, 0, buffer.length);
        long value = 0;
        for (int i = 0; i < buffer.length - 1; i++) {
            // Byte i is shifted 8 bits for each position after it; the last byte is added
            // unshifted on the return line.
            value += ((long) (buffer[i] & 255)) << (((buffer.length - 1) - i) * 8);
        }
        return (int) (value + ((long) (buffer[buffer.length - 1] & 255)));
    }

    /**
     * Any failure, including an out-of-range slice or a negative length, returns "".
     */
    public static String readString(byte[] bytes, int offset, int length) {
        String str = "";
        try {
            byte[] buffer = new byte[length];
            byte zero = (byte) 0;
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = zero;
            }
            System.arraycopy(bytes, offset, buffer, 0, buffer.length);
            return new String(buffer, strings[1]);
        } catch (Exception ignored) {
            return str;
        }
    }

    /**
     * Returns null when bytes is null or fewer than four bytes remain after offset.
     */
    public static byte[] writeInt(byte[] bytes, int value, int offset) {
        try {
            System.arraycopy(intToBytes(value), 0, bytes, offset, 4);
        } catch (Exception e) {
            bytes = null;
        }
        return bytes;
    }

    /**
     * Big-endian: index 0 takes the top byte through a 24-bit shift and index 3 the lowest, so
     * 0x01020304 gives {1, 2, 3, 4}. The mask keeps each byte of a negative value, so -1 gives
     * four 0xFF bytes.
     */
    private static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            int length = (result.length - 1) - i;
            int shift = (length * 8) | 0;
            result[i] = (byte) ((value >>> shift) & 255);
        }
        return result;
    }
}
