/*
 * Holds the action strings, extra keys and URI schemes that activities and the C2DM receiver send
 * and compare, so that sender and target agree on one value.
 */
package com.fentabex.ringemail.ui.laac;

/**
 * constants for the id of the intents
 *
 */
public interface IdIntent {
  /**
   * Custom actions for the app's own activities: folder views, readers, composer modes, login and
   * account screens.
   */
  public static String FOLDER_MAIL = "com.fentabex.wl.WL_MAIL_VIEW";
  public static String FOLDER_ADMIN = "com.fentabex.wl.WL_ADMIN_VIEW";
  public static String FOLDER_FEEDS = "com.fentabex.wl.WL_FEEDS_VIEW";
  public static String READER_MAIL = "com.fentabex.wl.WL_MAIL_READER";
  public static String READER_ADMIN = "com.fentabex.wl.WL_ADMIN_READER";
  public static String COMPOSER_COMPOSE = "com.fentabex.wl.WL_COMPOSER_COMPOSE";
  public static String COMPOSER_COMPOSE_TO = "com.fentabex.wl.WL_COMPOSER_COMPOSE_TO";
  public static String COMPOSER_REPLY = "com.fentabex.wl.WL_COMPOSER_REPLY";
  public static String COMPOSER_REPLY_ALL = "com.fentabex.wl.WL_COMPOSER_REPLY_ALL";
  public static String COMPOSER_FORWARD = "com.fentabex.wl.WL_COMPOSER_FORWARD";
  public static String COMPOSER_EDIT_DRAFT = "com.fentabex.wl.WL_COMPOSER_EDIT_DRAFT";
  public static String CANCEL_LOGIN = "com.fentabex.wl.WL_CANCEL_LOGIN";
  public static String INIT_APP = "com.fentabex.wl.WL_INIT_APP";
  public static String START_LOGIN = "com.fentabex.wl.WL_START_LOGIN";
  public static String START_SIGNIN = "com.fentabex.wl.WL_START_SIGNIN";
  public static String ACCOUNT_ADD = "com.fentabex.wl.WL_ACCOUNT_ADD";
  public static String ACCOUNT_EDIT = "com.fentabex.wl.WL_ACCOUNT_EDIT";

  /**
   * The extra key set to true on notification tap intents, and the value put under the scheme
   * extra to ask for the mail list.
   */
  public static String INVOKE_FROM_PHONE = "INVOKE_FROM_PHONE";  
  public static String INTENT_SCHEME_MAIL_LIST = "mail_list";
  
  /**
   * Action strings of the C2DM service; onReceive compares the incoming action against the
   * RECEIVE, REGISTRATION and RETRY values.
   */
  public static String INTENT_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  public static String INTENT_C2DM_REGISTERATION = "com.google.android.c2dm.intent.REGISTRATION";
  public static String INTENT_C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";  
  public static String INTENT_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
  public static String INTENT_C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
  
  /**
   * Platform actions for placing a call and for sending to a recipient, used together with the URI
   * schemes below.
   */
  public static String INTENT_ACTION_CALL = "android.intent.action.CALL_PRIVILEGED";  
  public static String INTENT_ACTION_SENDTO = "android.intent.action.SENDTO";
  
  public static String INTENT_SCHEME_TEL = "tel";  
  public static String INTENT_SCHEME_SMS = "sms";  
  public static String INTENT_SCHEME_MAILTO = "mailto";
  public static String INTENT_SCHEME_SMSTO = "smsto";  
}
