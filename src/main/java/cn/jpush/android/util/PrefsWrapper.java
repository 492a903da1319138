/*
 * Prepends a fixed prefix to every key before reading or writing through the getString and
 * putString inherited from PrefsStore, so these entries sit in their own key space. The prefix is
 * built once in the static initializer by XORing each char with a key chosen by its position
 * modulo 5.
 */
package cn.jpush.android.util;

public final class PrefsWrapper extends PrefsStore {
    /**
     * Joined in front of every key; computed once when the class loads.
     */
    private static final String prefix;

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        if (length <= 1 || length > pos) {
            do {
                int keyPos = pos;
                while (true) {
                    int key;
                    switch (keyPos % 5) {
                        case 0:
                            key = 78;
                            break;
                        case 1:
                            key = 69;
                            break;
                        case 2:
                            key = 16;
                            break;
                        case 3:
                            key = 89;
                            break;
                        default:
                            key = 45;
                            break;
                    }
                    chars[pos] = (char) (key ^ chars[pos]);
                    pos = keyPos + 1;
                    if (length != 0) {
                        break;
                    }
                    keyPos = pos;
                    pos = length;
                }
            } while (length > pos);
        }
        prefix = new String(chars).intern();
    }

    public static String readPref(String key) {
        // The second argument passed to getString is an empty string.
        return getString(new StringBuilder(prefix).append(key).toString(), "");
    }

    public static void writePref(String key, String value) {
        // Uses the same prefixed key as readPref, so a value written here is read back by readPref
        // with the same key.
        putString(new StringBuilder(prefix).append(key).toString(), value);
    }
}
