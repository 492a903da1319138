/*
 * Writes messages to the Android log, only in debug mode, under one fixed tag from strings[1],
 * prefixing each message with the caller's tag and the strings[0] separator. Every method first
 * returns when PushService.debugMode is off, then logs only if isLoggable passes its level against
 * PushService.logLevel. The static block decodes the two constants by the same method as HttpUtil,
 * with its own five keys.
 */
package cn.jpush.android.util;

import cn.jpush.android.service.PushService;

public final class LogUtil {

    /**
     * Index 1 is the Android log tag, and index 0 is the text placed between the caller's tag and
     * the message.
     */
    private static final String[] strings;

    static {
        // 解码字符串常量
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 104;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    default:
                        mask = 64;
                        break;
                }
                // The key is chosen by position modulo 5; the pattern matches HttpUtil, but the
                // key values differ.
                chars[i] = (char) (mask ^ chars[i]);
                i++;
            } while (i < chars.length);
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    public static void verbose(String tag, String msg) {
        // debugMode is checked before the level, so logLevel has no effect while it is off.
        if (!PushService.debugMode) {
            return;
        } else if (isLoggable(android.util.Log.VERBOSE)) {
            android.util.Log.v(strings[1], tag + strings[0] + msg);
            return;
        }
    }

    /**
     * Uses android.util.Log's ordering, from VERBOSE 2 up to ERROR 6: with logLevel 5 only warn
     * and error calls emit, and a logLevel above 6 silences all of them.
     */
    private static boolean isLoggable(int level) {
        return level >= PushService.logLevel;
    }

    /**
     * Gated like the two-argument warn; tr goes to Log.w, so its stack trace is logged with the
     * message.
     */
    public static void warn(String tag, String msg, Throwable tr) {
        if (!PushService.debugMode) {
            return;
        } else if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(strings[1], tag + strings[0] + msg, tr);
            return;
        }
    }

    public static void debug(String tag, String msg) {
        if (!PushService.debugMode) {
            return;
        } else if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(strings[1], tag + strings[0] + msg);
            return;
        }
    }

    public static void info(String tag, String msg) {
        if (!PushService.debugMode) {
            return;
        } else if (isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(strings[1], tag + strings[0] + msg);
            return;
        }
    }

    public static void warn(String tag, String msg) {
        if (!PushService.debugMode) {
            return;
        } else if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(strings[1], tag + strings[0] + msg);
            return;
        }
    }

    public static void error(String tag, String msg) {
        if (!PushService.debugMode) {
            return;
        } else if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(strings[1], tag + strings[0] + msg);
            return;
        }
    }

    /**
     * Gated like the two-argument error, with tr's stack trace added to the entry.
     */
    public static void error(String tag, String msg, Throwable tr) {
        if (!PushService.debugMode) {
            return;
        } else if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(strings[1], tag + strings[0] + msg, tr);
            return;
        }
    }

}
