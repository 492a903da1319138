/*
 * Fetches HTTP resources with Apache HttpClient as text, as bytes or on a background thread, and
 * classifies text results. fetchText and downloadBytes each build one GET request, get a new
 * client from createHttpClient for every attempt, and retry only while no response arrives.
 * fetchBytes wraps downloadBytes in a further retry loop. Both loops set the shared inProgress
 * flag before each request. A text result is either the body or one of the marker constants in
 * strings, which isEmptyResult recognizes as having no usable content.
 */
package cn.jpush.android.util;

import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class HttpUtil {
    // 每次发起HTTP请求前置为true，之后不再复位
    public static boolean inProgress = false;

    /**
     * Holds the marker values, header name and value, charset and user agent used below, filled
     * once by the static block; callers depend on these fixed indexes, so reordering the table
     * changes their meaning.
     */
    private static final String[] strings;

    static {
        // 解码字符串常量
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 111;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                // Each character is XORed with one of five keys picked by its position modulo 5,
                // so position 7 uses the case 2 key; applying the same XOR again restores the
                // input.
                chars[i] = (char) (mask ^ chars[i]);
                i++;
            } while (i < chars.length);
            // Interning lets equal decoded values share one instance.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Returns the body for a 2xx status, or a marker or null chosen by the status; only a missing
     * response, from an exception or an absent status line, leads to another attempt, with at most
     * five attempts separated by a fixed sleep of timeout.
     */
    public static String fetchText(String url, int times, long timeout) {
        new StringBuilder(strings[19]).append(url).toString();
        // 重试间隔闭区间：[0.2s, 60s]，超出时取2s
        if (timeout < 200l || timeout > 60000l) timeout = 2000l;

        HttpGet httpGet = null;
        httpGet = new HttpGet(url);

        httpGet.addHeader(strings[1], strings[6]);

        String res = null;
        // 总共最多执行5次
        int i = 0;
        while (true) {
            HttpResponse httpResponse = null;
            try {
                // This is set before every attempt and never cleared here, so it stays true after
                // the first request.
                inProgress = true;
                // A new client per attempt, each with the 30-second connect and read limits from
                // createHttpClient.
                DefaultHttpClient httpClient = createHttpClient();
                httpResponse = httpClient.execute(httpGet);
            } catch (Exception e) {}
            // httpResponse is null when execute threw; control then falls through to the attempt
            // count instead of returning.
            if (httpResponse != null && httpResponse.getStatusLine() != null) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = null;
                    try {
                        entity = httpResponse.getEntity();
                        // Decodes the body with the same charset constant that createHttpClient
                        // sets as the content charset.
                        res = EntityUtils.toString(entity, strings[9]);
                        res = res == null ? strings[14] : res;
                    } catch (Exception e) {
                        res = strings[14];
                    } finally {
                        // The entity's stream is released whether or not reading succeeded; a
                        // failure here is ignored because res is already set.
                        if (httpResponse != null && entity != null) {
                            try {
                                entity.consumeContent();
                            } catch (IOException e) {}
                        }
                    }
                    return res;
                } else if (statusCode >= 400 && statusCode < 500) {
                    // Status 400 has its own marker, strings[13], and the other listed client
                    // errors share strings[14]; any unlisted 4xx returns null, which isEmptyResult
                    // also treats as empty.
                    if (400 == statusCode) {
                        new StringBuilder(strings[20]).append(url).toString();
                        return strings[13];
                    } else if (401 == statusCode) {
                        new StringBuilder(strings[17]).append(url).toString();
                        return strings[14];
                    } else if (404 == statusCode) {
                        new StringBuilder(strings[5]).append(url).toString();
                        return strings[14];
                    } else if (406 == statusCode) {
                        new StringBuilder(strings[21]).append(url).toString();
                        return strings[14];
                    } else if (408 == statusCode) {
                        new StringBuilder(strings[18]).append(url).toString();
                        return strings[14];
                    } else if (409 == statusCode) {
                        new StringBuilder(strings[15]).append(url).toString();
                        return strings[14];
                    } else {
                        return null;
                    }
                } else if (statusCode >= 500 && statusCode < 600) {
                    // Server errors are not retried, because any response ends the loop.
                    new StringBuilder(strings[16]).append(statusCode).append(strings[0]).append(url).toString();
                    return strings[14];
                } else {
                    new StringBuilder(strings[4]).append(statusCode).append(strings[0]).append(url).toString();
                    return strings[14];
                }
            }
            // For example, a timeout of 100 is raised to 2000, so five attempts with no response
            // sleep four times, 8 s in all, on top of the client timeouts.
            if (++i >= 5) break;
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {}
        }
        // This is reached only after five attempts with no response; the request is aborted before
        // the failure marker strings[11] is returned.
        httpGet.abort();
        return strings[11];
    }

    /**
     * Called once per attempt, so no connection state carries over between retries.
     */
    public static DefaultHttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, strings[9]);
        HttpProtocolParams.setUserAgent(params, strings[10]);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);

        return new DefaultHttpClient(params);
    }

    /**
     * An empty url or a null name is answered at once with false and an empty string, on the
     * calling thread. Otherwise the trimmed url goes to a FetchTask started on a new thread. The
     * lock covers only this setup.
     */
    public static synchronized void fetchAsync(String url, String name, ResultCallback callback) {
        new StringBuilder(strings[8]).append(url).toString();
        if (TextUtils.isEmpty(url) || name == null) {
            callback.onResult(false, "");
            return;
        }
        url = url.trim();
        FetchTask task = new FetchTask(url, name, callback);
        new Thread(task).start();
    }

    /**
     * Returns true for null or empty text and for markers 14, 13, 11 and 12, so callers can test
     * any fetchText result, including its null case, with one call.
     */
    public static boolean isEmptyResult(String result) {
        return (TextUtils.isEmpty(result) || result.equals(strings[14]) || result.equals(strings[13]) || result.equals(strings[11]) || result.equals(strings[12]));
    }

    /**
     * Makes up to four calls to downloadBytes, each with five attempts and a 5000 ms base delay,
     * so up to twenty requests; it stops at the first non-null array.
     */
    public static byte[] fetchBytes(String url, int times, long timeout, int contentLength) {
        byte[] res = null;
        int count = 4;
        int i = 0;
        while (i < count) {
            res = downloadBytes(url, 5, 5000l);
            if (res != null) break;
            i++;
        }
        return res;
    }

    /**
     * Returns the body only for a 200 response whose length header, strings[2], is present and
     * nonzero and is no larger than the byte count read; every other outcome yields null.
     */
    private static byte[] downloadBytes(String url, int times, long timeout) {
        byte[] result = null;
        // A times value outside 1..10 becomes 1, so 0 or 11 gives a single attempt; a timeout
        // outside 200..60000 ms becomes 2000.
        times = times <= 0 || times > 10 ? 1 : times;
        timeout = timeout < 200l || timeout > 60000l ? 2000l : timeout;
        new StringBuilder(strings[3]).append(url).toString();
        HttpGet httpGet = null;
        try {
            // An invalid url makes the constructor throw, and null is returned without any
            // attempt.
            httpGet = new HttpGet(url);
        } catch (Exception e) {

            return result;
        }

        httpGet.addHeader(strings[1], strings[6]);
        int i = 0;
        while (true) {
            HttpResponse httpResponse = null;
            try {
                inProgress = true;
                DefaultHttpClient httpClient = createHttpClient();

                httpResponse = httpClient.execute(httpGet);
            } catch (Exception e) {

            }
            // Any response, whatever its status, ends the loop; only a missing response is
            // retried.
            if (httpResponse != null) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                if (200 == statusCode) {
                    HttpEntity entity = null;
                    try {
                        entity = httpResponse.getEntity();
                        if (entity != null) {
                            Header lengthHeader = httpResponse.getFirstHeader(strings[2]);
                            String responseLength = lengthHeader != null ? lengthHeader.getValue() : null;
                            // A non-numeric header value throws here and is caught below, leaving
                            // result null.
                            final int contentLength = responseLength != null ? Integer.parseInt(responseLength)
                                    : 0;
                            byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
                            // 只有声明了长度且数据完整时才返回结果
                            if (contentLength != 0 && bytes.length >= contentLength) {
                                result = bytes;
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        if (httpResponse != null && entity != null) {
                            try {
                                entity.consumeContent();
                            } catch (IOException e) {

                            }
                        }
                    }
                    break;
                } else if (400 == statusCode) {

                    new StringBuilder(strings[7]).append(url).toString();
                    break;
                } else if (404 == statusCode) {

                    new StringBuilder(strings[5]).append(url).toString();
                    break;
                } else {

                    new StringBuilder(strings[4]).append(statusCode).append(strings[0]).append(url).toString();
                    break;
                }
            }
            // The request is aborted only when the attempts run out with no response.
            if (++i >= times) {
                httpGet.abort();
                break;
            }
            try {
                // The back-off is linear: with times 5 and timeout 5000 it waits 5, 10, 15 and 20
                // s between the five attempts.
                Thread.sleep(i * timeout);
            } catch (InterruptedException e) {

            }
        }

        return result;
    }

}
