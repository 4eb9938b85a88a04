package com.garmeza.lib.net;

import com.garmeza.lib.utils.GarmezaConstants;
import com.garmeza.lib.utils.Globals;
import com.garmeza.lib.utils.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Do a download test to determine KB/sec download speed
 *
 */
public class DownloadSpeedTest {
    private static String TAG = DownloadSpeedTest.class.getName();

    /**
     * Download the given URL once and compute the download speed in KB/sec
     *
     * @param url URL to test
     * @return download in KB per second, or -1 on failure
     */
    public static float testDownloadSpeed(String url) {
        // Returns -1 on any failure. A HEAD request reads the size, then a GET is timed, so the
        // URL is fetched twice.
        DebugLog("DownloadSpeedTest: testDownloadSpeed: %s", url);
        HttpURLConnection urlConn = null;
        int contentLength = -1;
        try {
            // try a HEAD first to get the content size
            URL headUrl = new URL(url);
            urlConn = (HttpURLConnection) headUrl.openConnection();
            urlConn.setRequestMethod("HEAD");
            Map<String, List<String>> headerFields = urlConn.getHeaderFields();
            if (headerFields == null) {
                Logs.e(TAG, "DownloadSpeedTest: ERROR headerFields is invalid for url: " + url);
                return -1;
            }
            // contentLength stays -1 when the HEAD reply carries no such header, and the GET is
            // still timed.
            List<String> slist = headerFields.get("content-Length");
            if (slist != null && !slist.isEmpty()) {
                String scontentLength = slist.get(0);
                if (scontentLength == null) {
                    Logs.e(TAG, "DownloadSpeedTest: ERROR content-Length is invalid!");
                    return -1;
                }
                contentLength = Integer.parseInt(scontentLength);
                DebugLog("DownloadSpeedTest: header: content-Length: %d", contentLength);
            }

            // do not read the input stream for HEAD!
            urlConn.getInputStream().close();
            DebugLog("DownloadSpeedTest: closed inputstream");

        } catch (MalformedURLException msgEx) {
            Logs.e(TAG, "DownloadSpeedTest: ERROR " + msgEx.getMessage());
            msgEx.printStackTrace();
            return -1;
        } catch (IOException msgEx) {
            Logs.e(TAG, "DownloadSpeedTest: ERROR " + msgEx.getMessage());
            msgEx.printStackTrace();
            return -1;
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        // capture start download time
        long start = System.currentTimeMillis();

        try {
            URL downloadUrl = new URL(url);
            // This reuses urlConn. The HEAD connection was already disconnected in the first
            // finally block.
            urlConn = (HttpURLConnection) downloadUrl.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setConnectTimeout(GarmezaConstants.HTTP_TIMEOUT);
            urlConn.setReadTimeout(GarmezaConstants.HTTP_TIMEOUT);

            InputStream is = urlConn.getInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;
            // The body is read one byte at a time so the timing covers the full transfer. Its
            // length counts when the HEAD reply gave no size.
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
            if (is != null) {
                is.close();
            }

            // capture total download time
            long end = System.currentTimeMillis();
            long timepassed = end - start;
            float timepassedSeconds = (timepassed / 1000f);
            // The speed uses the HEAD Content-Length, or the bytes read when there was none.
            // Example: 500000 bytes in 2000 ms gives 2.0 s, then 250000 bytes/s, then 250 KB/s.
            if (contentLength == -1) {
                contentLength = sb.length();
            }
            float cSpeedOfData = (contentLength / timepassedSeconds) / 1000f; // kb/sec

            DebugLog("DownloadSpeedTest: time for url load: %.2f sec at %.2f kb/sec", timepassedSeconds, cSpeedOfData);

            return cSpeedOfData;
        } catch (MalformedURLException msgEx) {
            Logs.e(TAG, "DownloadSpeedTest: ERROR " + msgEx.getMessage());
            msgEx.printStackTrace();
        } catch (IOException msgEx) {
            Logs.e(TAG, "DownloadSpeedTest: ERROR " + msgEx.getMessage());
            msgEx.printStackTrace();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        return -1;
    }

    /**
     * The message is formatted only when Globals.debugLevel is above 0.
     */
    private static void DebugLog(String msg, Object... args) {
        if (Globals.debugLevel > 0) {
            Logs.v(TAG, String.format(msg, args));
        }
    }
}
