package sdk.base.core.network;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends form requests over one Volley queue and hands each answer, with the caller's instance,
 * to a ResponseListener on the main thread.
 */
public final class HttpClient {
    public interface ResponseListener {
        void onResponse(boolean success, int code, String body, Object instance, Throwable error);
    }

    private static RequestQueue queue;
    private static int timeoutMs = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    private static int maxRetries = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
    private static float backoffMultiplier = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;

    private HttpClient() {}

    /** Starts the queue once; it needs no Context and caches nothing. */
    public static void initialize() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
    }

    public static void setTimeout(int seconds) {
        timeoutMs = seconds * 1000;
    }

    public static void setRetryPolicy(int retries, int backoff) {
        maxRetries = retries;
        backoffMultiplier = backoff;
    }

    /**
     * Sends params as a form: in the query string when get is true, else as a POST body.
     */
    public static void sendRequest(String url, boolean get, final HashMap<String, String> params, final Object instance, final ResponseListener listener) {
        if (get) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            url = builder.build().toString();
        }
        final int[] statusCode = {0};
        StringRequest request = new StringRequest(get ? Request.Method.GET : Request.Method.POST, url,
                body -> listener.onResponse(true, statusCode[0], body, instance, null),
                error -> listener.onResponse(false, error.networkResponse != null ? error.networkResponse.statusCode : 0,
                        error.networkResponse != null ? new String(error.networkResponse.data) : null, instance, error)) {
            @Override
            protected Map<String, String> getParams() {
                return get ? null : params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                statusCode[0] = response.statusCode;
                // An answer that names no charset is UTF-8 (Volley's own default is ISO-8859-1).
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                return Response.success(new String(response.data, Charset.forName(charset)), HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, backoffMultiplier));
        queue.add(request);
    }
}
