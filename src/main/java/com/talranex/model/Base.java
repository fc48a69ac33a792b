/*
 * Serializable base type that uses one shared Gson to turn JSON into a Base and back.
 */
package com.talranex.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;

public class Base implements Serializable {
	public static Gson gson = new Gson();

	public static Base parse(String src) throws Exception {
		Base base = new Base();
		try {
			// On malformed input this throws before assigning, so the empty Base made above is
			// returned.
			base = gson.fromJson(src, Base.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return base;
	}
	
	public static String ObjectToJson(Base basebean){
		return  gson.toJson(basebean);
	}
}
