/*
 * Holds the UI text in Traditional Chinese, Simplified Chinese and English as package-private
 * constants. Language copies one full set into its final fields based on a Config.Language value.
 * An instance never changes after construction and is passed to UI code such as
 * InternalBrowser.showDialog to supply labels.
 */
package com.raltavik.pixelad;

public class Commons {
	public static class Language {
		public final String SKIP;
		public final String CONFIRM;
		public final String CANCEL;
		public final String MESSAGE_MARKET;
		public final String MESSAGE_WEBLINK;
		public final String MESSAGE_CALL;
		public final String FAILED_OPEN_LINK;
		public final String NOW_LOADING;
		public final String CLOSE;

		/**
		 * A null language throws NullPointerException at the switch. Every branch must assign all
		 * nine final fields for the class to compile, so a new text needs a constant per language
		 * and an assignment in each branch.
		 */
		public Language(Config.Language language) {
			switch (language) {
				case TRADITIONAL_CHINESE: {
					SKIP = SKIP_CHT;
					CONFIRM = CONFIRM_CHT;
					CANCEL = CANCEL_CHT;
					MESSAGE_MARKET = MESSAGE_MARKET_CHT;
					MESSAGE_WEBLINK = MESSAGE_WEBLINK_CHT;
					MESSAGE_CALL = MESSAGE_CALL_CHT;
					FAILED_OPEN_LINK = FAILED_OPEN_LINK_CHT;
					NOW_LOADING = NOW_LOADING_CHT;
					CLOSE = CLOSE_CHT;
					break;
				}

				case SIMPIFIED_CHINESE: {
					SKIP = SKIP_CHS;
					CONFIRM = CONFIRM_CHS;
					CANCEL = CANCEL_CHS;
					MESSAGE_MARKET = MESSAGE_MARKET_CHS;
					MESSAGE_WEBLINK = MESSAGE_WEBLINK_CHS;
					MESSAGE_CALL = MESSAGE_CALL_CHS;
					FAILED_OPEN_LINK = FAILED_OPEN_LINK_CHS;
					NOW_LOADING = NOW_LOADING_CHS;
					CLOSE = CLOSE_CHS;
					break;
				}
				// ENGLISH, and any future enum value without its own case, falls through to the
				// English set.
				default: {
					SKIP = SKIP_ENG;
					CONFIRM = CONFIRM_ENG;
					CANCEL = CANCEL_ENG;
					MESSAGE_MARKET = MESSAGE_MARKET_ENG;
					MESSAGE_WEBLINK = MESSAGE_WEBLINK_ENG;
					MESSAGE_CALL = MESSAGE_CALL_ENG;
					FAILED_OPEN_LINK = FAILED_OPEN_LINK_ENG;
					NOW_LOADING = NOW_LOADING_ENGLISH;
					CLOSE = CLOSE_ENG;
					break;
				}
			}
		}
	}
    /**
     * Package-private, so these constants are reachable only from within this package, mainly
     * through a Language instance.
     */
    final static String SKIP_CHT = "跳過";
    final static String SKIP_CHS = "跳过";
    final static String SKIP_ENG = "Skip";

    final static String CONFIRM_CHT = "確定";
    final static String CONFIRM_CHS = "确定";
    final static String CONFIRM_ENG = "OK";

    final static String CANCEL_CHT = "取消";
    final static String CANCEL_CHS = "取消";
    final static String CANCEL_ENG = "Cancel";

    final static String CLOSE_CHT = "關閉";
    final static String CLOSE_CHS = "关闭";
    final static String CLOSE_ENG = "Close";

    final static String MESSAGE_MARKET_CHT = "連結到Market下載Android App";
    final static String MESSAGE_MARKET_CHS = "链接到Market下载Android App";
    final static String MESSAGE_MARKET_ENG = "Connect to the Market and download Android App";

    final static String MESSAGE_WEBLINK_CHT = "連結到網址:";
    final static String MESSAGE_WEBLINK_CHS = "连接到网址:";
    final static String MESSAGE_WEBLINK_ENG = "Process to the URL:";

    final static String MESSAGE_CALL_CHT = "撥打電話到:";
    final static String MESSAGE_CALL_CHS = "拨打电话到:";
    final static String MESSAGE_CALL_ENG = "Call to the number:";

    final static String FAILED_OPEN_LINK_CHT = "無法打開鏈接";
    final static String FAILED_OPEN_LINK_CHS = "无法打开链接";
    final static String FAILED_OPEN_LINK_ENG = "Failed to open link";

    final static String NOW_LOADING_CHT = "載入中請稍侯......";
    final static String NOW_LOADING_CHS = "加载中请稍候......";
    final static String NOW_LOADING_ENGLISH = "Now loading, please wait......";
}
