package com.daldavel.peppermint;

import org.json.JSONObject;

/** Gets a Peppermint call's result as the hub's JSON. */
public interface PeppermintCallback {
	void run(JSONObject data);
}
