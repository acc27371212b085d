/*
 * Performs blocking HTTP GETs and form POSTs, first passing each URL through resolve so that all
 * traffic can be redirected to another server. sendRequest reads the whole body as UTF-8 text and
 * then disconnects; openStream leaves the stream open for the caller. Both record the status in
 * responseCode, so getResponseCode must be read after the call it refers to and before the next
 * call on the same instance.
 */
package velverix.network.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import velverix.context.utility.Logger;

/**
 * The SDK's HTTP calls over HttpURLConnection. Where the system property velverix.server is set
 * (e.g. http://127.0.0.1:8931), the scheme and host of every URL are replaced with it.
 */
public class HttpClient {

    /**
     * Shared by all instances; gates the request and response debug lines.
     */
    private static boolean debugEnabled = false;
    /**
     * Status of the latest call; -1 when no response code was obtained.
     */
    private int responseCode = -1;

    public HttpClient(Context context) {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    private static String resolve(String url) {
        String server = System.getProperty("velverix.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        int hostStart = url.indexOf("://");
        // A URL without a scheme separator is returned unchanged.
        if (hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + path;
    }

    /**
     * Sends params as the POST body (post true) or after the URL's "?" (post false) and returns
     * the body, or null when nothing could be read.
     */
    public String sendRequest(String url, String params, boolean post) {
        HttpURLConnection connection = null;
        // Reset first, so a failed call never reports the previous call's status.
        responseCode = -1;
        try {
            // For GET the params string is appended to the URL as it is, so it must carry its own
            // separator.
            String target = resolve(post ? url : url + params);
            if (debugEnabled) {
                Logger.debug("HttpClient " + (post ? "POST " : "GET ") + target);
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                // The body is sent UTF-8 encoded; params must not be null for a POST.
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            responseCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream; that stream can be null,
            // which gives a null body.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? null : readAll(in);
            if (debugEnabled) {
                Logger.debug("HttpClient response " + responseCode + " : " + body);
            }
            return body;
        } catch (Exception e) {
            if (debugEnabled) {
                Logger.debug("HttpClient failed : " + e);
            }
            return null;
        } finally {
            // Disconnect runs after the body has been read, on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a GET of the URL; the caller reads and closes the stream. getResponseCode tells how
     * the server answered.
     */
    public InputStream openStream(String url) {
        // Reset for the same reason as in sendRequest.
        responseCode = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            responseCode = connection.getResponseCode();
            // The connection is not disconnected here, and closing the returned stream is the
            // caller's job. Any failure returns null, with responseCode possibly still -1.
            return responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        } catch (Exception e) {
            return null;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        try {
            // read returns -1 at the end of the stream, which ends the loop; the stream is closed
            // even if a read throws.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two chunks still decodes correctly.
        return buffer.toString("UTF-8");
    }
}
