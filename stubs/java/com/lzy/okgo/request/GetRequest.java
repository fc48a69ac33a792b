// Stand-in for OkGo's GetRequest (com.lzy.okgo.request), which is not served: an HTTP GET through
// okhttp3, tried again up to OkGo's retry count on a transport error; the callback's
// convertResponse runs on the network thread, onSuccess/onError on the main thread.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class GetRequest<T> {
    private final String url;
    private Object tag;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void execute(final AbsCallback<T> callback) {
        final Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (tag != null) {
                builder.tag(tag);
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            deliver(callback, Response.<T>error(e, null));
            return;
        }
        enqueue(request, callback, 0);
    }

    private void enqueue(final Request request, final AbsCallback<T> callback, final int tries) {
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled() && tries < OkGo.getInstance().getRetryCount()) {
                    enqueue(request, callback, tries + 1);
                    return;
                }
                deliver(callback, Response.<T>error(e, null));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliver(callback, Response.<T>error(
                                new IOException("HTTP " + response.code() + " " + response.message()), response));
                        return;
                    }
                    T body = callback.convertResponse(response);
                    deliver(callback, Response.success(body, response));
                } catch (Throwable t) {
                    deliver(callback, Response.<T>error(t, response));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliver(final AbsCallback<T> callback, final Response<T> response) {
        // Only onSuccess or onError is posted, unlike OkGo, whose callbacks also get onStart
        // before the request and onFinish after the result.
        OkGo.getInstance().getDelivery().post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccessful()) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }
}
