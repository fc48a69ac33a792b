/*
 * Holds one fixed-size binary frame of device and network fields and converts it to and from
 * bytes. The text fields are fixed-length byte arrays: setters fill them from UTF-8 strings, and
 * getters turn them back into strings that stop at the first zero byte. toByteArray writes a
 * 176-byte frame with little-endian ints, and parseFrame reads the same layout from recv, which
 * the byte-array constructor sets before parsing. The array sizes set in each constructor fix the
 * field widths for both directions.
 */
package com.talranex.common.network.wifi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class DataStruct
{
    public static final String UTF_8 = "UTF-8";
    
    public byte[] iPadID;
    
    public byte[] iPadName;
    public byte[] curApSSID;
    public byte[] serverIP;
    public byte[] expApSSID;
    public byte[] rtspIP;
    
    public int streaming;
    public int verified;
    
    public int cmd;
    
    /**
     * Buffer that parseFrame reads. Only the byte-array constructor replaces the default zeroed
     * array, so parsing a default instance yields zeros.
     */
    byte[] recv = new byte[2048];
    
    public DataStruct()
    {
        iPadID = new byte[33];
        iPadName = new byte[33];
        curApSSID = new byte[33];
        serverIP = new byte[16];
        expApSSID = new byte[33];
        rtspIP = new byte[16];
    }
    
    /**
     * Copies only the ID and name from the source. The other arrays and ints stay zeroed.
     */
    public DataStruct(DataStruct para2)
    {
        iPadID = new byte[33];
        iPadName = new byte[33];
        curApSSID = new byte[33];
        serverIP = new byte[16];
        expApSSID = new byte[33];
        rtspIP = new byte[16];
        System.arraycopy(para2.iPadID, 0, this.iPadID, 0, iPadID.length);
        System.arraycopy(para2.iPadName, 0, this.iPadName, 0, iPadName.length);
    }
    
    public DataStruct(byte[] para)
    {
        iPadID = new byte[33];
        iPadName = new byte[33];
        curApSSID = new byte[33];
        serverIP = new byte[16];
        expApSSID = new byte[33];
        rtspIP = new byte[16];
        // The caller's array is kept by reference. It must hold at least 176 bytes for every field
        // to be filled.
        recv = para;
        
        parseFrame();
    }
    
    public void setiPadID(String para)
    {
        byte[] is = para.getBytes(Charset.forName(UTF_8));
        // A longer value is cut to the field size. A 33-byte value leaves no trailing zero, so
        // getIpadID returns its first 32 bytes.
        System.arraycopy(is, 0, iPadID, 0, Math.min(is.length, iPadID.length));
    }
    
    public void setiPadName(String para)
    {
        byte[] tmp = para.getBytes(Charset.forName(UTF_8));
        System.arraycopy(tmp, 0, iPadName, 0, Math.min(tmp.length, iPadName.length));
    }
    
    public void setCurApSSID(String para)
    {
        byte[] als = para.getBytes(Charset.forName(UTF_8));
        System.arraycopy(als, 0, this.curApSSID, 0, Math.min(als.length, curApSSID.length));
    }
    
    public void setServerIP(String para)
    {
        byte[] als = para.getBytes(Charset.forName(UTF_8));
        System.arraycopy(als, 0, serverIP, 0, Math.min(para.length(), serverIP.length));
    }
    
    public void setExpApSSID(String para)
    {
        byte[] als = para.getBytes(Charset.forName(UTF_8));
        System.arraycopy(als, 0, expApSSID, 0, Math.min(als.length, expApSSID.length));
    }
    
    public void setRtspIP(String para)
    {
        byte[] als = para.getBytes(Charset.forName(UTF_8));
        System.arraycopy(als, 0, rtspIP, 0, Math.min(para.length(), rtspIP.length));
    }
    
    public byte[] toByteArray()
    {
        // A 4-byte cmd, six text fields, then verified and streaming, for 176 bytes in all. The
        // offsets are cmd 0, iPadID 4, iPadName 37, curApSSID 70, serverIP 103, expApSSID 119,
        // rtspIP 152, verified 168 and streaming 172.
        int i = 4 + 33 + 33 + 33 + 16 + 33 + 16 + 4 + 4;
        byte[] out = new byte[i];
        
        // toLH writes the low byte first, which matches the swap parseFrame applies when reading.
        System.arraycopy(toLH(cmd), 0, out, 0, 4);
        System.arraycopy(iPadID, 0, out, 0 + 4, 33);
        System.arraycopy(iPadName, 0, out, 0 + 4 + 33, 33);
        System.arraycopy(curApSSID, 0, out, 0 + 4 + 33 + 33, 33);
        System.arraycopy(serverIP, 0, out, 0 + 4 + 33 + 33 + 33, 16);
        System.arraycopy(expApSSID, 0, out, 0 + 4 + 33 + 33 + 33 + 16, 33);
        System.arraycopy(rtspIP, 0, out, 0 + 4 + 33 + 33 + 33 + 16 + 33, 16);
        System.arraycopy(toLH(verified), 0, out, 0 + 4 + 33 + 33 + 33 + 16 + 33 + 16, 4);
        System.arraycopy(toLH(streaming), 0, out, 0 + 4 + 33 + 33 + 33 + 16 + 33 + 16 + 4, 4);
        
        return out;
    }
    
    public String getExpSSID()
    {
        // The limit of 32 caps reads of a 33-byte field. For 16-byte fields, toStr stops at the
        // end of the array first.
        return toStr(expApSSID, 0, 32);
    }
    
    public String getServerIP()
    {
        return toStr(serverIP, 0, 32);
    }
    
    public String getRTSPIP()
    {
        return toStr(rtspIP, 0, 32);
    }
    
    public String getIpadID()
    {
        return toStr(iPadID, 0, 32);
    }
    
    public void parseFrame()
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(recv);
            DataInputStream dis = new DataInputStream(bais);
            
            // readInt assembles bytes big-endian, so the swap turns the bytes 01 00 00 00 into 1.
            cmd = int_EndianBigtoLittle(dis.readInt());
            // Each read fills up to the array's length, so the array sizes must match the widths
            // in toByteArray.
            dis.read(iPadID);
            dis.read(this.iPadName);
            dis.read(curApSSID);
            dis.read(serverIP);
            dis.read(expApSSID);
            dis.read(rtspIP);
            
            verified = int_EndianBigtoLittle(dis.readInt());
            streaming = int_EndianBigtoLittle(dis.readInt());
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            // On a buffer that is too short, readInt throws EOFException. It is only printed, and
            // fields read before it keep their new values.
            e.printStackTrace();
        }
    }
    
    private String toStr(byte[] data, int offset, int arraySize)
    {
        int i = 0;
        for (; i + offset < data.length; i++)
        {
            if (i >= arraySize)
                break;
            if (data[i + offset] == 0)
            {
                break;
            }
        }
        byte[] out = new byte[i];
        
        System.arraycopy(data, offset, out, 0, out.length);
        
        return new String(out, Charset.forName(UTF_8));
    }
    
    private static int int_EndianBigtoLittle(int paramInt)
    {
        // Reverses the byte order, so 0x01000000 becomes 0x00000001.
        byte[] arrByte = new byte[] { (byte)(0xFF & paramInt >> 24), (byte)(0xFF & paramInt >> 16), (byte)(0xFF & paramInt >> 8), (byte)(0xFF & paramInt) };
        return 0xFF & arrByte[0] | (0xFF & arrByte[1]) << 8 | (0xFF & arrByte[2]) << 16 | (0xFF & arrByte[3]) << 24;
    }
    
    public int vtolh(byte[] data, int offset)
    {
        int result = 0;
        // Sums up to four bytes from offset, low byte first, so {0x34, 0x12, 0, 0} gives 0x1234.
        for (int i = 0; i < data.length; i++)
        {
            if (i >= 4)
                return result;
            result += (data[(offset + i)] & 0xFF) << 8 * i;
        }
        return result;
    }
    
    private byte[] toLH(int n)
    {
        byte[] b = new byte[4];
        // Low byte first, so 0x1234 gives {0x34, 0x12, 0, 0}, the inverse of vtolh.
        b[0] = (byte)(n & 0xFF);
        b[1] = (byte)(n >> 8 & 0xFF);
        b[2] = (byte)(n >> 16 & 0xFF);
        b[3] = (byte)(n >> 24 & 0xFF);
        return b;
    }
}
