/*
 * Keeps Handlers registered under string keys for models, letting callers add, drop, clear and
 * look them up.
 */
package com.talranex.model;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseModel implements ModelInterface {
	private Map<String, Handler> mRegList = new HashMap<String, Handler>();

	@Override
	public void register(String key, Handler handler) {
		// A repeated key replaces the earlier handler.
		mRegList.put(key, handler);
	}

	@Override
	public void unregister(String key) {
		mRegList.remove(key);
	}

	@Override
	public void removeAllRegister() {
		mRegList.clear();
	}

	@Override
	public Handler getHandler(String key) {
		return mRegList.get(key);
	}

}
