/*
 * Wraps a caller-supplied byte array as a control frame, where byte 0 is the head and bytes 1 and
 * 2 hold pix and frame. A checksum byte holds 255 minus the sum of the bytes after the head.
 */
package com.talranex.model;

import java.util.Arrays;

public class W5Data {

    private byte[] mControlData;

    public W5Data(byte[] bytes) {
        // The array is used in place, not copied, so zeroing also clears the caller's array.
        mControlData = bytes;
        Arrays.fill(mControlData, (byte) 0);
    }

    public void SetControlHead(byte ch) {
        mControlData[0] = ch;
    }

    /**
     * Sums bytes 1..len-2 as unsigned values and stores the low byte of 255 minus the sum at the
     * end. Example: sum 300 gives (-45) & 0xFF = 211.
     */
    public void SetControlCheckSum() {
        int iLen = mControlData.length;
        int checkSum = 0;

        // 首位为帧头，不参与运算，结果写入最后一位
        for (int i = 0; i < iLen - 2; i++) {
            checkSum += mControlData[i + 1] & 0xFF;
        }
        mControlData[iLen - 1] = (byte) ((255 - checkSum) & 0xFF);
    }

    /**
     * Copies the string's bytes to index 1 onward and writes the checksum right after them, so the
     * array needs length ≥ length + 2. Example: "AB" gives 65 + 66 = 131, and 124 is stored at
     * index 3.
     */
    public void SetControlCheckSum(String sta) {
        int iLen = sta.length();
        int checkSum = 0;

        for (int i = 0; i < iLen; i++) {
            mControlData[i + 1] = sta.getBytes()[i];
            checkSum += mControlData[i + 1] & 0xFF;
        }
        mControlData[iLen + 1] = (byte) ((255 - checkSum) & 0xFF);
    }

    public byte[] GetControlData() {
        return mControlData;
    }

    public void SetFrame(byte bFrame) {
        mControlData[2] = bFrame;
    }

    public void SetPix(byte bPix) {
        mControlData[1] = bPix;
    }

}
