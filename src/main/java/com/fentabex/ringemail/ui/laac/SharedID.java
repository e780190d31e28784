/*
 * Holds shared keys: string names for stored values, int keys 9900 to 9909 for silent settings,
 * and the C2DM minimum API level and registration-ID key that onPause checks before it hibernates
 * the stream.
 */
package com.fentabex.ringemail.ui.laac;

public interface SharedID {

    public static final String userName    = "userName";
    public static final String userPass    = "userPass";
    public static final String isAutoLogin = "isAutoLogin";
    public static final String isSavedPassword = "isSavedPassword";
    public static final String isWorkOffline = "isWorkOffline";
    public static final String domain = "Domain";
    public static final String FIRST_STARTED = "first_started";
    public static final String initialized = "initialized";
    public static final String MAIL_RECEIVE_ALERT = "mail_RECEIVE_ALERT";
    public static final String loggedUser = "logged user";
    public static final String googleID = "google id";
    public static final String profpic = "profile picture";


    public static final int smartSilent = 9900;
    /**
     * The day keys are consecutive, so day n is silentDay1 + n - 1; for example, day 3 gives 9903.
     */
    public static final int silentDay1 = 9901;
    public static final int silentDay2 = 9902;
    public static final int silentDay3 = 9903;
    public static final int silentDay4 = 9904;
    public static final int silentDay5 = 9905;
    public static final int silentDay6 = 9906;
    public static final int silentDay7 = 9907;
    public static final int silentStart = 9908;
    public static final int silentEnd = 9909;



    public static final String TOC_OK = "toc.ok";

    public static final String ADFREE_PURCHASED = "adfree.purchased";
    
    /**
     * Compared with Build.VERSION.SDK_INT; only devices at API level 8 or later hibernate the
     * stream.
     */
    public static final int C2DM_MIN_SDK = 8;
    /**
     * The key onPause reads through SharedPreferencesManager; an empty stored value prevents
     * hibernation.
     */
    public static final String C2DM_REGISTRATION_ID = "registration_id";
}
