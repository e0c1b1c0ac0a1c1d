/*
 * One shared client over HttpURLConnection. Every public call goes through request(), which
 * applies the instance's timeouts and non-null headers and writes an optional UTF-8 form body.
 * request() rejects any status outside 200 to 299 and returns the whole body decoded as UTF-8.
 * encode() builds the key=value pairs joined by '&' that serve both as query parameters and as
 * POST forms.
 */
package app.vpn.util.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's HTTP client. Failures throw SocketTimeoutException or ConnectException as the
 * connection raises them; a status other than 2xx throws an IOException whose message is the
 * status code, which is what VpnHelper.getErrorCode reads.
 */
public class HttpClient {
    /**
     * Timeouts in milliseconds. They are public fields of the shared instance, so a change affects
     * every caller.
     */
    public int connectTimeout = 10000;
    public int readTimeout = 15000;

    private static final HttpClient INSTANCE = new HttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /** GET with the given request headers (may be null). */
    public String fetchUrl(String url, Map<String, String> headers) throws IOException {
        return request("GET", url, headers, null);
    }

    /** GET with params appended to the query string, encoded in charset (UTF-8 when null). */
    public String fetchUrlWithParams(String url, Map<String, String> params, Map<String, String> headers,
                                     String charset) throws IOException {
        String query = encode(params, charset);
        if (query.length() > 0) {
            // Joins with '&' when the URL already has a query, otherwise with '?'. For example,
            // "a?x=1" with {y: 2} becomes "a?x=1&y=2". An empty or null map leaves the URL
            // unchanged.
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return request("GET", url, headers, null);
    }

    public String get(String url, Map<String, String> headers) throws IOException {
        return request("GET", url, headers, null);
    }

    /** POST of a url-encoded form. */
    public String post(String url, Map<String, String> form, Map<String, String> headers) throws IOException {
        // The form is always encoded as UTF-8 here, matching the bytes that request() writes.
        return request("POST", url, headers, encode(form, null));
    }

    public static String encode(Map<String, String> params, String charset) throws IOException {
        String enc = charset == null ? "UTF-8" : charset;
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries are joined in the map's iteration order. A null value is sent as an
                // empty string, so {k: null} gives "k=".
                if (sb.length() > 0) sb.append('&');
                // URLEncoder uses form encoding, so a space becomes '+'.
                sb.append(URLEncoder.encode(e.getKey(), enc)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), enc));
            }
        }
        return sb.toString();
    }

    private String request(String method, String url, Map<String, String> headers, String form)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (e.getValue() != null) conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // A 404, for example, throws IOException("404"). Any 3xx answer that reaches this
            // check fails too.
            if (code < 200 || code >= 300) {
                throw new IOException(String.valueOf(code));
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads in 4 KB chunks until the end of the stream and keeps the whole body in memory.
            for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs after success and after failure, releasing the connection after every call.
            conn.disconnect();
        }
    }
}
