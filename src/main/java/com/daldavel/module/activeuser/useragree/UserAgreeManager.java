package com.daldavel.module.activeuser.useragree;

/** The one user-agreement manager, handed to the game's native code when ActiveUser starts. */
public class UserAgreeManager {
	private static final UserAgreeManager instance = new UserAgreeManager();

	public static UserAgreeManager getInstance() {
		return instance;
	}
}
