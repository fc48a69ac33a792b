package com.talranex.model;

import android.os.Handler;

/**
 * A service model that reports its results to handlers registered under a caller's key.
 */
public interface ModelInterface {

	void register(String key, Handler handler);

	void unregister(String key);

	void removeAllRegister();

	Handler getHandler(String key);
}
