/*
 * Holds one channel's image settings as 25 public int fields, each with a getter and setter that
 * store the value unchecked. By name, the fields group into balance gains, gain and shutter
 * values, EV and meter settings, enable flags, day/night switching, image turn, input rate, AWB
 * mode and two strengths. No constructor is declared, so every field starts at 0.
 */
package com.talranex.model;

public class CWJSONSetVideo {

	public int ChannelID;
	/**
	 * Three separate gains, one each for B, G and R, set independently.
	 */
	public int BalanceBGain;
	public int BalanceGGain;
	public int BalanceRGain;
	/**
	 * Auto and manual gain are separate fields, and this class ties neither to a mode, so both can
	 * hold values at once.
	 */
	public int AutoMaxGain;
	public int ManualGain;
	/**
	 * Nothing checks that AutoMinShutter stays at or below AutoMaxShutter; both are stored as
	 * given.
	 */
	public int AutoMaxShutter;
	public int AutoMinShutter;
	public int ManualShutter;
	public int EVMode;
	public int EVCompensation;
	public int MeterMode;
	/**
	 * Fields ending in Enable are ints, not booleans, so any int value is accepted.
	 */
	public int D3FilteEnable;
	public int BackLight;
	public int LowLumEnable;
	public int WideDyn;
	public int WideDynEnable;
	/**
	 * Two switch values and a model value for day/night changes, stored separately with no link
	 * between them.
	 */
	public int NightToDaySwitch;
	public int DayToNightSwitch;
	public int DayToNightModel;
	public int ImageTurn;
	public int VideoInputRate;
	public int AWBMode;
	public int HlcStrength;
	public int  DefogStrength;

	/**
	 * The accessors below mirror the fields one to one and add no logic, so reading or writing the
	 * public field directly is equivalent.
	 */
	public int getChannelID() {
		return ChannelID;
	}

	public void setChannelID(int channelID) {
		ChannelID = channelID;
	}

	public int getBalanceBGain() {
		return BalanceBGain;
	}

	public void setBalanceBGain(int balanceBGain) {
		BalanceBGain = balanceBGain;
	}

	public int getBalanceGGain() {
		return BalanceGGain;
	}

	public void setBalanceGGain(int balanceGGain) {
		BalanceGGain = balanceGGain;
	}

	public int getBalanceRGain() {
		return BalanceRGain;
	}

	public void setBalanceRGain(int balanceRGain) {
		BalanceRGain = balanceRGain;
	}

	public int getAutoMaxGain() {
		return AutoMaxGain;
	}

	public void setAutoMaxGain(int autoMaxGain) {
		AutoMaxGain = autoMaxGain;
	}

	public int getManualGain() {
		return ManualGain;
	}

	public void setManualGain(int manualGain) {
		ManualGain = manualGain;
	}

	public int getAutoMaxShutter() {
		return AutoMaxShutter;
	}

	public void setAutoMaxShutter(int autoMaxShutter) {
		AutoMaxShutter = autoMaxShutter;
	}

	public int getAutoMinShutter() {
		return AutoMinShutter;
	}

	public void setAutoMinShutter(int autoMinShutter) {
		AutoMinShutter = autoMinShutter;
	}

	public int getManualShutter() {
		return ManualShutter;
	}

	public void setManualShutter(int manualShutter) {
		ManualShutter = manualShutter;
	}

	public int getEVMode() {
		return EVMode;
	}

	public void setEVMode(int eVMode) {
		EVMode = eVMode;
	}

	public int getEVCompensation() {
		return EVCompensation;
	}

	/**
	 * Takes any int, including negatives; the sign is not checked.
	 */
	public void setEVCompensation(int eVCompensation) {
		EVCompensation = eVCompensation;
	}

	public int getMeterMode() {
		return MeterMode;
	}

	public void setMeterMode(int meterMode) {
		MeterMode = meterMode;
	}

	public int getD3FilteEnable() {
		return D3FilteEnable;
	}

	public void setD3FilteEnable(int d3FilteEnable) {
		D3FilteEnable = d3FilteEnable;
	}

	public int getBackLight() {
		return BackLight;
	}

	public void setBackLight(int backLight) {
		BackLight = backLight;
	}

	public int getLowLumEnable() {
		return LowLumEnable;
	}

	public void setLowLumEnable(int lowLumEnable) {
		LowLumEnable = lowLumEnable;
	}

	public int getWideDyn() {
		return WideDyn;
	}

	public void setWideDyn(int wideDyn) {
		WideDyn = wideDyn;
	}

	public int getWideDynEnable() {
		return WideDynEnable;
	}

	public void setWideDynEnable(int wideDynEnable) {
		WideDynEnable = wideDynEnable;
	}

	public int getNightToDaySwitch() {
		return NightToDaySwitch;
	}

	public void setNightToDaySwitch(int nightToDaySwitch) {
		NightToDaySwitch = nightToDaySwitch;
	}

	public int getDayToNightSwitch() {
		return DayToNightSwitch;
	}

	public void setDayToNightSwitch(int dayToNightSwitch) {
		DayToNightSwitch = dayToNightSwitch;
	}

	public int getDayToNightModel() {
		return DayToNightModel;
	}

	public void setDayToNightModel(int dayToNightModel) {
		DayToNightModel = dayToNightModel;
	}

	public int getImageTurn() {
		return ImageTurn;
	}

	public void setImageTurn(int imageTurn) {
		ImageTurn = imageTurn;
	}

	public int getVideoInputRate() {
		return VideoInputRate;
	}

	public void setVideoInputRate(int videoInputRate) {
		VideoInputRate = videoInputRate;
	}

	public int getAWBMode() {
		return AWBMode;
	}

	public void setAWBMode(int aWBMode) {
		AWBMode = aWBMode;
	}

	public int getHlcStrength() {
		return HlcStrength;
	}

	public void setHlcStrength(int hlcStrength) {
		HlcStrength = hlcStrength;
	}

	public int getDefogStrength() {
		return DefogStrength;
	}

	public void setDefogStrength(int defogStrength) {
		DefogStrength = defogStrength;
	}

}
