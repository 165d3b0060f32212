/*
 * Sends GET and POST requests through one shared OkHttpClient and hands each outcome to a
 * Handler.Callback on the main thread. doGet puts the params in the query string and doPost puts
 * them in a form body. Both pass the built Request to enqueue, which runs it asynchronously. reply
 * then wraps the result in a Message whose what tells success from error.
 */
package app.call;

import android.os.Handler;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP through OkHttp. The callback runs on the main thread with OKHTTP_CALLBACK_OK and the body,
 * or OKHTTP_CALLBACK_ERROR and the error text.
 */
public class HttpClient {
    public static HttpClient instance;
    /**
     * One client for all requests, so they share OkHttp's connection pool and dispatcher.
     */
    public OkHttpClient client = new OkHttpClient();

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void doGet(String url, Map<String, String> params, Handler.Callback callback) {
        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, before anything
        // is queued; null params send the URL unchanged.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        enqueue(new Request.Builder().url(builder.build()).build(), callback);
    }

    public void doPost(String url, Map<String, String> params, Handler.Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        enqueue(new Request.Builder().url(url).post(body.build()).build(), callback);
    }

    private void enqueue(Request request, Handler.Callback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getMessage may be null, and that null becomes the Message's obj.
                reply(callback, Constants.OKHTTP_CALLBACK_ERROR, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string before close; a non-2xx response still delivers its
                // body, only with OKHTTP_CALLBACK_ERROR.
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                reply(callback, response.isSuccessful() ? Constants.OKHTTP_CALLBACK_OK : Constants.OKHTTP_CALLBACK_ERROR, body);
            }
        });
    }

    private void reply(Handler.Callback callback, int what, String obj) {
        // With no callback the request is still made and its result is dropped.
        if (callback != null) {
            PNUtils.runOnUI(() -> callback.handleMessage(PNUtils.obtain(what, obj)));
        }
    }
}
