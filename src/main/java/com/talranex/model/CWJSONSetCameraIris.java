/*
 * Holds a channel ID and an iris control value as public int fields with plain getters and
 * setters.
 */
package com.talranex.model;

public class CWJSONSetCameraIris {

	public int ChannelID;
	public int IrisControl;

	public int getChannelID() {
		return ChannelID;
	}

	public void setChannelID(int channelID) {
		ChannelID = channelID;
	}

	public int getIrisControl() {
		return IrisControl;
	}

	public void setIrisControl(int irisControl) {
		IrisControl = irisControl;
	}

}
