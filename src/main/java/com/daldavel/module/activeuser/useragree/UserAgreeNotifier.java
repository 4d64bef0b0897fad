package com.daldavel.module.activeuser.useragree;

/** Told each result of the user agreement (terms) screen. */
public interface UserAgreeNotifier {
	void onUserAgreeResult(int callbackMsg);
}
