/*
 * Holds six picture adjustment values, Bright through Hue, as public int fields with plain
 * accessors. Unlike the channel-based classes here, it carries no channel ID, and every field
 * starts at 0.
 */
package com.talranex.model;

public class CWJSONSetColorVideo {

	public int Bright;
	public int Contrast;
	public int Saturate;
	public int Sharpness;
	public int Noise;
	public int Hue;

	public int getBright() {
		return Bright;
	}

	public void setBright(int bright) {
		// Stored as given; no range is enforced.
		Bright = bright;
	}

	public int getContrast() {
		return Contrast;
	}

	public void setContrast(int contrast) {
		Contrast = contrast;
	}

	public int getSaturate() {
		return Saturate;
	}

	public void setSaturate(int saturate) {
		Saturate = saturate;
	}

	public int getSharpness() {
		return Sharpness;
	}

	public void setSharpness(int sharpness) {
		Sharpness = sharpness;
	}

	public int getNoise() {
		return Noise;
	}

	public void setNoise(int noise) {
		Noise = noise;
	}

	public int getHue() {
		return Hue;
	}

	public void setHue(int hue) {
		Hue = hue;
	}

}
