package com.fentabex.pushclient;

/**
 * global names used by the services
 * find the service by name through ApplicationContext.getAttribute
 *
 */
public interface CNames {
	
	/**
	 * login service
	 * responsible for loggin in and storing login information
	 */
	String SERVICE_LOGIN_ACCOUNT="service.login";

	/**
	 * configuration service
	 * user configuable data
	 */
	String PUSH_CLIENT_CONFIGURATION_MAIN="service.configuration.main";

	/** service configuration
	 */
	String PUSH_CLIENT_CONFIGURATION="service.configuration";
	
	/**
	 * notification service
	 * UI callback service
	 */
	String SERVICE_NOTIFICATION="service.notification";
	
	/**
	 * Session Log
	 * end to end point traffic 
	 */
	String LOG_SESSION="session";

	/**
	 * traffic
	 */
	String SERVICE_TRAFFIC="service.traffic";	
	
	/**
	 * User Info Directory - User service Registry
	 */
	String SERVICE_INFO="service.info";
	
	/**
	 * Message Queue Manager
	 */
	String SERVICE_MESSAGE_QUEUE="service.queue";
	
	/**
	 * info services with server push, pim and im support
	 */
	String SERVICE_PUSH="service.push";
	
	/**
	 * for sync_id and other services sync time
	 */
	String SERVICE_DATA="service.data";
	
	/**
	 * sync request manager
	 */
	String SERVICE_SYNC_MANAGER_HIGH_PRIORITY="sync.manager.high";
	
	/**
	 * sync request manager
	 */
	String SERVICE_SYNC_MANAGER_LOW_PRIORITY="sync.manager.low";
	/**
	 * email accounts service
	 * key:n/a
	 * value: Object[] index are mapped by email accounts
	 * each item are mapped by:
	 * KEY_EMAIL_ADDRESS
	 * KEY_EMAIL_ALIAS
	 * KEY_MAIL_PROVIDER
	 * KEY_SMTP_SERVER
	 * KEY_SMTP_PORT
	 */
	String SERVICE_INFO_EMAIL_ACCOUNTS="service.info.accounts";
	
	/**
	 * plugin sync ids configuration
	 * contains sync ids and sync time
	 * key:n/a
	 * value: map[n] map
	 * each map are mapped to EKEY_PLUGIN_*
	 *
	 */
	String SERVICE_INFO_PLUGIN_CONFIGURATION="service.info.plugins";
	
	/**
	 * dispatcher service
	 */
	String SERVICE_DISPATCHER="service.dispatcher";
	
	/**
	 * calendar request handler
	 */
	String REQUEST_HANDLER_CALENDAR="handler.calendar";
	
	
}
