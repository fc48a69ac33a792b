/*
 * Full-screen activity that plays an RTSP stream onto a SurfaceView it creates itself. onCreate
 * reads the URL from the launching intent, and surfaceChanged builds and starts the client only
 * once the surface exists. surfaceDestroyed shuts the client down and clears it, so the next
 * surfaceChanged builds a fresh one.
 */
package com.quaverel.rtspclient;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;

public class SmartPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Static handle to the most recently created instance, reassigned in each onCreate and never
     * cleared here.
     */
    public static  SmartPlayerActivity mactivity;
    SurfaceView mSurfaceView;
    RtspClient mRtspClient = null;
    String fullString;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullString = getIntent().getStringExtra("RTSP_FULL_URL");
        mSurfaceView = new SurfaceView(this);
        SurfaceHolder holder=mSurfaceView.getHolder();
        holder.addCallback(this);
        setContentView(mSurfaceView);
        mactivity = this;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mRtspClient != null){
            mRtspClient.shutdown();
            mRtspClient = null;
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
       // The null check stops repeated size changes from starting a second client on the same
       // surface.
       if(mRtspClient == null) {
            // Without the RTSP_FULL_URL extra, a default URL is built from a host passed through
            // ETGlobal.fixedHost.
            mRtspClient = new RtspClient(fullString != null ? fullString : "rtsp://" + ETGlobal.fixedHost("192.168.30.21") + "/av0_1");
           Log.i("QuaveRel","play url " + fullString);
           mRtspClient.setSurfaceView(mSurfaceView);
           mRtspClient.start();
       }
    }
}
