/*
 * Holds one stream's encoding settings as eleven public int fields with plain accessors. An
 * instance can be built empty or from all eleven values in one call. The CBR bitrate and the VBR
 * minimum and maximum are all stored, whatever VideoBitrateCtrlMode holds.
 */
package com.talranex.model;

public class CWJSONSetVideoEncode {

	public int StreamId;
	public int VideoSize;
	public int VideoQuality;
	public int VideoFramerate;
	public int VideoGop;
	public int VideoBitrateCtrlMode;

	/**
	 * These fields follow the same order as the full constructor's parameters.
	 */
	public int VideoEncodeFormat;
	public int H264Profiles;
	public int VideoCBRBitrate;
	public int VideoVBRMinBitrate;
	public int VideoVBRMaxBitrate;

	public int getStreamId() {
		return StreamId;
	}

	public void setStreamId(int streamId) {
		StreamId = streamId;
	}

	public int getVideoSize() {
		return VideoSize;
	}

	public void setVideoSize(int videoSize) {
		VideoSize = videoSize;
	}

	public int getVideoQuality() {
		return VideoQuality;
	}

	public void setVideoQuality(int videoQuality) {
		VideoQuality = videoQuality;
	}

	public int getVideoFramerate() {
		return VideoFramerate;
	}

	public void setVideoFramerate(int videoFramerate) {
		VideoFramerate = videoFramerate;
	}

	public int getVideoGop() {
		return VideoGop;
	}

	public void setVideoGop(int videoGop) {
		VideoGop = videoGop;
	}

	public int getVideoBitrateCtrlMode() {
		return VideoBitrateCtrlMode;
	}

	public void setVideoBitrateCtrlMode(int videoBitrateCtrlMode) {
		VideoBitrateCtrlMode = videoBitrateCtrlMode;
	}

	public int getVideoEncodeFormat() {
		return VideoEncodeFormat;
	}

	public void setVideoEncodeFormat(int videoEncodeFormat) {
		VideoEncodeFormat = videoEncodeFormat;
	}

	public int getH264Profiles() {
		return H264Profiles;
	}

	public void setH264Profiles(int h264Profiles) {
		H264Profiles = h264Profiles;
	}

	public int getVideoCBRBitrate() {
		return VideoCBRBitrate;
	}

	public void setVideoCBRBitrate(int videoCBRBitrate) {
		VideoCBRBitrate = videoCBRBitrate;
	}

	public int getVideoVBRMinBitrate() {
		return VideoVBRMinBitrate;
	}

	public void setVideoVBRMinBitrate(int videoVBRMinBitrate) {
		VideoVBRMinBitrate = videoVBRMinBitrate;
	}

	public int getVideoVBRMaxBitrate() {
		return VideoVBRMaxBitrate;
	}

	public void setVideoVBRMaxBitrate(int videoVBRMaxBitrate) {
		VideoVBRMaxBitrate = videoVBRMaxBitrate;
	}

	/**
	 * Needed because, once the full constructor exists, Java supplies no implicit no-argument one;
	 * it leaves every field at 0.
	 */
	public CWJSONSetVideoEncode() {
		super();
	}

	/**
	 * Takes all eleven values by position, in field order; as they are all ints, swapping two
	 * arguments still compiles.
	 */
	public CWJSONSetVideoEncode(int streamId, int videoSize, int videoQuality,
			int videoFramerate, int videoGop, int videoBitrateCtrlMode,
			int videoEncodeFormat, int h264Profiles, int videoCBRBitrate,
			int videoVBRMinBitrate, int videoVBRMaxBitrate) {
		super();
		// Each argument is copied straight into its field with no range or min/max check, so a VBR
		// minimum above the maximum is kept.
		StreamId = streamId;
		VideoSize = videoSize;
		VideoQuality = videoQuality;
		VideoFramerate = videoFramerate;
		VideoGop = videoGop;
		VideoBitrateCtrlMode = videoBitrateCtrlMode;
		VideoEncodeFormat = videoEncodeFormat;
		H264Profiles = h264Profiles;
		VideoCBRBitrate = videoCBRBitrate;
		VideoVBRMinBitrate = videoVBRMinBitrate;
		VideoVBRMaxBitrate = videoVBRMaxBitrate;
	}

}
