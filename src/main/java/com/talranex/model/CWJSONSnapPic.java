/*
 * Holds a channel ID with a snapshot count and frequency as public int fields and plain accessors.
 */
package com.talranex.model;

public class CWJSONSnapPic {

	public int ChannelID;
	public int SnapPicCount;
	public int SnapPicFrequency;

	public int getChannelID() {
		return ChannelID;
	}

	public void setChannelID(int channelID) {
		ChannelID = channelID;
	}

	public int getSnapPicCount() {
		return SnapPicCount;
	}

	/**
	 * Any int is stored, including zero or negative counts.
	 */
	public void setSnapPicCount(int snapPicCount) {
		SnapPicCount = snapPicCount;
	}

	public int getSnapPicFrequency() {
		return SnapPicFrequency;
	}

	public void setSnapPicFrequency(int snapPicFrequency) {
		SnapPicFrequency = snapPicFrequency;
	}

}
