/*
 * Turns raw RTP datagrams into parsed packets for a subclass. receiveData queues each buffer from
 * the caller's thread, and one loop posted to a private HandlerThread takes the buffers in arrival
 * order. It stores the current one in the shared buffer field and has unpackData decode the
 * header, skip CSRCs, extension and padding, convert the timestamp to milliseconds and flag
 * sequence gaps. The result goes to recombinePacket on that same thread. stop ends the loop by
 * setting the flag and interrupting the blocked take, while the private reordering helpers keep
 * their own expected-sequence state in seqExpt and m_seqBufs.
 */
package com.quaverel.rtspclient.RtspClinet.Stream;

import android.os.Handler;
import android.os.HandlerThread;

import com.calravex.hplayer.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues received RTP packets, parses their headers on a background
 * HandlerThread and hands each parsed packet to {@link #recombinePacket}.
 */
public abstract class RtpStream {

    protected static final int TRACK_VIDEO = 1 ;
    protected static final int TRACK_AUDIO = 2 ;
    private static final String tag = "RtspStream";

    private byte[] buffer ;
    /**
     * Sequence number of the previously decoded packet; while it is 0, the next packet always
     * counts as in order.
     */
    private int pckNum = 0 ;
    /**
     * Unbounded, so put never waits for capacity; it is the only hand-off between the receiving
     * thread and the decoding loop.
     */
    private LinkedBlockingQueue<bufferUnit> bufferQueue = new LinkedBlockingQueue<bufferUnit>();
    private List<StreamPacks> m_seqBufs = new ArrayList<StreamPacks>();
    /**
     * -1 means nothing is expected yet; the first packet passed to checkExpecting sets it.
     */
    private int seqExpt = -1 ;
    /**
     * Packets buffered for reordering beyond this count trigger a skip of the expected number.
     */
    private int maxQsize = 100 ;
    long lastPts = 0 ; 
    private HandlerThread thread;
    private boolean isStoped;
    private Handler mHandler;
    /**
     * The thread is started first because its looper must exist before the Handler is built;
     * unpackThread then occupies that thread with its loop until stop.
     */
    public RtpStream() {
    	thread =  new HandlerThread("RtpStreamThread");
    	thread.start();
    	mHandler = new Handler(thread.getLooper());
        unpackThread();
        isStoped = false;
    }

    /**
     * The array itself is queued, not a copy, so its contents must stay unchanged until the loop
     * has decoded it.
     */
    public void receiveData(byte[] buffer, int len){
        bufferUnit tmpUnit = new bufferUnit();
        tmpUnit.data = buffer;
        tmpUnit.len = len;

        try {
            // An interrupt while putting drops this packet without notice.
            bufferQueue.put(tmpUnit);
        } catch (InterruptedException e) {
        }
    }

    private void unpackThread(){
        mHandler.post(new Runnable() {
            public void run() {
                // take blocks while the queue is empty; stop interrupts this thread, the
                // InterruptedException is logged, and the loop then rereads isStoped and exits.
                while(!isStoped)
                {
                    try {
                        bufferUnit recvData = bufferQueue.take();
                        buffer = recvData.data;
                        unpackData();
                    } catch (InterruptedException e) {
                        Log.i(tag, "wait the new data into the queue..");
                    }
                }

                // This clean-up runs on the loop thread once stop has set the flag.
                buffer = null;
                bufferQueue.clear();
            }
        });
    }
    
    
   /**
    * Quitting the looper alone cannot end the posted Runnable, which blocks in take; the interrupt
    * below wakes it so it sees isStoped and leaves.
    */
   public void stop(){
	   isStoped = true;
	   thread.getLooper().quit();
	   try {
		Thread.sleep(100);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	   bufferQueue.clear();
	   buffer = null;
	   try{
		   thread.interrupt();
		   Log.i("TAG_THREAD_END", "RtpStream finish before");
		   thread.quitSafely();
		   Log.i("TAG_THREAD_END", "RtpStream finish");
		}catch(Exception e){
			e.printStackTrace();
		}
	   
   }

    //检验包序
    private Boolean checkExpecting(int sequenceNum)
    {
        // The first packet seen adopts its own number as the expected one, so it is always
        // accepted.
        if(seqExpt == -1)
        {
            //first frame
            seqExpt = sequenceNum;
            return true;
        }
        else
        {
            //if sequenceNum is the expect frame
            if(sequenceNum == seqExpt)
            {
                return true;
            }
            else
                return false;
        }
    }

    private void increaseExpect()
    {
        seqExpt++;
        // Keeps the counter below 65535 by wrapping with modulo.
        seqExpt = seqExpt%65535;
    }

    private StreamPacks checkExpectingInQueue()
    {
        // Linear scan that removes and returns the first buffered packet whose number equals
        // seqExpt, or null if none does.
        Iterator<StreamPacks> itr = m_seqBufs.iterator();
        while(itr.hasNext())
        {
            StreamPacks tmpPkt = itr.next();
            if(tmpPkt.sequenceNumber == seqExpt)
            {
                itr.remove();
                Log.i(tag, "InQueue found: "+tmpPkt.sequenceNumber);
                return tmpPkt;
            }
        }

        return null;
    }

    private Boolean checkQueOverRun()
    {
        // True from 101 buffered packets on.
        if(m_seqBufs.size()>maxQsize)
            return true;
        else
            return false;
    }

    /**
     * Delivers packets in sequence order: the expected one goes out at once, any other is
     * buffered, then buffered packets are drained while they match the next number. Example:
     * expecting 5, receiving 7 and then 6 buffers both; when 5 arrives, 5, 6 and 7 go out and 8
     * becomes expected.
     */
    private void reorderPacks(StreamPacks packet)
    {
        if(checkExpecting(packet.sequenceNumber))
        {
            recombinePacket(packet);
            increaseExpect();
        }
        else
        {
            m_seqBufs.add(packet);
            Log.i(tag, "add to que: "+packet.sequenceNumber+" : "+seqExpt);
        }

        StreamPacks inQuePkt = null;

        while((inQuePkt = checkExpectingInQueue()) != null)
        {
            recombinePacket(inQuePkt);
            increaseExpect();
        }

        // Skipping one expected number on overflow stops a lost packet from holding back delivery
        // forever; the skip happens at most once per call.
        if(checkQueOverRun())
        {
			increaseExpect();
			Log.i(tag, "que over run, increae exp: "+seqExpt);
        }
    }

    /**
     * Adds the packet, takes the timestamp of the oldest buffered packet, and once more than five
     * buffered packets carry another timestamp, delivers in list order and removes every packet
     * with that oldest timestamp. The first next() cannot fail because the packet was just added.
     */
    private void checkFrameEnd(StreamPacks packet)
    {
        m_seqBufs.add(packet);
        Iterator<StreamPacks> itr = m_seqBufs.iterator();
        StreamPacks packet_first = itr.next();
        long tmp_pts = packet_first.timestamp;
        int tmp_ptsNum = 0;

        itr = m_seqBufs.iterator();
        while(itr.hasNext())
        {
            StreamPacks pk = itr.next();

            if(pk.timestamp == tmp_pts)
                continue;
            else
                tmp_ptsNum++;
        }

        if(tmp_ptsNum > 5)
        {
            itr = m_seqBufs.iterator();
            while(itr.hasNext())
            {
                StreamPacks pk = itr.next();
                if(pk.timestamp == tmp_pts)
                {
                	recombinePacket(pk);
                    itr.remove();
                }
            }
        }

    }

    private void unpackData()
    {
        try {
            StreamPacks tmpStreampack = new StreamPacks();
            if (buffer.length == 0) {
                return;
            }


            // RTP version:V[30-31]-2bits
            if ((0xFF & buffer[0]) >> 6 !=  2) {
                Log.i(tag, "This is not a rtp packet.");
                return;
            }

            // Marker:M[25]-1bit
            tmpStreampack.mark = ((0xFF & buffer[1]) & 0x80) >> 7 == 1;

            // Payload Type:PT[24-32]-7bits
            tmpStreampack.pt = ((0xFF & buffer[1]) & 0x7F);

            // Sequence Number[16-23]-16bits
            tmpStreampack.sequenceNumber = ((0xFF & buffer[2]) << 8) | (0xFF & buffer[3]);

            // Time Stamp[0-15]-32bits
            tmpStreampack.timestamp = Long.parseLong(
                    Integer.toHexString(((0xFF) & buffer[4]) << 24 | ((0xFF) & buffer[5]) << 16
                            | ((0xFF) & buffer[6]) << 8 | ((0xFF) & buffer[7])), 16);

            // Sync Source Identifiers(SSRC) identifier - 32bits
            tmpStreampack.Ssrc = ((0xFF) & buffer[8]) << 24 | ((0xFF) & buffer[9]) << 16
                    | ((0xFF) & buffer[10]) << 8 | ((0xFF) & buffer[11]);
            // The payload follows the fixed 12-byte header, any CSRC list and any header extension,
            // and stops before any padding. A buffer shorter than that throws, and the catch below
            // drops it.
            int payloadOffset = 12 + 4 * (buffer[0] & 0x0F);
            // The extension length counts 32-bit words after its own 4-byte header, so a length of
            // 3 adds 16 bytes.
            if ((buffer[0] & 0x10) != 0) {
                payloadOffset += 4 + 4 * (((0xFF & buffer[payloadOffset + 2]) << 8) | (0xFF & buffer[payloadOffset + 3]));
            }
            int payloadLen = buffer.length - payloadOffset;
            // With the padding bit set, the last byte gives the number of padding bytes, which are
            // cut from the end.
            if ((buffer[0] & 0x20) != 0) {
                payloadLen -= (0xFF & buffer[buffer.length - 1]);
            }
            tmpStreampack.data = new byte[payloadLen];
            // The hex round trip above reads the 32 bits as unsigned, so bytes FF 00 00 00 give
            // 4278190080 rather than a negative int; here the value is scaled from a 90 kHz clock
            // to milliseconds, so 180000 ticks become 2000.
            tmpStreampack.timestamp = tmpStreampack.timestamp*1000/(long)90000;
            if(lastPts!=tmpStreampack.timestamp)
            	lastPts = tmpStreampack.timestamp;

            // check the packet loss
            if (pckNum == 0 || (pckNum + 1 == tmpStreampack.sequenceNumber || (pckNum == 65535 && tmpStreampack.sequenceNumber == 0)))
            {
                // In order means one more than the previous number, 0 after 65535, or any number
                // after 0; after 10, 11 passes while 12 is flagged and logged, yet both packets
                // are still delivered.
                tmpStreampack.isSeq = true ;
            }
            else
            {
                tmpStreampack.isSeq = false ;
                Log.w(tag, "dump this packet pckNum:"+pckNum+" tmpStreampack:"+tmpStreampack.sequenceNumber);
            }
            // Updated for flagged packets too, so each gap is reported only once.
            pckNum = tmpStreampack.sequenceNumber;

            System.arraycopy(buffer, payloadOffset, tmpStreampack.data, 0,
                    payloadLen);

            // Delivered directly, without the reordering helpers; isSeq tells the subclass about a
            // gap.
            recombinePacket(tmpStreampack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the loop thread for each decoded packet, one at a time.
     */
    protected abstract void recombinePacket(StreamPacks packets);
    

    /**
     * Queue entry pairing a received array with the length passed to receiveData.
     */
    private static class bufferUnit {
        public byte[] data ;
        public int len ;
    }
    /**
     * Inner class with a protected constructor, so instances come from an RtpStream; after
     * unpackData, timestamp is in milliseconds and data holds only the payload.
     */
    public class StreamPacks {
        public boolean mark;
        public long Ssrc;
        public int pt;
        public int sequenceNumber;
        public boolean isSeq ;
        public long timestamp;
        public byte[] data;

        protected StreamPacks() {
        }

    }

}
