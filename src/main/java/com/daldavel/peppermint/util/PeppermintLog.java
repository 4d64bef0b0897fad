/*
 * Sends Peppermint messages to the SDK logger at info level, tagged "Peppermint".
 */
package com.daldavel.peppermint.util;

import com.galvivo.logger.LoggerImpl;

/** Peppermint's log. */
public class PeppermintLog {
	private static final String TAG = "Peppermint";

	public static void i(String message) {
		LoggerImpl.INSTANCE.i(TAG, message);
	}
}
