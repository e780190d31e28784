package com.fentabex.pushclient;

/**
 * identify service access keys
 *
 */
public interface CServiceInfo {
	
	/**
	 * client maximum file upload limit
	 */
	int EKEY_CLIENT_FILE_UPLOAD_MAX=600;
	/**
	 * iteration query: mobile ip
	 * key: 100
	 * value: <ipaddress>: String
	 */
	int EKEY_USER_MOBILE_IP=100;
	
	/**
	 * iteration query: email default account
	 * key: 101
	 * value: <alias>: String
	 */
	int EKEY_USER_EMAIL_ACCOUNT_DEFAULT=101;

	/**
	 * iteration query: size of all email account
	 * key: 102
	 * value <number>: String
	 */
	int EKEY_USER_EMAIL_ACCOUNTS_SIZE=102;
	/**
	 * iteration query: email accounts address
	 * key: {item}: int
	 * value: <email_account>: String
	 */
	int EKEY_USER_EMAIL_ACCOUNTS=103;
	
	/**
	 * key; 104
	 * value <name>;String
	 */
	int EKEY_USER_NAME=104;
	
	/**
	 * configuration max emails
	 * iteration meta keys: 501 is user value. 502 is system value
	 * key: 500
	 * value <max>: String
	 */
	int EKEY_CONFIG_MAX_MAIL=500;
	
	/**
	 * user preference 
	 * key: 501
	 * value: <max>: String
	 */
	int EKEY_CONFIG_MAX_USR=501;

	/**
	 * system preference
	 * key: 502
	 * value: <max>: String
	 */
	int EKEY_CONFIG_MAX_SYS=502;

	/**
	 * IM SYNC ID access key
	 * key: EKEY_SYNC_ID
	 * value:<sync_id> : int
	 * to be consumed by instant messaging services
	 */
	int EKEY_IM_SYNC_ID=400;
	/**
	 * key:EKEY_SYNCID_IM
	 * value: <im account> not including service selection
	 */
	int EKEY_IM_ACCOUNT=401;

	/**
	 * PIM SYNC ID access key
	 * key: EKEY_SYNC_ID
	 * value:<sync_id> : int
	 * PIM Contact
	 */
	int EKEY_PIM_SYNC_ID_CONTACT=1200;
	
	/**
	 * PIM Calendar
	 */
	int EKEY_PIM_SYNC_ID_CALENDAR=1201;
	
	/**
	 * PIM Note
	 */
	int EKEY_PIM_SYNC_ID_NOTE=1203;
	
	/**
	 * PIM Task
	 */
	int EKEY_PIM_SYNC_ID_TASK=1204;
	
	/**
	 * PIM Group
	 */
	int EKEY_PIM_SYNC_ID_GROUP=1205;
	
	/**
	 * agreement hash value
	 */
	int EKEY_SERVICE_AGGREEMENT=201;
	
	/**
	 * account preset
	 */
	int EKEY_SERVICE_ACCOUNT_PRESETS=200;
	
	/**
	 * get callsms account 
	 */
	int EKEY_CSMS_PLUGIN_ACCOUNT=1400;
	
	/**
	 * callsms default a party
	 */
	int EKEY_CSMS_DEFAULT_A_PARTY=1401;
	
	/**
	 * callsms notify a party changes
	 */
	int EKEY_CSMS_CHANGE_A_PARTY=1402;
	
	
	/**
	 * callsms verified a party
	 */
	int EKEY_CSMS_VERIFIED=1403;
	/**
	 * user relationship id
	 */
	int EKEY_USER_RC=1800;
	
	/**
	 * user individual client
	 */
	int EKEY_USER_IC=1801;	
	
	/**
	 * server time zone
	 * value: <name of time zone>
	 */
	int EKEY_SERVER_TIMEZONE=1500;
	
	/**
	 * notification sender
	 */
	int EKEY_SERVICE_ADMIN=1030;

	/**
	 * capability info
	 */
	int EKEY_CAPABILITY_GAL=1600;
	/**
	 * chat service
	 */
	int EKEY_SERVICE_CHAT=1020;
	
	/**
	 * help service
	 */
	int EKEY_SERVICE_HELP=1040;
	
	/**
	 * tone service
	 */
	int EKEY_SERVICE_TONE=1050;
	
	/**
	 * service compose
	 */
	int EKEY_SERVICE_COMPOSE=1070;
	
	/**
	 * plugin configuration
	 */
	int EKEY_PLUGIN_CONFIG=1300;

	/**
	 * store plugin sync id for usage in queue
	 */
	int EKEY_PLUGIN_SYNCID=1302;
	
	/**
	 * request for a setup service (consumed by http setup request)
	 */
	int EKEY_SERVICE_SETUP=1060;
	
	/**
	 * mail service
	 */
	int EKEY_SERVICE_MAIL=1010;
	
	/**
	 * <path>:String
	 */
	int EKEY_SERVICE_SENT_FOLDER=1090;
	
	/** service client download
	 * <path>:String
	 */
	int EKEY_SERVICE_CLIENT_DOWNLOAD=1120;
	
	/**
	 * service ECONN
	 */
	int EKEY_SERVICE_ECONN=1130;
	
	/**
	 * service file upload
	 */
	int EKEY_SERVICE_FILE_UPLOAD=1150;

	/**
	 * route server host
	 */
	int EKEY_ROUTE_SERVER_HOST=1700;

	/**
	 * route server port
	 */
	int EKEY_ROUTE_SERVER_PORT=1701;
	
	/**
	 * profile information.
	 * <individual>:String
	 */
	int EKEY_SERVICE_PROFILE=1140;
	
	/**
	 * client API
	 */
	int EKEY_SERVICE_CLIENT_API=1160;
	
	/**
	 * direct call
	 */
	int EKEY_SERVICE_CLIENT_API_DIRECT_CALL=1162;
		
	/** call service
	 */
	int EKEY_SERVICE_CALL=1110;

	/**
	 * smart call service
	 */
	int EKEY_SERVICE_SMART_CALL=1170;
	
	
	/**
	 * smart call recording
	 */
	int EKEY_SERVICE_CALL_RECORDING=1171;	
}
