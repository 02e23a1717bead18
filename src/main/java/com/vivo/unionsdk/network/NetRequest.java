/*
 * Sends form-encoded POST requests on the shared worker pool and reports each outcome through a
 * DataLoadListener, whose callbacks therefore run on that worker thread. The URL is resolved
 * first, then the form is posted with ten-second connect and read timeouts. A non-2xx status, an
 * I/O error or a body the parser rejects each become a DataLoadError. A parsed answer goes to
 * onDataLoadSucceeded.
 */
package com.vivo.unionsdk.network;

import android.text.TextUtils;

import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.SafetyTask;
import com.vivo.unionsdk.utils.ThreadUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to the server on a worker thread and hands the parsed answer to the listener.
 * When the system property {@code unionsdk.server} is set, its scheme and host replace those of
 * every URL.
 */
public class NetRequest {

    public static final String SERVER_PROPERTY = "unionsdk.server";

    private static final String TAG = "NetRequest";

    public static void request(final String url, final HashMap<String, String> params,
            final DataLoadListener listener, final DataParser parser) {
        // SafetyTask logs anything thrown from post, including a throw from onDataLoadSucceeded,
        // which is called outside the catch blocks.
        ThreadUtils.runOnWorkerThread(new SafetyTask() {
            @Override
            public void doTask() {
                post(url, params, listener, parser);
            }
        });
    }

    private static URL resolve(String url) throws Exception {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return new URL(url);
        }
        return new URL(new URL(server), new URL(url).getFile());
    }

    private static void post(String url, HashMap<String, String> params, DataLoadListener listener,
            DataParser parser) {
        // Stays 0 when the failure comes before a response code is read, such as a refused
        // connection.
        int status = 0;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) resolve(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(params).getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // Only 2xx goes on; a 404, for one, is reported with code 404 and no body is read.
            if (status < 200 || status > 299) {
                listener.onDataLoadFailed(new DataLoadError(status, "HTTP status " + status));
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            LOG.e(TAG, "request failed: " + url, e);
            listener.onDataLoadFailed(new DataLoadError(status, String.valueOf(e)));
            return;
        }
        LoadResult result;
        // Parsing sits in its own try so that a 200 with a non-JSON body is reported with status
        // 200, not 0.
        try {
            result = parser.parseData(new JSONObject(body));
        } catch (Exception e) {
            LOG.e(TAG, "bad answer from " + url, e);
            listener.onDataLoadFailed(new DataLoadError(status, String.valueOf(e)));
            return;
        }
        listener.onDataLoadSucceeded(result);
    }

    private static String encode(Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        // HashMap order decides field order, and a null value is sent as empty, so {"a": null,
        // "b": "x y"} can give "a=&b=x+y".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
