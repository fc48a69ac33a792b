/*
 * Holds lens settings for one channel as public int fields, with a getter and setter for each that
 * store values unchecked. No constructor is declared, so a new instance starts with every field at
 * 0. Two static values name the AFControlModel choices.
 */
package com.talranex.model;

public class CWJSONSetCameraLens {
	public int ChannelID;
	/**
	 * At its default of 0 this equals AF_CONTROL_MODEL_AUTO, so an untouched instance reads as
	 * automatic.
	 */
	public int AFControlModel;
	public int AFArea;
	public int AFSearchModel;
	public int AFCurrentPos;
	public int EngineCurrentZoom;
	public int EngineCurrentZoomStep;
	public int DigitZoomEnable;
	public int DigitCurrentZoom;
	public int DigitCurrentZoomStep;
	public int Ircut;
	public int IrisControl;
	public int AFSensitivity;

	/**
	 * These are static and not final, so they belong to the class rather than to any instance, and
	 * Gson with default settings leaves static fields out of JSON.
	 */
	public static int AF_CONTROL_MODEL_AUTO = 0;
	public static int AF_CONTROL_MODEL_MANUAL = 1;

	public int getChannelID() {
		return ChannelID;
	}

	public void setChannelID(int channelID) {
		ChannelID = channelID;
	}

	public int getAFControlModel() {
		return AFControlModel;
	}

	/**
	 * Accepts any int; nothing limits it to the two named values.
	 */
	public void setAFControlModel(int aFControlModel) {
		AFControlModel = aFControlModel;
	}

	public int getAFArea() {
		return AFArea;
	}

	public void setAFArea(int aFArea) {
		AFArea = aFArea;
	}

	public int getAFSearchModel() {
		return AFSearchModel;
	}

	public void setAFSearchModel(int aFSearchModel) {
		AFSearchModel = aFSearchModel;
	}

	public int getAFCurrentPos() {
		return AFCurrentPos;
	}

	public void setAFCurrentPos(int aFCurrentPos) {
		AFCurrentPos = aFCurrentPos;
	}

	public int getEngineCurrentZoom() {
		return EngineCurrentZoom;
	}

	public void setEngineCurrentZoom(int engineCurrentZoom) {
		EngineCurrentZoom = engineCurrentZoom;
	}

	public int getEngineCurrentZoomStep() {
		return EngineCurrentZoomStep;
	}

	public void setEngineCurrentZoomStep(int engineCurrentZoomStep) {
		EngineCurrentZoomStep = engineCurrentZoomStep;
	}

	public int getDigitZoomEnable() {
		return DigitZoomEnable;
	}

	public void setDigitZoomEnable(int digitZoomEnable) {
		DigitZoomEnable = digitZoomEnable;
	}

	public int getDigitCurrentZoom() {
		return DigitCurrentZoom;
	}

	public void setDigitCurrentZoom(int digitCurrentZoom) {
		DigitCurrentZoom = digitCurrentZoom;
	}

	public int getDigitCurrentZoomStep() {
		return DigitCurrentZoomStep;
	}

	public void setDigitCurrentZoomStep(int digitCurrentZoomStep) {
		DigitCurrentZoomStep = digitCurrentZoomStep;
	}

	public int getIrcut() {
		return Ircut;
	}

	public void setIrcut(int ircut) {
		Ircut = ircut;
	}

	public int getIrisControl() {
		return IrisControl;
	}

	public void setIrisControl(int irisControl) {
		IrisControl = irisControl;
	}

	public int getAFSensitivity() {
		return AFSensitivity;
	}

	public void setAFSensitivity(int aFSensitivity) {
		AFSensitivity = aFSensitivity;
	}

}
