/*
 * Tests the retry interceptor against a JDK HttpServer on a free loopback port that answers 500 to
 * its first failFirst requests and 200 after that. Each test sets failFirst, builds a client whose
 * only retrying comes from the interceptor, and then checks how many requests reached the server,
 * how long the calls took, and what the caller finally got.
 */
package com.talranex.common.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// the unit alone, without the app's start-up (KoPaApplication)
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyOkHttpRetryInterceptorTest {
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile int failFirst;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The counter goes up before the comparison, so with failFirst 2 the first and second
            // requests get 500 and the third gets 200.
            int code = hits.incrementAndGet() <= failFirst ? 500 : 200;
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private OkHttpClient client(int count, long interval) {
        // OkHttp's own reconnect is turned off, so every extra hit the server counts comes from
        // the interceptor.
        return new OkHttpClient.Builder().retryOnConnectionFailure(false)
                .addInterceptor(new MyOkHttpRetryInterceptor.Builder().executionCount(count).retryInterval(interval).build())
                .build();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/input_0.json";
    }

    @Test
    public void retriesUntilTheCameraAnswers() throws Exception {
        failFirst = 2;
        long start = System.currentTimeMillis();
        try (Response r = client(3, 200).newCall(new Request.Builder().url(url()).build()).execute()) {
            assertEquals(200, r.code());
        }
        assertEquals(3, hits.get());
        // Three tries have two waits of 200 ms between them, so the call is expected to take at
        // least 400 ms.
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    @Test
    public void givesUpAfterExecutionCountTries() throws Exception {
        failFirst = 10;
        try (Response r = client(2, 10).newCall(new Request.Builder().url(url()).build()).execute()) {
            // Once the two tries are used up, the last 500 response comes back to the caller
            // instead of an exception.
            assertEquals(500, r.code());
        }
        assertEquals(2, hits.get());

        int closed;
        // Binding port 0 and closing the socket at once leaves a port where nothing listens, so
        // every connection attempt is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            client(3, 10).newCall(new Request.Builder().url("http://127.0.0.1:" + closed + "/").build()).execute();
            fail("no camera there");
        } catch (IOException expected) {
            // thrown by the last try
        }
    }
}
