/*
 * Runs one background pass that passes a 1500-byte buffer, prefilled in the constructor, to an
 * optional AsyncWorker and posts the result to a Handler. Success sends what = MODELWORKER_RIGHT
 * with "data" holding the worker's String, or the raw buffer when there is no worker. Any
 * exception sends what = MODELWORKER_ERROR with the exception text as bytes and clears
 * ETGlobal.ip.
 */
package com.talranex.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;

import java.util.Arrays;

public class ModelWorker extends Thread implements Runnable {
	public interface AsyncWorker {
		public Object doInBackground(byte[] s);
	}

	public final static int MODELWORKER_RIGHT = 80;

	public final static int MODELWORKER_ERROR = 10;

	private W5Data mW5Data;

	private Handler mHandler;

	private byte[] buffer = new byte[1500];

	private AsyncWorker mAsyncTask;

	public ModelWorker(W5Data data, Handler mHandler, AsyncWorker asyncTask) {
		this.mHandler = mHandler;
		this.mW5Data = data;
		this.mAsyncTask = asyncTask;
		Arrays.fill(buffer, (byte) 0xDC);
	}

	@Override
	public void run() {
		Message msg = Message.obtain();
		Bundle bd = new Bundle();
		msg.what = MODELWORKER_RIGHT;
		try {
			if (ETGlobal.sIsDebug) {
				Log.v("read", Arrays.toString(buffer));
			}
			if (mAsyncTask != null) {
				// The cast requires doInBackground to return a String or null; any other type
				// throws ClassCastException and takes the error branch.
				String json = (String) mAsyncTask.doInBackground(buffer);
				bd.putString("data", json);
			} else {
				bd.putByteArray("data", buffer);
			}
			msg.setData(bd);
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			ETGlobal.ip = "";
			// The message and bundle built above are reused, so "data" is overwritten and what is
			// switched from the success code.
			bd.putByteArray("data", e.toString().getBytes());
			msg.setData(bd);
			msg.what = MODELWORKER_ERROR;

			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
			Log.i("ModelWorker", "---- localException " + e.getMessage());
		}
	}
}
