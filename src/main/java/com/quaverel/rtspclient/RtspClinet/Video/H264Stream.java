/*
 * Turns the RTP payloads of one H.264 stream into Annex B access units and decodes them with an
 * Android MediaCodec. recombinePacket is the entry point for each packet. It splits or joins NAL
 * units through addNal, keeps SPS and PPS aside, and calls finishFrame when the RTP timestamp
 * changes or the marker bit is set. finishFrame hands the unit to the listener and then to decode.
 * handleSps reads the picture size with parseSpsSize and releases the decoder whenever that size
 * changes, so decode builds a new one for the next frame. Decoder state is guarded by mCodecLock,
 * which the packet path and release share, while static fields record the main stream's size and
 * failure for canDecodeMain.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.calravex.hplayer.util.Log;
import com.quaverel.rtspclient.RtspClinet.Stream.RtpStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Rebuilds H.264 access units from RTP payloads (RFC 6184: single NAL units, STAP-A and FU-A),
 * reads the frame size from the SPS and decodes the frames with MediaCodec, either onto a Surface
 * or into NV12 byte arrays handed to the listener.
 */
public class H264Stream extends RtpStream {

    private static final String tag = "H264Stream";
    private static final String MIME_AVC = "video/avc";
    private static final String MIME_HEVC = "video/hevc";
    /**
     * The four-byte Annex B prefix put before every NAL unit of an access unit and before the SPS
     * and PPS given to the decoder as csd-0 and csd-1.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};

    /**
     * What the stream reports to its owner. All calls come from the stream's own thread.
     */
    public interface Listener {
        /** First decoded frame of a size: decoder size and how much of it is padding. */
        void onResolution(int originWidth, int originHeight, int cropWidth, int cropHeight);

        /** A decoded frame as NV12 of originWidth x originHeight (only without a Surface). */
        void onFrame(byte[] nv12);

        /** A complete access unit in Annex B form, for recording. */
        void onAccessUnit(byte[] au, boolean isKeyFrame, long timestampMs);

        /** The decoder refused the stream (IllegalStateException). */
        void onDecoderError(IllegalStateException e);
    }

    // The main stream's size once one has been seen, and whether decoding it has failed.
    private static int sMainWidth = 0;
    /**
     * Written by handleSps and decode of any instance built with isMain true, so the last main
     * stream seen decides what canDecodeMain reports.
     */
    private static int sMainHeight = 0;
    /**
     * Only ever set to true, on a decoder error of a main stream; nothing in this class clears it,
     * so canDecodeMain stays false afterwards.
     */
    private static boolean sMainFailed = false;

    /**
     * The biggest main stream of the cameras is 1920x1080 until one has been played.
     */
    public static boolean canDecodeMain() {
        if (sMainFailed) {
            return false;
        }
        // With no main size recorded yet, the answer is whether a decoder can take 1920x1080.
        return sMainWidth > 0 ? canDecode(sMainWidth, sMainHeight) : canDecode(1920, 1080);
    }

    public static boolean canDecode(int width, int height) {
        return hasDecoder(MIME_AVC, width, height);
    }

    public static boolean canDecodeH265() {
        return hasDecoder(MIME_HEVC, 0, 0);
    }

    /**
     * A width and height of 0 and 0 ask only whether any non-encoder codec lists the MIME type;
     * otherwise that codec's video capabilities must also accept the exact size. Any exception
     * while listing codecs is logged and counts as no decoder.
     */
    private static boolean hasDecoder(String mime, int width, int height) {
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mime)) {
                        continue;
                    }
                    if (width == 0 && height == 0) {
                        return true;
                    }
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null && caps.isSizeSupported(width, height)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(tag, "codec list: " + e);
        }
        return false;
    }

    private final Listener mListener;
    private final boolean mIsMain;
    private Surface mSurface;

    /**
     * The four public flags below are set by the owner and read on the packet path: the colour fix
     * in createCodec, frame skipping in decode, and the level rewrite in handleSps.
     */
    public boolean needToFixSPS601;
    public boolean shouldDropFrame;
    public boolean needFixLevelID;
    public int fixedLevelID;

    private byte[] mSps;
    private byte[] mPps;

    // the access unit being assembled
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    /**
     * RTP timestamp of the unit in mFrame; -1 until the first packet arrives.
     */
    private long mFrameTimestamp = -1;
    private boolean mFrameIsKey;
    /**
     * Highest nal_ref_idc among the unit's slices; 0 means no other picture refers to it, which
     * lets decode skip it.
     */
    private int mFrameRefIdc;
    // the FU-A NAL unit being assembled; null when none or when a part was lost
    private ByteArrayOutputStream mFuNal;

    private final Object mCodecLock = new Object();
    private MediaCodec mCodec;
    private boolean mCodecFailed;
    private boolean mReleased;
    /**
     * True until a key frame has been queued into the current decoder, so that no decoder starts
     * on a predicted frame. createCodec and releaseCodec both set it again.
     */
    private boolean mWaitKeyFrame = true;
    /**
     * Frames queued to the decoder minus frames it has returned, never below 0; decode reads it as
     * a measure of how far output lags behind.
     */
    private int mPending;
    private boolean mResolutionSent;
    private boolean mRenderToSurface;

    // sizes read from the SPS
    private int mCodedWidth, mCodedHeight, mVisibleWidth, mVisibleHeight;
    // the decoder's output layout
    private int mOutWidth, mOutHeight, mStride, mSliceHeight, mColorFormat;

    /**
     * The listener must not be null, since finishFrame and drainOutput call it without a check.
     */
    public H264Stream(Listener listener, boolean isMain) {
        super();
        mListener = listener;
        mIsMain = isMain;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * SPS and PPS given out of band (SDP sprop-parameter-sets), without start codes.
     */
    public void setParameterSets(byte[] sps, byte[] pps) {
        // Goes through handleSps, like an in-band SPS, so the size is parsed and any level fix is
        // applied.
        if (sps != null) {
            handleSps(sps);
        }
        if (pps != null) {
            mPps = pps;
        }
    }

    public byte[] getSps() {
        return mSps;
    }

    public byte[] getPps() {
        return mPps;
    }

    public int getWidth() {
        return mVisibleWidth;
    }

    public int getHeight() {
        return mVisibleHeight;
    }

    /**
     * Stops the packet thread and releases the decoder.
     */
    public void release() {
        stop();
        synchronized (mCodecLock) {
            mReleased = true;
            releaseCodec();
        }
    }

    @Override
    protected void recombinePacket(StreamPacks packet) {
        byte[] data = packet.data;
        if (data == null || data.length < 1) {
            return;
        }
        // a new timestamp closes the previous access unit even when its marker was lost
        if (mFrame.size() > 0 && packet.timestamp != mFrameTimestamp) {
            finishFrame();
        }
        mFrameTimestamp = packet.timestamp;
        // A packet with isSeq false drops any half-built FU-A unit, so fragments on either side of
        // it are never joined.
        if (!packet.isSeq) {
            mFuNal = null;
        }

        int type = data[0] & 0x1F;
        // Types 1 to 23 are single NAL units carried whole. The aggregation and fragmentation
        // types other than 24 and 28 end up in the warning branch.
        if (type >= 1 && type <= 23) {
            addNal(data, 0, data.length);
        } else if (type == 24) {
            // STAP-A: 16-bit size, NAL unit, repeated
            int pos = 1;
            while (pos + 2 <= data.length) {
                int size = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                pos += 2;
                // A zero or overlong size ends parsing of this packet, and the NAL units already
                // taken from it are kept.
                if (size == 0 || pos + size > data.length) {
                    break;
                }
                addNal(data, pos, size);
                pos += size;
            }
        } else if (type == 28 && data.length > 2) {
            boolean start = (data[1] & 0x80) != 0;
            boolean end = (data[1] & 0x40) != 0;
            if (start) {
                mFuNal = new ByteArrayOutputStream();
                // Rebuilds the NAL header from the indicator's F and NRI bits and the header's
                // type bits. For example, indicator 0x7C and header 0x85 give 0x60 | 0x05 = 0x65,
                // an IDR slice.
                mFuNal.write((data[0] & 0xE0) | (data[1] & 0x1F));
            }
            // A middle or end fragment with no start before it finds mFuNal null and is ignored.
            if (mFuNal != null) {
                mFuNal.write(data, 2, data.length - 2);
                if (end) {
                    byte[] nal = mFuNal.toByteArray();
                    mFuNal = null;
                    addNal(nal, 0, nal.length);
                }
            }
        } else {
            Log.w(tag, "unsupported NAL type " + type);
        }

        // The marker bit closes the unit right after its last NAL unit, without waiting for the
        // next timestamp.
        if (packet.mark) {
            finishFrame();
        }
    }

    /**
     * SPS and PPS are stored rather than written into the access unit, because the decoder gets
     * them as csd buffers in createCodec. Every other NAL type is appended behind a start code.
     */
    private void addNal(byte[] data, int offset, int length) {
        int type = data[offset] & 0x1F;
        if (type == 7) {
            byte[] sps = new byte[length];
            System.arraycopy(data, offset, sps, 0, length);
            handleSps(sps);
            return;
        }
        if (type == 8) {
            mPps = new byte[length];
            System.arraycopy(data, offset, mPps, 0, length);
            return;
        }
        if (type == 5) {
            mFrameIsKey = true;
        }
        if (type == 1 || type == 5) {
            mFrameRefIdc = Math.max(mFrameRefIdc, (data[offset] >> 5) & 3);
        }
        mFrame.write(START_CODE, 0, START_CODE.length);
        mFrame.write(data, offset, length);
    }

    private void handleSps(byte[] sps) {
        // The level byte is written into the array passed in, and that same array is then kept as
        // mSps.
        if (needFixLevelID && sps.length > 3) {
            // level_idc is the fourth byte of the SPS NAL unit
            sps[3] = (byte) fixedLevelID;
        }
        int[] size = parseSpsSize(sps);
        if (size == null) {
            Log.w(tag, "unreadable SPS");
            return;
        }
        // mSps is replaced on every SPS, but the decoder is rebuilt only when one of the four
        // sizes differs, or when no SPS had been seen before.
        boolean changed = mSps == null || size[0] != mCodedWidth || size[1] != mCodedHeight
                || size[2] != mVisibleWidth || size[3] != mVisibleHeight;
        mSps = sps;
        if (changed) {
            mCodedWidth = size[0];
            mCodedHeight = size[1];
            mVisibleWidth = size[2];
            mVisibleHeight = size[3];
            Log.i(tag, "SPS size " + mVisibleWidth + "x" + mVisibleHeight + " coded " + mCodedWidth + "x" + mCodedHeight);
            if (mIsMain) {
                sMainWidth = mVisibleWidth;
                sMainHeight = mVisibleHeight;
            }
            // Dropping the codec makes decode create one with the new size at the next frame.
            // Clearing mCodecFailed gives a stream that failed earlier a new try.
            synchronized (mCodecLock) {
                releaseCodec();
                mCodecFailed = false;
            }
        }
    }

    /**
     * State is reset before the checks, so a unit thrown away for lack of SPS or PPS leaves
     * nothing behind for the next one. The listener receives each unit before it is decoded.
     */
    private void finishFrame() {
        byte[] au = mFrame.toByteArray();
        boolean key = mFrameIsKey;
        int refIdc = mFrameRefIdc;
        long ts = mFrameTimestamp;
        mFrame.reset();
        mFrameIsKey = false;
        mFrameRefIdc = 0;
        if (au.length == 0 || mSps == null || mPps == null) {
            return;
        }
        mListener.onAccessUnit(au, key, ts);
        decode(au, key, refIdc, ts);
    }

    private void decode(byte[] au, boolean key, int refIdc, long timestampMs) {
        synchronized (mCodecLock) {
            if (mReleased || mCodecFailed) {
                return;
            }
            if (mWaitKeyFrame && !key) {
                return;
            }
            // a frame no other frame refers to may be skipped while the decoder lags behind
            if (shouldDropFrame && refIdc == 0 && !key && mPending > 2) {
                return;
            }
            try {
                if (mCodec == null && !createCodec()) {
                    return;
                }
                // Waits at most 100 ms for an input buffer; if none is free, the frame is dropped,
                // but output is still drained.
                int index = mCodec.dequeueInputBuffer(100000);
                if (index >= 0) {
                    ByteBuffer input = mCodec.getInputBuffer(index);
                    if (input.capacity() < au.length) {
                        Log.w(tag, "frame of " + au.length + " bytes exceeds the input buffer " + input.capacity());
                        // An oversized unit is replaced by an empty buffer. mPending does not
                        // count it, and mWaitKeyFrame stays as it was, so an oversized key frame
                        // does not start decoding.
                        mCodec.queueInputBuffer(index, 0, 0, timestampMs * 1000, 0);
                    } else {
                        input.clear();
                        input.put(au);
                        // The timestamp is multiplied by 1000 because MediaCodec takes
                        // presentation times in microseconds.
                        mCodec.queueInputBuffer(index, 0, au.length, timestampMs * 1000, 0);
                        mPending++;
                        mWaitKeyFrame = false;
                    }
                }
                drainOutput();
            } catch (IllegalStateException e) {
                Log.e(tag, "decoder error " + e);
                mCodecFailed = true;
                if (mIsMain) {
                    sMainFailed = true;
                }
                releaseCodec();
                mListener.onDecoderError(e);
            }
        }
    }

    private boolean createCodec() {
        // An invalid Surface is treated as no Surface, which switches decoding to byte-array
        // output.
        Surface surface = mSurface != null && mSurface.isValid() ? mSurface : null;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, mCodedWidth, mCodedHeight);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(mSps)));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(mPps)));
        // Sized for one 4:2:0 picture of the coded size; for example, 1920x1088 gives 3,133,440
        // bytes. Larger units are replaced by empty buffers in decode.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mCodedWidth * mCodedHeight * 3 / 2);
        if (surface == null) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        }
        if (needToFixSPS601) {
            // the camera's SPS leaves out its colour description: it sends full-range BT.601
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_PAL);
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
        }
        try {
            mCodec = MediaCodec.createDecoderByType(MIME_AVC);
        } catch (IOException e) {
            Log.e(tag, "no H.264 decoder: " + e);
            mCodecFailed = true;
            return false;
        }
        mCodec.configure(format, surface, null, 0);
        mCodec.start();
        mRenderToSurface = surface != null;
        // The layout is assumed from the SPS coded size until the decoder reports
        // INFO_OUTPUT_FORMAT_CHANGED and readOutputFormat replaces it.
        mOutWidth = mCodedWidth;
        mOutHeight = mCodedHeight;
        mStride = mCodedWidth;
        mSliceHeight = mCodedHeight;
        mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        mWaitKeyFrame = true;
        mPending = 0;
        mResolutionSent = false;
        return true;
    }

    private void drainOutput() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // A timeout of 0 never blocks. The loop goes on through format and buffer changes and
            // stops at the first other negative code, such as try-again-later.
            int index = mCodec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                readOutputFormat(mCodec.getOutputFormat());
            } else if (index >= 0) {
                mPending = Math.max(0, mPending - 1);
                if (!mResolutionSent) {
                    mResolutionSent = true;
                    // The crop values are how far the decoder's frame exceeds the SPS visible
                    // size. For example, an output of 1920x1088 with 1920x1080 visible reports 0
                    // and 8.
                    mListener.onResolution(mOutWidth, mOutHeight,
                            Math.max(0, mOutWidth - mVisibleWidth), Math.max(0, mOutHeight - mVisibleHeight));
                }
                boolean render = mRenderToSurface;
                if (!render && info.size > 0) {
                    ByteBuffer output = mCodec.getOutputBuffer(index);
                    if (output != null) {
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        mListener.onFrame(toNV12(output));
                    }
                }
                // Passing render as true shows the buffer on the Surface; without a Surface the
                // buffer is returned after its copy.
                mCodec.releaseOutputBuffer(index, render);
            } else if (index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return;
            }
        }
    }

    private void readOutputFormat(MediaFormat format) {
        int width = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : mOutWidth;
        int height = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : mOutHeight;
        // A new output size clears mResolutionSent, so the listener hears onResolution again on
        // the next frame.
        if (width != mOutWidth || height != mOutHeight) {
            mResolutionSent = false;
        }
        mOutWidth = width;
        mOutHeight = height;
        mStride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
        mSliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
        // A stride or slice height below the picture size would make toNV12 read rows that
        // overlap, so both are raised to at least the width and height.
        mStride = Math.max(mStride, width);
        mSliceHeight = Math.max(mSliceHeight, height);
        if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            mColorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        }
        Log.i(tag, "output " + width + "x" + height + " stride " + mStride + " slice " + mSliceHeight + " color " + mColorFormat);
    }

    /**
     * Copies a decoded picture into a packed NV12 array (Y rows, then interleaved UV rows).
     * Planar (I420) output is interleaved on the way.
     */
    private byte[] toNV12(ByteBuffer src) {
        int w = mOutWidth, h = mOutHeight;
        // Sized for the full output frame. If the buffer runs short, the frame is returned early
        // with its remaining bytes left at zero.
        byte[] nv12 = new byte[w * h * 3 / 2];
        int base = src.position();
        int available = src.remaining();
        for (int row = 0; row < h; row++) {
            int from = row * mStride;
            if (from + w > available) {
                return nv12;
            }
            src.position(base + from);
            src.get(nv12, row * w, w);
        }
        // The chroma data begins after slice-height rows of the luma plane, not after h rows. For
        // example, stride 1920 and slice height 1088 put it at 2,088,960.
        int uvBase = mStride * mSliceHeight;
        if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            int chromaStride = mStride / 2;
            // The planar layout keeps U and V in separate planes at half the stride. With the same
            // numbers, V begins at 2,088,960 + 960 * 544 = 2,611,200.
            int vBase = uvBase + chromaStride * (mSliceHeight / 2);
            for (int row = 0; row < h / 2; row++) {
                for (int col = 0; col < w / 2; col++) {
                    int u = uvBase + row * chromaStride + col;
                    int v = vBase + row * chromaStride + col;
                    if (v >= available) {
                        return nv12;
                    }
                    nv12[w * h + row * w + col * 2] = src.get(base + u);
                    nv12[w * h + row * w + col * 2 + 1] = src.get(base + v);
                }
            }
        } else {
            // Semi-planar output is already interleaved, so each chroma row is copied as w bytes
            // from its strided position.
            for (int row = 0; row < h / 2; row++) {
                int from = uvBase + row * mStride;
                if (from + w > available) {
                    return nv12;
                }
                src.position(base + from);
                src.get(nv12, w * h + row * w, w);
            }
        }
        return nv12;
    }

    /**
     * Every caller holds mCodecLock. The decoder is still released when stop throws, and the next
     * decode waits for a key frame.
     */
    private void releaseCodec() {
        mWaitKeyFrame = true;
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                Log.w(tag, "stop decoder: " + e);
            }
            mCodec.release();
            mCodec = null;
        }
    }

    private static byte[] withStartCode(byte[] nal) {
        byte[] out = new byte[nal.length + START_CODE.length];
        System.arraycopy(START_CODE, 0, out, 0, START_CODE.length);
        System.arraycopy(nal, 0, out, START_CODE.length, nal.length);
        return out;
    }

    /**
     * Reads an SPS NAL unit (header byte included, no start code) and returns {coded width,
     * coded height, visible width, visible height}, or null when it cannot be read.
     */
    public static int[] parseSpsSize(byte[] sps) {
        try {
            // The SPS is read after its emulation prevention bytes are removed, because those
            // bytes are not part of the bit syntax.
            BitReader r = new BitReader(unescape(sps));
            r.bits(8); // NAL header
            int profile = r.bits(8);
            r.bits(16); // constraint flags, level_idc
            r.ue(); // seq_parameter_set_id
            int chromaFormat = 1;
            boolean separateColourPlanes = false;
            // Only these profile_idc values carry chroma_format_idc, bit depths and scaling
            // matrices; every other profile assumes 4:2:0.
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                    || profile == 83 || profile == 86 || profile == 118 || profile == 128
                    || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
                chromaFormat = r.ue();
                if (chromaFormat == 3) {
                    separateColourPlanes = r.bits(1) == 1;
                }
                r.ue(); // bit_depth_luma_minus8
                r.ue(); // bit_depth_chroma_minus8
                r.bits(1); // qpprime_y_zero_transform_bypass_flag
                if (r.bits(1) == 1) { // seq_scaling_matrix_present_flag
                    // Six 4x4 lists of 16 entries, and then two or six 8x8 lists of 64, are walked
                    // only to move past their bits; once a delta makes next 0, the rest of a list
                    // reads no more bits.
                    int lists = chromaFormat != 3 ? 8 : 12;
                    for (int i = 0; i < lists; i++) {
                        if (r.bits(1) == 1) {
                            int size = i < 6 ? 16 : 64;
                            int last = 8, next = 8;
                            for (int j = 0; j < size; j++) {
                                if (next != 0) {
                                    next = (last + r.se() + 256) % 256;
                                }
                                last = next == 0 ? last : next;
                            }
                        }
                    }
                }
            }
            r.ue(); // log2_max_frame_num_minus4
            int pocType = r.ue();
            if (pocType == 0) {
                r.ue();
            } else if (pocType == 1) {
                r.bits(1);
                r.se();
                r.se();
                int cycle = r.ue();
                for (int i = 0; i < cycle; i++) {
                    r.se();
                }
            }
            r.ue(); // max_num_ref_frames
            r.bits(1); // gaps_in_frame_num_value_allowed_flag
            int widthMbs = r.ue() + 1;
            int heightMapUnits = r.ue() + 1;
            int frameMbsOnly = r.bits(1);
            if (frameMbsOnly == 0) {
                r.bits(1); // mb_adaptive_frame_field_flag
            }
            r.bits(1); // direct_8x8_inference_flag
            int codedWidth = widthMbs * 16;
            // Without frame_mbs_only the height counts field pairs, so the map units are doubled.
            int codedHeight = (2 - frameMbsOnly) * heightMapUnits * 16;
            int visibleWidth = codedWidth, visibleHeight = codedHeight;
            if (r.bits(1) == 1) { // frame_cropping_flag
                int left = r.ue(), right = r.ue(), top = r.ue(), bottom = r.ue();
                int chromaArrayType = separateColourPlanes ? 0 : chromaFormat;
                // Crop offsets count in chroma samples. For 4:2:0 progressive video, unitX is 2
                // and unitY is 2, so 1920x1088 with bottom offset 4 becomes 1920x1080.
                int unitX = 1, unitY = 2 - frameMbsOnly;
                if (chromaArrayType != 0) {
                    unitX = chromaArrayType == 3 ? 1 : 2;
                    unitY = (chromaArrayType == 1 ? 2 : 1) * (2 - frameMbsOnly);
                }
                visibleWidth = codedWidth - (left + right) * unitX;
                visibleHeight = codedHeight - (top + bottom) * unitY;
            }
            if (visibleWidth <= 0 || visibleHeight <= 0) {
                return null;
            }
            return new int[]{codedWidth, codedHeight, visibleWidth, visibleHeight};
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** Removes the emulation prevention bytes (00 00 03 -> 00 00). */
    private static byte[] unescape(byte[] nal) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(nal.length);
        int zeros = 0;
        for (byte b : nal) {
            // After two zeros a 03 byte is dropped and the zero count resets. For example, 00 00
            // 03 01 becomes 00 00 01.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /**
     * Reads most significant bit first. pos is a bit index, and reading past the end throws
     * IndexOutOfBoundsException.
     */
    private static final class BitReader {
        private final byte[] data;
        private int pos;

        BitReader(byte[] data) {
            this.data = data;
        }

        int bits(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                if ((pos >> 3) >= data.length) {
                    throw new IndexOutOfBoundsException("end of SPS");
                }
                v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
                pos++;
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (bits(1) == 0) {
                zeros++;
                if (zeros > 31) {
                    throw new IndexOutOfBoundsException("bad exp-Golomb code");
                }
            }
            // Exp-Golomb decoding reads leading zeros up to a 1, then that many bits. For example,
            // 00111 has two zeros and then 11, which gives 3 + 3 = 6.
            return zeros == 0 ? 0 : (1 << zeros) - 1 + bits(zeros);
        }

        int se() {
            int k = ue();
            // Maps the unsigned code to alternating signs: 1 gives 1, 2 gives -1, 3 gives 2, and 0
            // gives 0.
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
