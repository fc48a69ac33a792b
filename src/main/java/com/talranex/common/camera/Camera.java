/*
 * Models one network camera by its IP address and a set of image settings (brightness, contrast,
 * white balance, exposure, fog, mirror, flip and others) that concrete subclasses fill and act on.
 * The getters and setters only read and write these fields, with no range checks, so each value is
 * whatever a subclass or caller last stored. Subclasses must implement resetParamDefault,
 * getParams, restart and validateCamera. The other device actions have empty bodies and do nothing
 * unless overridden. The static attachHttpGetParams turns an ordered map into a GET query string
 * appended to a base URL.
 */
package com.talranex.common.camera;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;

public   abstract class Camera {

	protected String ip;
	protected int brightness;// 亮度
	protected int contract;// 对比度
	protected int chroma;// 色度
	protected int saturation;// 饱和度
	protected int gammma;// Gamma
	protected int acutance;// 清晰度

	protected boolean autoWhiteBalance; // 自动白平衡（关闭，开启）
	protected int whiteBalanceRed ;// 红
	protected int whiteBalanceBlue; // 蓝
	protected int whiteBalanceGreen ;// 绿
	protected boolean autoExposure ;// 自动曝光（开启，关闭）
	protected int exposureTime ;
	protected int strongLightSuppression;
	protected int subjectBrightness;
	protected int powerLine;
	protected boolean clairvoyanceFog;
	protected boolean mirror;
	protected boolean flip;
	protected boolean black;

	public Camera(String ip) {
		this.ip = ip;
	}

	
	/**
	 * Public and mutable, starting false; the enableSubStream body in this class does not change
	 * it.
	 */
	public boolean isSubStreamEnable = false;

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getContract() {
		return contract;
	}

	public void setContract(int contract) {
		this.contract = contract;
	}

	public int getChroma() {
		return chroma;
	}

	public void setChroma(int chroma) {
		this.chroma = chroma;
	}

	public int getSaturation() {
		return saturation;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
	}

	public int getGammma() {
		return gammma;
	}

	public void setGammma(int gammma) {
		this.gammma = gammma;
	}

	public int getAcutance() {
		return acutance;
	}

	public void setAcutance(int acutance) {
		this.acutance = acutance;
	}

	
	public boolean isAutoWhiteBalance() {
		return autoWhiteBalance;
	}


	public void setAutoWhiteBalance(boolean autoWhiteBalance) {
		this.autoWhiteBalance = autoWhiteBalance;
	}


	public int getWhiteBalanceRed() {
		return whiteBalanceRed;
	}

	public void setWhiteBalanceRed(int whiteBalanceRed) {
		this.whiteBalanceRed = whiteBalanceRed;
	}

	public int getWhiteBalanceBlue() {
		return whiteBalanceBlue;
	}

	public void setWhiteBalanceBlue(int whiteBalanceBlue) {
		this.whiteBalanceBlue = whiteBalanceBlue;
	}

	public int getWhiteBalanceGreen() {
		return whiteBalanceGreen;
	}

	public void setWhiteBalanceGreen(int whiteBalanceGreen) {
		this.whiteBalanceGreen = whiteBalanceGreen;
	}

	public boolean isAutoExposure() {
		return autoExposure;
	}

	public void setAutoExposure(boolean autoExposure) {
		this.autoExposure = autoExposure;
	}

	public int getExposureTime() {
		return exposureTime;
	}

	public void setExposureTime(int exposureTime) {
		this.exposureTime = exposureTime;
	}
	
	
	public boolean isBlack() {
		return black;
	}

	public void setBlack(boolean black) {
		this.black = black;
	}

	/**
	 * Replaces the address given to the constructor; getIP returns whichever address was stored
	 * last.
	 */
	public void updateIP(String ip) {
		this.ip = ip;
	}

	public String getIP() {
		return ip;
	}

	/**
	 * use this function to attach parametes to http get request.
	 * 
	 * @param sourceStr
	 *            ; source url(without parameters)
	 * @param params
	 *            params for attachment
	 * @return new httpGet url
	 */
	public static String attachHttpGetParams(String sourceStr, LinkedHashMap<String, String> params) {
		// Both iterators walk the same LinkedHashMap in insertion order, so the i-th key and the
		// i-th value always belong to the same entry; a null map throws NullPointerException here.
		Iterator<String> it = params.keySet().iterator();
		Iterator<String> ite = params.values().iterator();
		StringBuffer param = new StringBuffer();
		param.append("?");

		for (int i = 0; i < params.size(); i++) {
			String value = null;
			try {
				// Only values are URL-encoded as UTF-8, so a space becomes +; if encoding throws,
				// the stack trace is printed and value stays null, so the pair is written as
				// key=null.
				value = URLEncoder.encode(ite.next(), "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			param.append(it.next() + "=" + value);
			// The separator goes only between pairs: {action=get, channel=1} gives
			// source?action=get&channel=1, and an empty map gives the source followed by a lone ?.
			if (i != params.size() - 1) {
				param.append("&");
			}
		}

		return sourceStr + param.toString();
	}
	/**
	 * reset to default
	 */
	public abstract void resetParamDefault();
	/**
	 * 获取摄像头参数
	 */
	public abstract void getParams();
	/**
	 * 重启摄像头参数
	 */
	public abstract void restart();
	
	
	
	public int getStrongLightSuppression() {
		return strongLightSuppression;
	}

	public void setStrongLightSuppression(int strongLightSuppression) {
		this.strongLightSuppression = strongLightSuppression;
	}

	protected static final String HZ = "HZ";
	
	public boolean isClairvoyanceFog() {
		return clairvoyanceFog;
	}

	public void setClairvoyanceFog(boolean clairvoyanceFog) {
		this.clairvoyanceFog = clairvoyanceFog;
	}

	/**
	 * Appends the HZ suffix to the raw int, so 50 gives 50HZ and 0 gives 0HZ.
	 */
	public String getPowerLineString() {
		return getPowerLine()+HZ;
	}
	public int getPowerLine() {
		return powerLine;
	}

	public void setPowerLine(int powerLine) {
		this.powerLine = powerLine;
	}


	/**
	 * Public bounds that start at 0 to 255 and can be replaced by any code; the white balance
	 * setters in this class do not check values against them.
	 */
	public int maxWhiteBalanceRed = 255;  //default
	public int minWhiteBalanceRed = 0;
	public int maxWhiteBalanceBlue = 255;
	public int minWhiteBalanceBlue = 0;
	/**
	 * validate camera
	 */
	public abstract void validateCamera();
	public void close() {
		
	}

	public void enableSubStream(boolean isEnable) {
		
	}

	public void flip() {
		
	}

	public void mirror() {
		
	}

	public void rotate180() {
		
	}

	public void getDeviceInfo() {
		
	}

	public void getEnableSubStream() {
		
	}
	
}
