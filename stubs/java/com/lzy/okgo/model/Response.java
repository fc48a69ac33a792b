// Stand-in for OkGo's Response (com.lzy.okgo.model), which is not served: the converted body or
// the exception of one call, with the raw okhttp3 response when there was one.
package com.lzy.okgo.model;

public final class Response<T> {
    private final T body;
    private final Throwable throwable;
    private final okhttp3.Response rawResponse;

    private Response(T body, Throwable throwable, okhttp3.Response rawResponse) {
        this.body = body;
        this.throwable = throwable;
        this.rawResponse = rawResponse;
    }

    public static <T> Response<T> success(T body, okhttp3.Response rawResponse) {
        return new Response<>(body, null, rawResponse);
    }

    public static <T> Response<T> error(Throwable throwable, okhttp3.Response rawResponse) {
        return new Response<>(null, throwable, rawResponse);
    }

    public boolean isSuccessful() {
        return throwable == null;
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return throwable;
    }

    public String message() {
        return rawResponse == null ? null : rawResponse.message();
    }
}
