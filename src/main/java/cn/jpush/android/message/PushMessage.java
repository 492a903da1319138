/*
 * Holds a push message's shared fields and turns them into downloaded files and a launched or
 * broadcast intent. parse reads the common JSON fields, then hands an inner object to the
 * subclass's parseContent. downloadResources fetches every URL in resourceUrls into the message's
 * own folder and fills localFiles. dispatch then uses displayMode and localFiles to choose between
 * starting PushActivity, broadcasting, or starting the intent built by SystemUtils. Download and
 * parse failures are sent to ServiceInterface as status codes; msgId must already be set, because
 * parse only reads it.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.AppConfig;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.HttpUtil;
import cn.jpush.android.util.PushInitializer;
import cn.jpush.android.util.StringUtils;
import cn.jpush.android.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PushMessage implements Serializable {
    /**
     * The numeric defaults below, such as -1 for displayMode and basicPushStatus, are sentinels
     * that parse or the download code may overwrite; dispatch only treats displayMode 2 specially.
     */
    public List history;
    public int displayWidth;
    public int displayHeight;
    public String displayStyle;
    public String category;
    public int displayGravity;
    public int displayOffset;
    public int displayFlags;
    public String alertText;
    public int retryCount;
    public String msgId;
    public boolean loaded;
    public int repeatCount;
    public boolean fromLocal;
    public String defaultIcon;
    public String badge;
    public String imageUrl;
    public String label;
    public String downloadUrl;
    public String sourceUrl;
    public int showType;
    public int priority;
    public boolean showNotification;
    public String extra;
    public String rawJson;
    public boolean cached;
    public int flags;
    public String channel;
    public int layout;
    public String appKey;
    public String content;
    public boolean useDefaultTitle = false;
    public boolean testMode = false;
    /**
     * Filled by parse from the resources array; downloadResources treats null or empty as failure.
     */
    public List resourceUrls = null;
    public int displayMode = -1;
    public boolean finished = false;
    public boolean hasBanner = false;
    public boolean pinned = false;
    public boolean dismissed = false;
    public int basicPushStatus = -1;
    /**
     * Set to a new list by downloadResources; a non-empty list makes dispatch broadcast instead of
     * starting an activity.
     */
    public ArrayList localFiles = null;
    public String urlParam = "";

    public PushMessage() {

    }

    /**
     * Returns the same message when every URL is fetched and written, otherwise null after
     * reporting status 1014. A failed fetch also reports 1020 with the device JSON for that URL.
     * The loop stops at the first failure, so localFiles may be partly filled on the object even
     * when null is returned.
     */
    public static PushMessage downloadResources(Context context, PushMessage message) {
        boolean success = true;
        if (message.resourceUrls != null && message.resourceUrls.size() > 0) {

            message.localFiles = new ArrayList<String>();

            for (Object url : message.resourceUrls) {
                String resourceUrl = (String) url;

                if (StringUtils.isEmpty(resourceUrl)) {
                    success = false;
                    break;
                }

                byte[] content = HttpUtil.fetchBytes(resourceUrl, 5, 5000L, 4);

                if (null == content) {
                    success = false;
                    // text of a stripped log call
                    new StringBuilder(strings[31]).append(resourceUrl).toString();
                    // report download failed.
                    ServiceInterface.reportStatusDetail(message.msgId, 1020, SystemUtils.buildDeviceJson(context, resourceUrl),
                            context);
                    break;
                }

                try {
                    String rFile = resourceUrl.substring(resourceUrl.lastIndexOf("") + 1);// File Name
                    String localFile = resolveInMessageDir(PushInitializer.getMessageDir(context, message.msgId), rFile);
                    if (FileUtils.writeFile(localFile, content, context)) {
                        message.localFiles.add(localFile);

                        new StringBuilder(strings[24]).append(localFile).toString();
                    } else {
                        success = false;
                        break;
                    }
                } catch (IOException e) {
                    success = false;
                    break;
                }
            }
        } else {
            // No resource URLs at all counts as a failure, so the caller gets null.
            success = false;
        }

        if (!success) {
            ServiceInterface.reportStatus(message.msgId, 1014, context);

            message = null;
        }

        return message;
    }

    /**
     * Downloads a single file into the folder of the given message.
     *
     * @return the local path, or an empty string when nothing was stored
     */
    static String downloadFile(String url, String msgid, String fname, Context context) {

        new StringBuilder(strings[25]).append(url).toString();

        // Any failed precondition returns "" without a network call or a report.
        if (!InstallChecker.isValidUrl(url) || context == null || TextUtils.isEmpty(msgid) || TextUtils.isEmpty(fname)) {
            return "";
        }

        byte[] content = HttpUtil.fetchBytes(url, 5, 5000L, 4);

        if (null == content) {
            // report download failed.
            ServiceInterface.reportStatusDetail(msgid, 1020, SystemUtils.buildDeviceJson(context, url), context);
            return "";
        }

        // The resolved path is returned as soon as resolution succeeds; the boolean from writeFile
        // is not checked here.
        try {
            String localFile = resolveInMessageDir(PushInitializer.getMessageDir(context, msgid), fname);
            FileUtils.writeFile(localFile, content, context);
            new StringBuilder(strings[24]).append(localFile).toString();
            return localFile;
        } catch (IOException e) {
            return "";
        }
    }

    static boolean downloadAll(ArrayList apks, Context context, String host, String msgId) {
        boolean suc = true;
        new StringBuilder(strings[26]).append(host).toString();

        // nothing is attempted, and true is returned, when a precondition fails
        if (!InstallChecker.isValidUrl(host) || context == null || apks.size() <= 0 || TextUtils.isEmpty(msgId)) {
            return suc;
        }

        Iterator it = apks.iterator();
        String url;

        while (it.hasNext()) {
            String name = (String) it.next();
            url = host + name;
            byte[] content = HttpUtil.fetchBytes(url, 5, 5000L, 4);

            if (null == content) {
                suc = false;
                // report download failed.
                ServiceInterface.reportStatusDetail(msgId, 1020, SystemUtils.buildDeviceJson(context, url), context);
                // Skips the write for this entry but still tries the remaining ones.
                continue;
            }

            try {
                String localFile = resolveInMessageDir(PushInitializer.getMessageDir(context, msgId), name);
                FileUtils.writeFile(localFile, content, context);
                new StringBuilder(strings[24]).append(localFile).toString();
            } catch (IOException e) {
                suc = false;
            }
        }
        return suc;
    }

    /**
     * Rejects any name that would land outside dir after canonicalisation, such as "../x" with dir
     * "/data/m/", which resolves to "/data/x". Because dir and name are joined with no separator,
     * dir must end with one: dir "/data/m" and name "a" give "/data/ma", which fails the prefix
     * check and throws. The uncanonicalised dir plus name is returned.
     */
    private static String resolveInMessageDir(String dir, String name) throws IOException {
        String basePath = new File(dir).getCanonicalPath();
        // Adding the separator stops a sibling such as "/data/m2" from passing as inside
        // "/data/m".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = new File(dir + name).getCanonicalPath();
        if (!targetPath.startsWith(prefix)) {
            throw new IOException(name);
        }
        return dir + name;
    }

    /**
     * Display mode 2 always starts PushActivity. Otherwise, downloaded local files lead to a
     * broadcast carrying the message, and no files lead to starting the intent from
     * SystemUtils.buildPushIntent.
     */
    public static void dispatch(Context context, PushMessage message) {
        int launchMode = 0;
        if (message.displayMode == 2) {
            Intent intent = new Intent();
            intent.putExtra(strings[28], message);
            intent.putExtra(strings[29], true);
            intent.setClass(context, PushActivity.class);
            // Needed because the context may not be an Activity, and Android requires a new task
            // then.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent intent;
            if (message.localFiles != null && message.localFiles.size() > 0) {
                intent = new Intent();
                intent.putExtra(strings[28], message);
                intent.setAction(strings[27]);
                intent.addCategory(strings[30]);
            } else {
                intent = SystemUtils.buildPushIntent(context, message, false);
                launchMode = 1;
            }

            // a rich message carrying a url parameter is neither started nor broadcast here
            if (!(message instanceof RichPushMessage) || ((RichPushMessage) message).urlParam.length() <= 0) {
                switch (launchMode) {
                    case 1:
                        context.startActivity(intent);
                        break;

                    default:
                        context.sendBroadcast(intent);
                        break;
                }
            }
        }
    }

    public abstract void show(Context context);

    /**
     * Types 1 and 3 both count as notify, so custom messages (type 3) take the NotifyMessage
     * branches below.
     */
    public final boolean isNotify() {
        return showType == 3 || showType == 1;
    }

    protected abstract boolean parseContent(Context context, JSONObject content);

    public final boolean isInApp() {
        return showType == 2;
    }

    /**
     * Reads the common message fields and hands the inner content to {@link #parseContent}.
     * Failures are reported with status 996.
     */
    public final boolean parse(Context context, JSONObject json) {
        // Absent keys fall back to defaults: priority 3, flags 1, layout 0, and an empty string
        // for most text fields.
        boolean result = false;
        priority = json.optInt(strings[9], 3);
        showNotification = json.optInt(strings[3], 0) > 0;
        layout = json.optInt(strings[16], 0);
        flags = json.optInt(strings[21], 1);
        channel = json.optString(strings[7], "");
        appKey = json.optString(strings[19], "");
        content = json.optString(strings[20], "");
        extra = json.optString(strings[13]);
        urlParam = json.optString(strings[23], "");
        label = json.optString(strings[22], "");
        JSONObject display = json.optJSONObject(strings[17]);
        // Display fields change only when the display object is present; displayOffset uses
        // Integer.MIN_VALUE when its key is missing.
        if (display != null) {
            displayMode = display.optInt(strings[8], -1);
            displayWidth = display.optInt(strings[1], -1);
            displayHeight = display.optInt(strings[4], -1);
            displayStyle = display.optString(strings[6]);
            displayGravity = display.optInt(strings[15]);
            displayOffset = display.optInt(strings[12], Integer.MIN_VALUE);
            displayFlags = display.optInt(strings[0], 0);
        }
        // Runs before the emptiness check below, so the pattern replacement itself can make
        // content non-empty or empty.
        if (!StringUtils.isEmpty(urlParam)) {
            content = content.replaceAll(strings[18],
                    new StringBuilder(strings[14]).append(ServiceInterface.getDeviceId(context)).toString());
        }
        JSONObject resources = json.optJSONObject(strings[11]);
        if (resources != null) {
            // Any failure here, including a missing URL array, reports 996 and returns false. The
            // earlier fields keep the values already read.
            try {
                rawJson = resources.toString();
                JSONArray urls = resources.getJSONArray(strings[5]);
                int length = urls.length();
                resourceUrls = new LinkedList<>();
                for (int i = 0; i < length; i++) {
                    resourceUrls.add(urls.getString(i));
                }
                cached = resources.optInt(strings[10], 1) > 0;
            } catch (Exception e) {
                ServiceInterface.reportStatus(msgId, 996, context);
                return result;
            }
        }
        if (StringUtils.isEmpty(content)) {
            ServiceInterface.reportStatus(msgId, 996, context);
            return result;
        }
        // Only a message with fromLocal set may fall back to the configured AppConfig.appKey;
        // others are rejected with status 996.
        if (StringUtils.isEmpty(appKey)) {
            if (!fromLocal) {
                ServiceInterface.reportStatus(msgId, 996, context);
                return result;
            }
            appKey = AppConfig.appKey;
        }
        // A local message already loaded is accepted without re-parsing its inner content.
        if (fromLocal && loaded) {
            return true;
        }
        // A null inner object leaves result false with no further report from this method.
        JSONObject inner = InstallChecker.extractJson(context, msgId, json, strings[2]);
        if (inner != null) {
            result = parseContent(context, inner);
        }
        return result;
    }

    public final boolean isCustom() {
        return showType == 3;
    }

    public final String getTitle() {
        // The casts assume the subclass matches showType: type 1 or 3 must be a NotifyMessage and
        // type 2 an InAppMessage, or a ClassCastException follows. Any other type gives "".
        return isNotify() ? ((NotifyMessage) this).title : isInApp() ? ((InAppMessage) this).title : "";
    }

    public final String getMessage() {
        return isNotify() ? ((NotifyMessage) this).message : isInApp() ? ((InAppMessage) this).message : "";
    }

    /**
     * Trimmed summary; null when the message has none.
     */
    public final String getSummary() {
        // A notify or in-app message with a null or empty summary returns null; any other showType
        // returns "".
        String summary = null;
        if (isNotify()) {
            String text = ((NotifyMessage) this).summary;
            if (text != null && !"".equals(text)) {
                summary = text.trim();
            }
        } else if (isInApp()) {
            String text = ((InAppMessage) this).summary;
            if (text != null && !"".equals(text)) {
                summary = text.trim();
            }
        } else {
            summary = "";
        }
        return summary;
    }

    private static final String[] strings;

    static {
        // obfuscated literals, each decoded with a repeating five-value XOR key
        String[] values = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with a key chosen by its position modulo 5 from the cycle 36,
        // 126, 20, 106, 23. For example, index 7 gives 7 % 5 = 2, so key 20. The result is
        // interned and stored back into the same slot.
        for (int n = 0; n < values.length; n++) {
            char[] chars = values[n].toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 20;
                        break;
                    case 3:
                        key = 106;
                        break;
                    default:
                        key = 23;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
                i++;
            } while (i < chars.length);
            values[n] = new String(chars).intern();
        }
        // Assigned only after every entry is transformed, so the rest of the class sees just the
        // converted values.
        strings = values;
    }

}
