package apps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Synchronous HTTP requests to the cloud; callers run them on worker threads. Each request leaves
 * the response body in httpResponseResult ("" when there is none) and returns one of:
 * 0 ok; -1 the server did not answer 200; -2 protocol error; -3 the URL could not be parsed;
 * -4 any other I/O error, such as no connection or a timeout.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final int TIMEOUT_MS = 10 * 1000;

    public String httpResponseResult = "";
    private Context mContext;

    public HttpUtil() {
    }

    public HttpUtil(Context context) {
        mContext = context;
    }

    /**
     * method is "post" or "get" in any case. params is a form string "k=v&k=v" taken as given:
     * the body of a POST, or the query of a GET.
     */
    public int httpReq(String method, String url, String params) {
        if ("get".equalsIgnoreCase(method)) {
            String getUrl = url;
            if (params != null && params.length() > 0) {
                getUrl = url + (url.indexOf('?') == -1 ? "?" : "&") + params;
            }
            return request("GET", getUrl, null, null);
        }
        return request("POST", url, params, "application/x-www-form-urlencoded; charset=UTF-8");
    }

    /**
     * GET of a URL that already carries its query.
     */
    public int httpGetReq(String url) {
        return request("GET", url, null, null);
    }

    /**
     * POST with a JSON text as body.
     */
    public int httpPostWithJSON(String url, String json) {
        return request("POST", url, json, "application/json; charset=UTF-8");
    }

    /**
     * True when the device has an available network. Without a context it reports none.
     */
    public boolean isNetworkConnected() {
        if (mContext != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    private int request(String method, String url, String body, String contentType) {
        httpResponseResult = "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.w(TAG, method + " " + url + " answered " + code);
                return -1;
            }
            httpResponseResult = readAll(conn.getInputStream());
            return 0;
        } catch (MalformedURLException e) {
            Logger.e(TAG, method + " " + url + ": " + e);
            return -3;
        } catch (ProtocolException e) {
            Logger.e(TAG, method + " " + url + ": " + e);
            return -2;
        } catch (IOException e) {
            Logger.e(TAG, method + " " + url + ": " + e);
            return -4;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int len; (len = in.read(buf)) != -1; ) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
