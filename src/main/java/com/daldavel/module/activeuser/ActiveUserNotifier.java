package com.daldavel.module.activeuser;

/** Told how ActiveUser's start ended: 0 with a device id, 1 without. */
public interface ActiveUserNotifier {
	void onActiveUserResult(int result);
}
