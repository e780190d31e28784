/*
 * Shared constants: folder codes 0 through 7, cancel and OK ids 0 and 1, a filter id of 101 and
 * the "text" key.
 */
package com.fentabex.ringemail.ui.laac;

public interface ResId {

    public static final int FOLDER_MAIL      = 0x0;
    public static final int FOLDER_USR       = 0x1;
    public static final int FOLDER_SYS       = 0x2;
    public static final int FOLDER_DRAFT     = 0x3;
    public static final int FOLDER_SENT      = 0x4;
    public static final int FOLDER_OUTBOX    = 0x5;
    public static final int FOLDER_SAVED     = 0x6;
    public static final int FOLDER_DELETED   = 0x7;


    /**
     * ID_CANCEL and FOLDER_MAIL are both 0, so these ids and the folder codes cannot be told apart
     * by value.
     */
    public static final int ID_CANCEL      = 0x0000;
    public static final int ID_OK          = 0x0001;
    public static final int ID_FILTER_EMAIL  = 101;

    public static final String STR_TEXT    = "text";
}
