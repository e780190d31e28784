/*
 * Shared UI text for the mail, folder, account, preference and desktop screens, held as interface
 * constants so any class can use them by name. Patterns use placeholders such as {0}, {1} and {2}
 * for arguments filled in by the caller's formatter. The arrays are read by position, so their
 * order is part of the contract.
 */
package com.fentabex.ringemail.ui.laac;

public interface StringResource {

    /**
     * Interface fields are implicitly public static final, so none of these references can be
     * reassigned.
     */
    public static String RID_COMPOSER_INFO_SUBJECT_REPLY = "Re: {0}";
    public static String RID_COMPOSER_INFO_HEADER_TITLE = "-*-*- Original Message -*-*-";
    public static String RID_COMPOSER_INFO_HEADER_FROM = "From: ";
    public static String RID_COMPOSER_INFO_HEADER_DATE = "Date: ";
    public static String RID_COMPOSER_INFO_HEADER_TO = "To: ";
    public static String RID_COMPOSER_INFO_HEADER_CC = "Cc: ";
    public static String RID_COMPOSER_INFO_HEADER_SUBJECT = "Subject: ";
    public static String RID_COMPOSER_UI_EDIT_LIST_TO = "To-";
    public static String RID_COMPOSER_UI_EDIT_LIST_CC = "Cc-";
    public static String RID_COMPOSER_UI_EDIT_LIST_BCC = "Bcc-";
    /**
     * This pattern and the next one use only the argument at index 1, so callers pass the count
     * second even when nothing fills index 0.
     */
    public static String RID_FOLDER_UI_FILTER_SUBTITLE_UNREAD = "Unread e-mails ({1})";
    public static String RID_FOLDER_UI_FILTER_SUBTITLE_ATTACHMENT = "E-mails with attachment ({1})";
    /**
     * {0} takes the keyword and {1} takes the match count.
     */
    public static String RID_FOLDER_UI_FILTER_SUBTITLE_KEYWORD = "({1}) matches '{0}'";
    public static String RID_FOLDER_UI_FILTER_SUBTITLE_RECIPIENT = "({1}) e-mails from '{0}'";
    /**
     * {0} takes the account name and {1} takes the count.
     */
    public static String RID_FOLDER_UI_FILTER_SUBTITLE_EMAIL_ACCOUNT = "{0} ({1})";
    /**
     * The {0,p,,s} token is passed through as written, for whatever formatter consumes this
     * pattern to interpret.
     */
    public static String RID_ACCOUNT_POINT_TEXT_POINT_UPDATED = "Point Balance: {0} point{0,p,,s}";
    public static String RID_ACCOUNT_POINT_TEXT_POINT_EXPIRY = "Account Expiry: {0}";
    /**
     * Same pattern as the updated balance, with a suffix shown while a refresh is running.
     */
    public static String RID_ACCOUNT_POINT_TEXT_POINT_UPDATING = "Point Balance: {0} point{0,p,,s} (Updating)";
    public static String DIALOG_KEYWORD = "Input Keyword";
    public static String DIALOG_SELECT_ACCOUNT = "Select Account";
    public static String RID_ACCOUNTS_EDIT_SERVER_TYPE_IMAP_AUTO = "IMAP (Auto Detect)";
    public static String RID_ACCOUNTS_EDIT_SERVER_TYPE_POP_AUTO = "POP (Auto Detect)";
    public static String RID_ACCOUNTS_EDIT_SERVER_TYPE_POPIMAP_MANUAL = "POP3/IMAP (Manually)";
    public static String LOGIN_SAVEPASSWORD_INFO = "For your security, if this device is lost or stolen, go to ExampleCo site on your browser to change your password";
    /**
     * Takes the file count as {2} and a second value as {1}, so the arguments are not in the order
     * they appear in the text.
     */
    public static String RID_READER_UI_ATTACHMENT = "{2} files, {1}";
    public static String RID_READER_UI_ATTACHMENT_TITLE = "Attachments";
    public static String RID_READER_UI_ATTACHMENT_MULTI = "";
    public static String RID_READER_UI_READ_MORE = "Read more";

    /**
     * Two-value pattern, {0} first and {1} in parentheses.
     */
    public static String RID_VAS_NUMBER_DEST_FORMAT = "{0} ({1})";

    /**
     * The preference names below often have matching _HEADER and _DESC entries that currently hold
     * the same text, so each one can be changed independently.
     */
    public static String DESKTOP_GENERAL_PREF_GROUP1 = "General Preferences";
    public static String DESKTOP_GENERAL_PREF_heartBeatInterval = "Heart beat interval";
    public static String DESKTOP_GENERAL_PREF_heartBeatInterval_HEADER = "Heart beat interval";
    public static String DESKTOP_GENERAL_PREF_heartBeatInterval_DESC = "Heart beat interval";
    public static String DESKTOP_GENERAL_PREF_notificationGesture = "Notification Gesture";
    public static String DESKTOP_GENERAL_PREF_notificationGesture_HEADER = "Notification Gesture";
    public static String DESKTOP_GENERAL_PREF_notificationGesture_DESC = "Notification Gesture";
    public static String DESKTOP_GENERAL_PREF_showNotification = "Show Notification";
    public static String DESKTOP_GENERAL_PREF_showNotification_HEADER = "Show notification";
    public static String DESKTOP_GENERAL_PREF_showNotification_DESC = "Show notification";
    public static String DESKTOP_GENERAL_PREF_syncDelete = "Sync Delete With Server";
    public static String DESKTOP_GENERAL_PREF_syncDelete_DESC = "Sync Delete With Server";


    /**
     * Texts for the silent-hours preference group.
     */
    public static String DESKTOP_SILENT_PREF_GROUP = "Silent Setting";
    public static String DESKTOP_SILENT_PREF_enableNotificationOn = "Enable Smart Silent On";
    public static String DESKTOP_SILENT_PREF_enableNotificationOn_HEADER = "Enable Smart Silent On";
    public static String DESKTOP_SILENT_PREF_enableNotificationOn_DESC = "Enable Smart Silent On";
    public static String DESKTOP_SILENT_PREF_silentStartHour = "Silent Start Hour";
    public static String DESKTOP_SILENT_PREF_silentStartHour_HEADER = "Silent Start Hour";
    public static String DESKTOP_SILENT_PREF_silentStartHour_DESC = "Silent Start Hour";
    public static String DESKTOP_SILENT_PREF_silentEndHour = "Silent end hour";
    public static String DESKTOP_SILENT_PREF_silentEndHour_HEADER = "Silent end hour";
    public static String DESKTOP_SILENT_PREF_silentEndHour_DESC = "Silent end hour";
    public static String DESKTOP_SILENT_PREF_silentStatus = "Silent Status";
    public static String DESKTOP_SILENT_PREF_silentStatus_DESC = "Silent Status";
    public static String DESKTOP_SILENT_PREF_enableSmartSilent = "Enable SmartSilent";
    public static String DESKTOP_SILENT_PREF_enableSmartSilent_DESC = "Enable SmartSilent";


    /**
     * One title and one description per weekday for the silent-day group.
     */
    public static String DESKTOP_SILENT_DAY_PREF_GROUP = "Smart Silent on";
    public static String DESKTOP_SILENT_DAY_PREF_monday = "Monday";
    public static String DESKTOP_SILENT_DAY_PREF_monday_DESC = "Monday";
    public static String DESKTOP_SILENT_DAY_PREF_tuesday = "Tuesday";
    public static String DESKTOP_SILENT_DAY_PREF_tuesday_DESC = "Tuesday";
    public static String DESKTOP_SILENT_DAY_PREF_wednesday = "Wednesday";
    public static String DESKTOP_SILENT_DAY_PREF_wednesday_DESC = "Wednesday";
    public static String DESKTOP_SILENT_DAY_PREF_thursday = "Thursday";
    public static String DESKTOP_SILENT_DAY_PREF_thursday_DESC = "Thursday";
    public static String DESKTOP_SILENT_DAY_PREF_friday = "Friday";
    public static String DESKTOP_SILENT_DAY_PREF_friday_DESC = "Friday";
    public static String DESKTOP_SILENT_DAY_PREF_saturday = "Saturday";
    public static String DESKTOP_SILENT_DAY_PREF_saturday_DESC = "Saturday";
    public static String DESKTOP_SILENT_DAY_PREF_sunday = "Sunday";
    public static String DESKTOP_SILENT_DAY_PREF_sunday_DESC = "Sunday";

    /**
     * Top-level desktop settings groups, each a title paired with a _DESC subtitle.
     */
    public static String DESKTOP_PREF_GROUP = "Desktop Settings";
    public static String DESKTOP_PREF_SILENT = "Silent";
    public static String DESKTOP_PREF_SILENT_DESC = "Silent Settings";
    public static String DESKTOP_PREF_GENERAL = "General";
    public static String DESKTOP_PREF_GENERAL_DESC = "General Settings";
    /**
     * Used by this exact spelling, so renaming it means updating every reference.
     */
    public static String DEKSTOP_PREF_IM = "Instant Messenger";
    public static String DESKTOP_PREF_IM_DESC = "IM Settings";
    public static String DESKTOP_PREF_MAIL = "Mail";
    public static String DESKTOP_PREF_MAIL_DESC = "Mail Settings";
    public static String DESKTOP_PREF_FEEDS = "Feeds";
    public static String DESKTOP_PREF_FEEDS_DESC = "Feeds Settings";
    public static String DESKTOP_PREF_ADMIN = "Admin";
    public static String DESKTOP_PREF_ADMIN_DESC = "Admin Settings";
    public static String DESKTOP_PREF_ORGANIZER = "Organizer";
    public static String DESKTOP_PREF_ORGANIZER_DESC = "Organizer Settings";
    public static String DESKTOP_PREF_OTHER = "Other";
    public static String DESKTOP_PREF_OTHER_DESC = "Other Settings";

    /**
     * Five progress and result labels, picked by index from checking the connection, through
     * sending, to success and failure.
     */
    public static String[] REQUEST_INTERACTOR_LABEL = {
            "Checking connection status",
            "Sending request",
            "Your request will be sent shortly after reconnection",
            "Request success",
            "Request failed"
    };

    /**
     * Eight folder titles indexed by folder position, each taking two counts as {0} and {1}.
     */
    public static String[] RID_FOLDER_UI_TITLE = {
            "Inbox ({0}/{1})",
            "Feed ({0}/{1})",
            "Admin ({0}/{1})",
            "Draft ({0}/{1})",
            "Sent ({0}/{1})",
            "Outbox ({0}/{1})",
            "Saved ({0}/{1})",
            "Deleted ({0}/{1})"
    };
    /**
     * Five connection state labels, from offline to online, read by state index.
     */
    public static String[] RID_DESKTOP_STATE = {
            "Offline",
            "Disconnecting",
            "Connecting",
            "Connected",
            "Online",
    };
    /**
     * Eleven desktop entry labels read by index; the trailing comma adds no element.
     */
    public static String[] RID_DESKTOP_TEXT = {
            "Mail",
            "IM",
            "Call",
            "SMS",
            "Point",
            "Feeds",
            "Contact",
            "Calendar",
            "Task",
            "Note",
            "Admin",
    };
    /**
     * Contact field labels, each showing the value as {0}, indexed by field kind.
     */
    public static String[] RID_PIM_CONTACT_LIST_PHONE = {
            "Mobile: {0}",
            "Home: {0}",
            "Office: {0}",
            "Fax: {0}",
            "Email: {0}"
    };
}
