package com.fentabex.pushclient;

/**
 * Record indexes into the user space; each must stay below twenty.
 */
public interface UserSpaceC {
	/**
	 * login information
	 */
	int RID_LOGIN=1;
	
	/**
	 * all account color mapping
	 */
	int RID_ACCOUNT_COLOR_MAP=2;
	
	
	/**
	 * generic misc setting
	 */
	int RID_MISC_SETTING=3;
}
