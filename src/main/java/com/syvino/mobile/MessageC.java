/*
 * Shared integer message codes used as the message_id or msg_id arguments of IDispatchable.invoke
 * and of Message objects posted to a MessageLoop. Codes are compared by value only, so any new
 * code must differ from the others that can share the same argument.
 */
package com.syvino.mobile;

public interface  MessageC {

	/* Thread management  */
	public static final int START_THREAD					= 1000000;
	
	public static final int STOP_THREAD						= 1000001;
	
	/* Util and system uses */
	public static final int GET_THREAD						= 1000002;
	
	/* Create cycle */
	public static final int MSG_SET_CANVAS					= 10000;

	/**
	 * MSG_RESIZE, MSG_PAINT and MSG_RESIZED sit at 30002 to 30004, so any new code in that range
	 * must avoid those three values.
	 */
	public static final int MSG_RESIZE						= 30002;
	
	public static final int MSG_SET_CONTROL 				= 20000;
	
	public static final int MSG_FORM_CALL 					= 2000000;
	
	public static final int MSG_LEGACY_CONTROL 				= 3000000;
	
	public static final int MSG_SCROLL_INTO					= 3001232;
	
	public static final int MSG_ACTIVITY_RESULT				= 4000132;
	
	/**
	 * MSG_ID_CREATE and MSG_ACTIVITY_RESULT are adjacent values, 4000131 and 4000132.
	 */
	public static final int MSG_ID_CREATE					= 4000131;
	
	/* PVT - create */
	public static final int PROP_CURRENT_CONTROL 			= 40001;
	
	public static final int PROP_GET_MENU					= 50001;
	
	/**
	 * Q Messages
	 */
	public static final int MSG_Q_SEND						= 5000132;

	/* create/info msgs */ 
	public static final int MSG_ACTIVITY_START 				= 100;
	
	public static final int MSG_ACTIVITY_END 				= 101;
	
	public static final int MSG_ACTIVITY_PAUSED 			= 102;
	
	public static final int MSG_ACTIVITY_PUSH 				= 104;
	
	public static final int MSG_ACTIVITY_POP 				= 105;
	
	/**
	 * MSG_ACTIVITY_DESTROYED is 10, outside the 100 to 105 lifecycle range, and 103 is unassigned
	 * within that range.
	 */
	public static final int MSG_ACTIVITY_DESTROYED			= 10;
	
	/* Pointer events */
	
	public static final int MSG_POINTER_PRESSED				= 600010;
	
	/**
	 * The pointer codes run from 600010 to 600013, while the key codes below use 60001 to 60003,
	 * which is one digit shorter.
	 */
	public static final int MSG_POINTER_DRAGGED				= 600011;
	
	public static final int MSG_POINTER_RELEASED			= 600012;
	
	public static final int MSG_POINTER_HOLD				= 600013;
	
	/* Key events */
	
	public static final int MSG_KEY_PRESSED					= 60001;
	
	public static final int MSG_KEY_RELEASED				= 60002;
	
	public static final int MSG_KEY_REPEATED				= 60003;
	
	/* Paint event */
	public static final int MSG_PAINT						= 30003;
	
	/* Properties mgt(info) */
	public static final int MSG_PRV						 	= 90005;
	
	public static final int MSG_CTRL						= 90006;
	
	public static final int MSG_TIMEKEEPER				 	= 90007;

	public static final int MSG_LOG							= 90010;
	
	public static final int MSG_RESIZED						= 30004;
	
	/* Internal client messages */
	public static final int MSG_USER	 					= 900001;
	
	/**
	 * MSG_ID_CALL, MSG_USER and MSG_EVENT take 900000 to 900002. HttpLocator posts every internal
	 * step as MSG_USER and carries the actual step in msg_id.
	 */
	public static final int MSG_ID_CALL	 					= 900000;
	
	public static final int MSG_EVENT	 					= 900002;
	
	public static final int MSG_COMPONENT_ADDED				= 701000;
	
	public static final int MSG_COMPONENT_REMOVED			= 701001;
	
	public static final int MSG_COMPONENT_VISIBILITY		= 701002;

	public static final int USER_IDLE 						= 1879048191;
	
}
