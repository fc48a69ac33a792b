/*
 * Holds a channel ID and four autofocus values as public int fields, all starting at 0. Most of
 * them have plain getters and setters, which store values without checks.
 */
package com.talranex.model;

public class CameraAF {
	public int ChannelID;
	public int AFModel;
	public int AFArea;
	public int AFStepLen;
	public int AFPos;

	public int getChannelID() {
		return ChannelID;
	}

	public void setChannelID(int channelID) {
		ChannelID = channelID;
	}

	public int getAFModel() {
		return AFModel;
	}

	public void setAFModel(int aFModel) {
		AFModel = aFModel;
	}

	public int getAFArea() {
		return AFArea;
	}

	public void setAFArea(int aFArea) {
		AFArea = aFArea;
	}

	public int getAFStepLen() {
		return AFStepLen;
	}

	public void setAFStepLen(int aFStepLen) {
		AFStepLen = aFStepLen;
	}

}
