/*
 * Integer keys into the service-info map, grouped in threes: a URL key, its _DYN key at base+1 and
 * its _PATH key at base+2. get_url reads its mode at ekey+1, so a _DYN value of 1 sends that URL
 * through make_url.
 */
package com.fentabex.pushclient.service;

public interface ServiceUrl {

  public static final int EKEY_PROFILE = 1120; 
  public static final int EKEY_PROFILE_DYN = 1121; 
  public static final int EKEY_PROFILE_PATH = 1122; 
  /**
   * Also the base of the default 1140 URL that get_url builds with the session id.
   */
  public static final int EKEY_SERVICE_ADMIN = 1030; 
  public static final int EKEY_SERVICE_ADMIN_DYN = 1031; 
  public static final int EKEY_SERVICE_ADMIN_PATH = 1032; 
  public static final int EKEY_SERVICE_CALL = 1090; 
  public static final int EKEY_SERVICE_CALL_DYN = 1091; 
  public static final int EKEY_SERVICE_CALL_PATH = 1092; 
  public static final int EKEY_SERVICE_CHAT = 1020; 
  public static final int EKEY_SERVICE_CHAT_DYN = 1021; 
  public static final int EKEY_SERVICE_CHAT_PATH = 1022; 
  public static final int EKEY_SERVICE_CLIENT_DOWNLOAD = 1100; 
  public static final int EKEY_SERVICE_CLIENT_DOWNLOAD_DYN = 1101; 
  public static final int EKEY_SERVICE_CLIENT_DOWNLOAD_PATH = 1102; 
  public static final int EKEY_SERVICE_COMPOSE = 1070; 
  public static final int EKEY_SERVICE_COMPOSE_DYN = 1071; 
  public static final int EKEY_SERVICE_COMPOSE_PATH = 1072; 
  public static final int EKEY_SERVICE_FAQ = 1110; 
  public static final int EKEY_SERVICE_FAQ_DYN = 1111; 
  public static final int EKEY_SERVICE_FAQ_PATH = 1112; 
  public static final int EKEY_SERVICE_HELP = 1040; 
  public static final int EKEY_SERVICE_HELP_DYN = 1041; 
  public static final int EKEY_SERVICE_HELP_PATH = 1042; 
  public static final int EKEY_SERVICE_MAIL = 1010; 
  public static final int EKEY_SERVICE_MAIL_DYN = 1011; 
  public static final int EKEY_SERVICE_MAIL_PATH = 1012; 
  public static final int EKEY_SERVICE_SENT_FOLDER = 1080; 
  public static final int EKEY_SERVICE_SENT_FOLDER_DYN = 1081; 
  public static final int EKEY_SERVICE_SENT_FOLDER_PATH = 1082; 
  public static final int EKEY_SERVICE_SETUP = 1060; 
  public static final int EKEY_SERVICE_SETUP_DYN = 1061; 
  public static final int EKEY_SERVICE_SETUP_PATH = 1062; 
  /**
   * Also the base of the 1140 URL built when service info is posted without one.
   */
  public static final int EKEY_SERVICE_TONE = 1050; 
  public static final int EKEY_SERVICE_TONE_DYN = 1051; 
  public static final int EKEY_SERVICE_TONE_PATH = 1052;

}
