/*
 * Holds a command code and two zeroed 10-byte packets that setters fill field by field; each
 * checksum setter reads the other fields, so call it last. Getters return the live arrays.
 */
package com.talranex.common.network.data;

import java.util.Arrays;

public class ETData {
	private int mCmd;
	private byte[] mControlData = new byte[10];
	private byte[] mCameraData = new byte[10];

	public ETData() {
		// 初始化控制数据
		Arrays.fill(mControlData, (byte) 0);
		Arrays.fill(mCameraData, (byte) 0);
	}

	public byte[] GetCameraData() {
		return mCameraData;
	}

	public int GetCmd() {
		return mCmd;
	}

	public byte[] GetControlData() {
		return mControlData;
	}

	public void SetB2E(byte b) {
		mControlData[4] = b;
	}

	public void SetCameraCheckSum() {
		// Stores 0xFF minus bytes 1 and 2, truncated to a byte; e.g. pix 0x10 and frame 0x20 give
		// 0xCF.
		mCameraData[3] = (byte) (0xFF - mCameraData[1] - mCameraData[2]);
	}

	public void SetCameraHead(byte b) {
		mCameraData[0] = b;
	}

	public void SetCmd(int cmd) {
		mCmd = cmd;
	}

	public void SetControlCheckSum() {
		// Writes byte 0 minus bytes 1 through 7, modulo 256, into byte 8; e.g. head 0x55 with only
		// gas 0x10 set gives 0x45.
		mControlData[8] = (byte) ((mControlData[0] - mControlData[1]
				- mControlData[2] - mControlData[3] - mControlData[4]
				- mControlData[5] - mControlData[6] - mControlData[7]));
	}

	public void SetControlHead(byte b) {
		mControlData[0] = b;
	}

	public void SetFrame(byte b) {
		mCameraData[2] = b;
	}

	public void SetGas(byte b) {
		mControlData[2] = b;
	}

	public void SetGyrate(byte b) {
		mControlData[3] = b;
	}

	public void SetL2R(byte b) {
		mControlData[5] = b;
	}

	public void SetPass(byte b) {
		mControlData[1] = b;
	}

	public void SetPix(byte b) {
		mCameraData[1] = b;
	}

	public void SetTrimGyrate1(byte b) {
		mControlData[6] = b;
	}

	public void SetTrimGyrate2(byte b) {
		mControlData[7] = b;
	}
}
