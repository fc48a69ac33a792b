/*
 * Mutable holder for a channel ID, a zoom model and two zoom values, each with a plain getter and
 * setter.
 */
package com.talranex.model;

public class RoomCmd {

    /**
     * Fields are public, so callers can skip the setters, which add no checks anyway.
     */
    public int ChannelID;
    public int ZoomModel;
    public int EngineZoomValue;
    public int DigitZoomValue;

    public int getChannelID() {
        return ChannelID;
    }

    public void setChannelID(int channelID) {
        ChannelID = channelID;
    }

    public int getZoomModel() {
        return ZoomModel;
    }

    public void setZoomModel(int zoomModel) {
        ZoomModel = zoomModel;
    }

    public int getEngineZoomValue() {
        return EngineZoomValue;
    }

    public void setEngineZoomValue(int engineZoomValue) {
        EngineZoomValue = engineZoomValue;
    }

    public int getDigitZoomValue() {
        return DigitZoomValue;
    }

    public void setDigitZoomValue(int digitZoomValue) {
        DigitZoomValue = digitZoomValue;
    }

}
