/*
 * Integer keys into a notification's data map (object, type, count) and the three folder type ids
 * that NotifyService keeps separate counts for.
 */
package com.fentabex.pushclient.notify;

public interface NotifyConstants {
    public static final int USER_OBJECT = 1;
    public static final int USER_TYPE = 2;
    public static final int USER_COUNT = 3;
    public static final int NOTIFICATION_TYPE_FOLDER_MAIL = 0;
    public static final int NOTIFICATION_TYPE_FOLDER_USR = 1;
    public static final int NOTIFICATION_TYPE_FOLDER_SYS = 2;
}
