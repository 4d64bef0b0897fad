/*
 * Builds the JSON payload for callbacks: a "type" string, an integer "error_code" and an optional
 * "error_msg". The first getJSON fills a new Dictionary; the second writes into the one passed in
 * and returns that same object.
 */
package com.daldavel.peppermint;

import com.daldavel.peppermint.util.PeppermintLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PeppermintCallbackJSON {

	public JSONObject getJSON(String type, int error, String msg) {
		Dictionary dic = new Dictionary();
		try {
			dic.put("type", type);
			// Turns the int into text and back, so error_code equals error.
			int error_code = Integer.parseInt(""+error);
			dic.put("error_code", error_code);
			dic.put("error_msg", msg);
		} catch(JSONException e) {
			PeppermintLog.i("PeppermintCallbackJSON getJSON exception : " + e.toString());
		}
		return dic;
	}
	
	public JSONObject getJSON(String type, Dictionary dic) {
		try {
			dic.put("type", type);
			int error_code = 0;
			if(dic.has("error_code")) {
				// A stored error_code is a number, or a String holding one; a NumberFormatException
				// here is not caught. Without the key, error_code is 0.
				error_code = Integer.parseInt(dic.getString("error_code"));
			}
			dic.put("error_code", error_code);
			
			String error_msg = null;
			if(dic.has("error_msg")) {
				// A non-String error_msg throws ClassCastException, which the JSONException catch
				// doesn't stop.
				error_msg = (String) dic.get("error_msg");
			}
			if(error_msg!=null) dic.put("error_msg", error_msg);			
		} catch(JSONException e) {
			PeppermintLog.i("PeppermintCallbackJSON getJSON exception : " + e.toString());
		}
		return dic;
	}	
}
