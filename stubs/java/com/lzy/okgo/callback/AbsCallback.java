// Stand-in for OkGo's AbsCallback (com.lzy.okgo.callback), which is not served: turns the raw
// response into T on the network thread and receives the outcome on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {

    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }
}
