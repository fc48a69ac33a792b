/*
 * An OkHttp interceptor whose limits come from its Builder and are copied once at construction.
 * intercept sends the same request again on each pass of its loop, discarding a failed response
 * before it sleeps and tries again.
 */
package com.talranex.common.network.wifi;

import com.calravex.hplayer.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tries a call up to executionCount times, waiting retryInterval ms between the tries. A try
 * that throws IOException or answers with an unsuccessful status is repeated; the last try's
 * outcome is returned or thrown.
 */
public class MyOkHttpRetryInterceptor implements Interceptor {
    private static final String TAG = "RetryInterceptor";

    private int executionCount;
    private long retryInterval;

    MyOkHttpRetryInterceptor(Builder builder) {
        this.executionCount = builder.executionCount;
        this.retryInterval = builder.retryInterval;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int tries = 0;
        while (true) {
            tries++;
            try {
                Response response = chain.proceed(request);
                // tries counts the current attempt. With executionCount 3, tries 1 and 2 retry,
                // and try 3 returns even a failing response. A count of 0 or less acts like 1.
                if (response.isSuccessful() || tries >= executionCount) {
                    return response;
                }
                Log.i(TAG, "try " + tries + " of " + request.url() + " answered " + response.code());
                // The discarded response must be closed so its connection is released before the
                // next proceed.
                response.close();
            } catch (IOException e) {
                if (tries >= executionCount) {
                    throw e;
                }
                Log.i(TAG, "try " + tries + " of " + request.url() + " failed: " + e.getMessage());
            }
            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers can still see it. The exception is
                // wrapped because intercept may only throw IOException.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while waiting to retry", e);
            }
        }
    }

    public static final class Builder {
        private int executionCount;
        private long retryInterval;

        public Builder() {
            // With these defaults a call makes at most three tries and waits at most two seconds
            // in total between them.
            executionCount = 3;
            retryInterval = 1000;
        }

        public MyOkHttpRetryInterceptor.Builder executionCount(int executionCount) {
            this.executionCount = executionCount;
            return this;
        }

        public MyOkHttpRetryInterceptor.Builder retryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        public MyOkHttpRetryInterceptor build() {
            return new MyOkHttpRetryInterceptor(this);
        }
    }
}
