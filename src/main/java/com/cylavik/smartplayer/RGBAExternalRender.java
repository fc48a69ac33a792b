/*
 * Serves as an RGBA frame sink for the video engine, exposing one plane whose rows are width * 4
 * bytes. When the engine reports a new frame size, the class allocates a direct buffer that the
 * engine fills through getNTPlaneByteBuffer. After each frame, if needScreenShot is set, the frame
 * is copied into an ARGB_8888 bitmap under a write lock, and getScreenShot reads it under the
 * matching read lock. The remaining helpers turn packed 3-byte RGB data into opaque ARGB pixels
 * and bitmaps.
 */
package com.cylavik.smartplayer;

import android.graphics.Bitmap;

import com.calravex.hplayer.util.Log;
import com.videoengine.NTExternalRender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RGBAExternalRender implements NTExternalRender {
	
	private final static String TAG 					= "RGBAExternalRender";

	/**
	 * These three fields change only in onNTFrameSizeChanged; row_bytes_ is the stride reported
	 * for plane 0, e.g. width 1280 gives 5120.
	 */
	private int width_ 									= 0;
	private int height_ 								= 0;
	private int row_bytes_ 								= 0;
	private ByteBuffer s0_ 								= null;
	
	/**
	 * The locks are static, so every instance of this class shares one lock around its screenShot.
	 */
	static ReentrantReadWriteLock rwl 					= new ReentrantReadWriteLock();
	static Lock r 										= rwl.readLock();
	static Lock w 										= rwl.writeLock();
	/**
	 * Checked before the copy and again inside the write lock; while false, no bitmap is built.
	 */
	public boolean needScreenShot 						= false;
	private Bitmap screenShot 							= null;

	/**
	 * Returns the last captured bitmap, or null before any capture.
	 */
	public Bitmap getScreenShot() {
		synchronized (RGBAExternalRender.class) {
			r.lock(); // 获取读锁
			try {
				return screenShot;
			} finally {
				r.unlock(); // 释放读锁
			}
		}
	}
	
	@Override
	public int getNTFrameFormat() 
	{
		return 1;
	}
	
	@Override
	public void onNTFrameSizeChanged(int width, int height) 
	{
		width_ = width;
		height_ = height;
		row_bytes_ = width_ * 4;
		
		Log.i(TAG, "RGBAExternalRender::onNTFrameSizeChanged width_:"+width_+ " height_:"+height_);
		
		// Sized row_bytes_ * height_, e.g. 1280x720 gives 3,686,400 bytes; each size change
		// replaces the buffer handed out earlier.
		s0_ = ByteBuffer.allocateDirect(row_bytes_ * height_);		
	} 
	
	@Override
	public ByteBuffer getNTPlaneByteBuffer(int index) 
	{
		// Only plane 0 exists; any other index is logged and yields null here and 0 from
		// getNTPlanePerRowBytes.
		if (index == 0) {
			return s0_;
		}
		else {
			Log.e(TAG, "RGBAExternalRender::getNTPlaneByteBuffer index error:"+index);
		}
		
		return null;
	}
	
	@Override
	public int getNTPlanePerRowBytes(int index) 
	{
		if (index == 0) {
			return row_bytes_;
		}
		else {
			Log.e(TAG, "RGBAExternalRender::getNTPlanePerRowBytes index error:"+index);
		}
		return 0;
	}
	
	
	@Override
	public void onNTRenderFrame(int width, int height, long timeStamp) 
	{
		if (s0_!=null && needScreenShot){
			((Buffer) s0_).rewind();

			byte[] bb = new byte[16];
			s0_.get(bb);

			w.lock(); // 获取写锁
			try {
				// Re-checked under the lock; if the flag was cleared, the held bitmap is dropped
				// instead.
				if(needScreenShot) {
			// Uses the width and height passed with this frame rather than the stored width_ and
			// height_.
			screenShot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			screenShot.copyPixelsFromBuffer(ByteBuffer.wrap(s0_.array()));
				}else{
					screenShot = null;
				}
			} finally {
				w.unlock(); // 释放写锁
			}
		}
	}

	public Bitmap rgb2Bitmap(byte[] buffer, int width, int height) {

		int[] colors = convertByteToColor(buffer);
		if (colors == null) {
			return null;
		}

		return Bitmap.createBitmap(colors, 0, width, width, height,
				Bitmap.Config.ARGB_8888);
	}

	// Packs every 3 bytes into one opaque ARGB pixel; a trailing partial group becomes opaque black.
	public int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if (size == 0) {
			return null;
		}

		boolean hasRemainder = false;
		if (size % 3 != 0) {
			hasRemainder = true;
		}

		// Example: 7 bytes give 3 pixels, with the first two taken from bytes 0 to 5 and the last
		// left black.
		int[] color = new int[(size / 3) + (hasRemainder ? 1 : 0)];

		int red, green, blue;

		if (hasRemainder == false) {
			for (int i = 0; i < color.length; ++i) {
				red = convertByteToInt(data[i * 3]);
				green = convertByteToInt(data[i * 3 + 1]);
				blue = convertByteToInt(data[i * 3 + 2]);
				color[i] = (red << 16) | (green << 8) | blue | 0xff000000;
			}
		} else {
			for (int i = 0; i < color.length - 1; ++i) {
				red = convertByteToInt(data[i * 3]);
				green = convertByteToInt(data[i * 3 + 1]);
				blue = convertByteToInt(data[i * 3 + 2]);
				color[i] = (red << 16) | (green << 8) | blue | 0xff000000;
			}

			color[color.length - 1] = 0xff000000;
		}

		return color;
	}

	public int convertByteToInt(byte data) {

		// Returns the unsigned value of the byte, e.g. byte -1 gives 15 * 16 + 15 = 255.
		int heightBit = (data >> 4) & 0x0F;
		int lowBit = 0x0F & data;

		return heightBit * 16 + lowBit;
	}
}
