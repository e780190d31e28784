/*
 * Integer ids for build settings, grouped by hundreds per area, used as keys when BuildPropParser
 * stores parsed values in a DataMap; the parser's string table maps property names onto these ids.
 */
package com.fentabex.pushclient.build;

/**
 * server = 100
 * app = 300
 * renew = 500
 * autologin = 600
 */
public interface BuildProp {
	public final static int EKEY_SERVER_1_HOST							= 100;
	public final static int EKEY_SERVER_1_PORT							= 101;
	/**
	 * The second server uses the 200 range rather than sitting next to the first.
	 */
	public final static int EKEY_SERVER_2_HOST							= 200;
	public final static int EKEY_SERVER_2_PORT							= 201;
	public final static int EKEY_APP_SUPPORT_EMAIL						= 300;
	public final static int EKEY_APP_PARTNER_ID							= 301;

	public final static int EKEY_REGISTRATION_ID_TYPE					= 400;
	public final static int EKEY_REGISTRATION_PAYMENT_METHOD			= 401;
	public final static int EKEY_REGISTRATION_BEARER_METHOD				= 402;
	public final static int EKEY_REGISTRATION_SERVICE_PLAN				= 403;
	public final static int EKEY_REGISTRATION_URL						= 404;
	public final static int EKEY_REGISTRATION_SHORTCODE					= 405;
	public final static int EKEY_REGISTRATION_KEYWORD					= 406;
	public final static int EKEY_REGISTRATION_MESSAGE					= 407;

	public final static int EKEY_RENEW_TYPE								= 500;
	public final static int EKEY_RENEW_PERIOD							= 501;
	public final static int EKEY_RENEW_MESSAGE							= 502;
	public final static int EKEY_RENEW_URL								= 503;
	public final static int EKEY_RENEW_SHORTCODE						= 504;
	public final static int EKEY_RENEW_KEYWORD							= 505;
	public final static int EKEY_RENEW_PROMPT_MESSAGE					= 506;

	/**
	 * This group starts at 601, so 600 itself is unused.
	 */
	public final static int EKEY_AUTO_LOGIN_TYPE						= 601;
	public final static int EKEY_AUTO_LOGIN_ENABLE						= 602;
	public final static int EKEY_AUTO_LOGIN_URL							= 603;
	public final static int EKEY_AUTO_LOGIN_MOBILEID					= 604;
	public final static int EKEY_AUTO_LOGIN_PWD							= 605;
	/**
	 * No property name in BuildPropParser maps to this id, so parse never sets it.
	 */
	public final static int EKEY_AUTO_LOGIN_ENABLE_CONFIRMED			= 606;
}
