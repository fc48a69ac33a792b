/*
 * Holds a key and a value as two public, mutable string fields.
 */
package com.talranex.common.network.wifi;

public class WifiMode {
	public String mKey;
	public String mValue;

	public WifiMode(String key, String value) {

		mKey = key;
		mValue = value;
	}
}
