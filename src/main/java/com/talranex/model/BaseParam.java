package com.talranex.model;

import com.google.gson.JsonSyntaxException;

/**
 * One JSON command of the camera's CW_JSON protocol: a head naming the action and a body of type
 * T (K is the type of the head's fields: String in every command), e.g. {"head":{"version":"1.0","token":"11","type":"request","action":"CW_JSON_SnapPic",
 * "message_id":""},"body":{...}}.
 */
public class BaseParam<K, T> extends Base {

	public Head head = new Head();

	public T body;

	public static class Head {
		public String version = "1.0";
		public String token = "11";
		public String type = "request";
		public String action = "";
		public String message_id = "";

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}
	}

	/**
	 * On malformed JSON, this logs the error and returns an empty command instead of throwing.
	 * The body comes back as gson's generic form (maps and lists).
	 */
	public static BaseParam parse(String src) throws Exception {
		BaseParam param = new BaseParam();
		try {
			param = gson.fromJson(src, BaseParam.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return param;
	}

	/**
	 * The command as the JSON text sent to the camera.
	 */
	public String ObjectCMDStr() {
		return gson.toJson(this);
	}
}
