/*
 * Wraps a single LoopJ form POST. post picks the client, encodes the map as request parameters and
 * reports both outcomes through the one handler method, passing the failure's Throwable as the
 * last argument and null on success.
 */
package com.alvolor.sharedlibs.oldNetworking;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

/**
 * Posts form parameters over LoopJ's client and hands the answer as text to the handler.
 */
public class KaHttpRequestLoopJ {
    /**
     * success tells which outcome occurred; object is the failure's Throwable, or null on success.
     */
    public interface KaHttpRequestStringResponseHandler {
        void onHttpRequestComplete(boolean success, int statusCode, String responseString, Object object);
    }

    /**
     * async picks LoopJ's asynchronous client; false posts on the calling thread.
     */
    public static void post(String url, boolean async, HashMap<String, String> params, final KaHttpRequestStringResponseHandler handler) {
        // With SyncHttpClient the call blocks, and the handler has already run by the time post
        // returns.
        AsyncHttpClient client = async ? new AsyncHttpClient() : new SyncHttpClient();
        client.post(url, new RequestParams(params), new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                handler.onHttpRequestComplete(true, statusCode, responseString, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.onHttpRequestComplete(false, statusCode, responseString, throwable);
            }
        });
    }
}
