/*
 * Result codes the account editor switches on for added, updated and failed account requests.
 */
package com.fentabex.ringemail.ui.account;

public class AccountEditResponse {
	protected static final int USER_ACCOUNT_ADDED			      = 1230003;
	protected static final int USER_ACCOUNT_UPDATED			    = 1230004;
	protected static final int USER_REQUEST_FAILED            = 1230005;
}
