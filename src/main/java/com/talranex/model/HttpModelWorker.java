/*
 * Runs one HTTP GET on its own thread and reports the outcome to a Handler as a Message. The
 * constructor builds a fresh Apache HttpClient whose plain http scheme uses port 8196 or 80,
 * depending on ETGlobal.isTW. run() assembles the query string from the name/value pairs and
 * executes the request with 5-second timeouts. It packs the url, query, body, server header and
 * version into the message Bundle. The connection manager is shut down at the end of run, so each
 * instance serves a single request.
 */
package com.talranex.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Because it extends Thread, start() runs run() on a new thread, while calling run() directly
 * executes it on the caller's thread.
 */
public class HttpModelWorker extends Thread implements Runnable {
    public interface callback {
        void success(String data);
        void fail(String msg);
    }

    public interface AsyncWorker {
        Object doInBackground(byte[] values);
    }

    private AsyncWorker mAsyncTask;

    private Handler mHandler;
    private String url;
    List<NameValuePair> httpparams;
    private DefaultHttpClient mHttpClient;
    /**
     * Static, so every new worker overwrites it. Each client still keeps the manager that was
     * passed to it at construction.
     */
    private static ThreadSafeClientConnManager cm;
    private HttpParams params;

    private static final String CHARSET = "UTF-8";

    public static final int MODELWORKER_RIGHT = 80;
    public static final int MODELWORKER_ERROR = 10;



    private W5Data mW5Data;
    public HttpModelWorker(String url, List<NameValuePair> httpparams,
                           android.os.Handler handler)
    {
        mHandler = handler;
        this.url = url;
        this.httpparams = httpparams;
        mAsyncTask = mAsyncTask;


        params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, CHARSET);

        // The pool allows at most 60 connections in total and 30 per route.
        ConnManagerParams.setMaxTotalConnections(params, 60);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // The port registered here is the default used for http URLs that carry no explicit port.
        if (ETGlobal.isTW) {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 8196));
        } else {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
        }
        cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        mHttpClient = new DefaultHttpClient(cm, params);
    }



    @Override
    public void run() {
        String httpTmpStr = "";
        // Starts true and turns false after the first pair, including a "tw" pair. So action=get
        // then id=3 gives "action=get&id=3", tw "abc" then action=get gives "abcaction=get", and
        // action=get then tw "x" gives "action=getx".
        boolean once = true;

        Message msg = Message.obtain();
        Bundle data = new Bundle();
        msg.what = MODELWORKER_RIGHT;

        String requestUrl = url;
        if ((httpparams != null)) {
            for (NameValuePair pair : httpparams) {
                // a "tw" parameter contributes only its raw value, without a separator
                if ("tw".equals(pair.getName()))
                    httpTmpStr += pair.getValue();
                else {
                    if (!once)
                        httpTmpStr += "&";
                    httpTmpStr += pair.getName() + "=" + pair.getValue();
                }
                once = false;
            }
            requestUrl = url + (ETGlobal.getmHost().equals(url) ? "/?" : "?")
                    + httpTmpStr;
        }

        // The Bundle stores the original url, not requestUrl.
        data.putString("url", this.url);
        data.putString("params", httpTmpStr);

        Log.i("HttpCamera", "requesting url: "+ requestUrl);

        HttpGet httpget = new HttpGet(requestUrl);

        HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 5000);

        try {
            HttpResponse response = mHttpClient.execute(httpget);
            // Any non-2xx status is turned into an IOException, so the message is sent as
            // MODELWORKER_ERROR.
            if (response.getStatusLine().getStatusCode() / 100 != 2)
                throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
            String xml = EntityUtils.toString(response.getEntity(), "utf-8");

            // check response url.
            if (!ETGlobal.getmHost().equals(requestUrl)) {
                data.putString("data", xml);
            }

            if (requestUrl.contains("action=command_ng")) {
                Log.i("HttpCamera", "requesting url result: " + xml);
            }



            String ret = "";

            // The header's toString gives the whole "name: value" line, so "head" holds text such
            // as "Server: …", or "" when no server header is present.
            if (response.getFirstHeader("server") != null)
                ret = response.getFirstHeader("server").toString();
            data.putString("head", ret);
            if ("Server: OstecWireless"
                   .equals(response.getFirstHeader("server") != null
                            ? response.getFirstHeader("server").toString()
                            : "")) {
                // For that server a Ver header is required. For example, "Ver: 1.2.3" becomes
                // "1.2.3", and a missing header throws and the run reports MODELWORKER_ERROR.
                ret = response.getFirstHeader("Ver").toString().toLowerCase()
                       .trim();
                ret = ret.replace("ver:", "").trim();
                data.putString("ver", ret);
            }

            // The Bundle is attached only on success, so an error message carries no data.
            msg.setData(data);

        } catch (ClientProtocolException e) {
            msg.what = MODELWORKER_ERROR;
        } catch (IOException e) {
            msg.what = MODELWORKER_ERROR;
            e.printStackTrace();
        } catch (Exception e) {
            msg.what = MODELWORKER_ERROR;
            e.printStackTrace();
        } finally {
            // Runs on both success and failure and closes every pooled connection, leaving the
            // client unusable afterwards.
            mHttpClient.getConnectionManager().shutdown();
        }

        // With no handler, the result is dropped.
        if (mHandler != null)
            mHandler.sendMessage(msg);
    }
}
