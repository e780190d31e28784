package com.fentabex.ringemail.ui.laac;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.fentabex.wl.R;

/**
 * <p>Class that handle all menu related task.</p>
 * <p>create the menu based on the view of the screen.</p>
 * 
 */
public class MenuHandler {

	// menu ID for the search filter submenu
	public static final int ID_FILTER_KEYWORD		= 1;
	public static final int ID_FILTER_ACCOUNT		= 2;
	public static final int ID_FILTER_ATTACHMENT	= 3;
	public static final int ID_FILTER_UNREAD		= 4;
	public static final int ID_FILTER_RECIPIENT 	= 5;
	public static final int ID_FILTER_SUBJECT		= 6;

	// menu ID for the change folder submenu
	public static final int ID_CHANGE_FOLDER_INBOX		= 201;
	public static final int ID_CHANGE_FOLDER_DRAFT		= 202;
	public static final int ID_CHANGE_FOLDER_SENT		= 203;
	public static final int ID_CHANGE_FOLDER_SAVED		= 204;
	public static final int ID_CHANGE_FOLDER_DELETED	= 205;

	public static final int ID_COMPOSE 	  		= 101;	
	public static final int ID_NAVIGATE_GO_HOME 	= 102;
	public static final int ID_NAVIGATE_GO_FIRST 	= 103;
	public static final int ID_NAVIGATE_GO_LAST 	= 104;
	public static final int ID_COMPOSE_WAP			= 105;
	
	public static final int ID_MARK			= 501;
	public static final int ID_DELETE		= 502;
	public static final int ID_ADD			= 503;
	public static final int ID_EDIT			= 504;
	public static final int ID_SAVE			= 505;
	public static final int ID_BACK			= 506;
	public static final int ID_NEW			= 507;

	public static final int ID_WAP_OPEN			= 301;
	public static final int ID_WAP_COMPOSE		= 302;
	public static final int ID_REPLY			= 303;
	public static final int ID_REPLY_ALL		= 304;
	public static final int ID_FORWARD			= 305;
	public static final int ID_WAP_REPLY		= 306;
	public static final int ID_WAP_REPLY_ALL	= 307;
	public static final int ID_WAP_FORWARD		= 308;
	
	
	// menu ID for "MARK AS" submenu
	public static final int ID_MARK_AS_SPAM			= 601;
	public static final int ID_MARK_AS_SAVED		= 602;
	public static final int ID_MARK_AS_READ			= 603;
	public static final int ID_MARK_AS_UNREAD		= 604;
	
	// menu ID for SETTING 
	public static final int SETTING_GENERAL = 701;
	public static final int SETTING_ACCOUNT = 702;
	public static final int SETTING_POINT	= 703;
	
	public static final int MENU_LOGOUT	= 704;
	
	// desktop menu
	public static final int DESKTOP_ABOUT 	= 1105;
	public static final int DESKTOP_PROFILE = 1106;
	public static final int DESKTOP_HELP 	= 1107;
	
	// composer attachment menu
	public static final int ID_COMPOSER_ATTACHMENT_ADD	= 1101;
	
	// contact detail menu
	public static final int ID_CONTACT_DETAIL_EDIT			= 1102;
	public static final int ID_CONTACT_DETAIL_ADD			= 1103;
	public static final int ID_CONTACT_DETAIL_DELETE		= 1104;

	/**
	 * <p>create the option menu for the advance search</p>
	 *  
	 * @param submenu
	 */
	public static void createSubMenu_opt_filter(SubMenu submenu)
	{
		// Items are added in group 0 with order 0, so they appear in the order these calls run.
		submenu.add(0, ID_FILTER_KEYWORD, 0, R.string.RID_FOLDER_UI_SEARCH_KEYWORD);
		submenu.add(0, ID_FILTER_ACCOUNT, 0, R.string.RID_FOLDER_UI_SEARCH_ACCOUNT);
		submenu.add(0, ID_FILTER_ATTACHMENT, 0, R.string.RID_FOLDER_UI_SEARCH_ATTACHMENT);
		submenu.add(0, ID_FILTER_UNREAD, 0, R.string.RID_FOLDER_UI_SEARCH_UNREAD);
	}

	public static void createSubMenu_opt_filterAdmin(SubMenu submenu)
	{
		// Reduced filter set with keyword and unread only; the IDs match createSubMenu_opt_filter
		// so one selection handler serves both.
		submenu.add(0, ID_FILTER_KEYWORD, 0, R.string.RID_FOLDER_UI_SEARCH_KEYWORD);
		submenu.add(0, ID_FILTER_UNREAD, 0, R.string.RID_FOLDER_UI_SEARCH_UNREAD);
	}
	
	public static void createSubMenu_opt_navi(SubMenu submenu)
	{
		submenu.add(0, ID_NAVIGATE_GO_HOME, 0, R.string.RID_NAVIGATE_GO_HOME);
		submenu.add(0, ID_NAVIGATE_GO_FIRST, 0, R.string.RID_NAVIGATE_GO_FIRST);
		submenu.add(0, ID_NAVIGATE_GO_LAST, 0, R.string.RID_NAVIGATE_GO_LAST);
	}
	
	/**
	 * <p>
	 * create the folder select menu
	 * </p>
	 * 
	 * @param submenu
	 */
	public static void createSubMenu_opt_folder(SubMenu submenu)
	{
		
		// Each ID here falls in the 201-205 range, so a handler can tell a folder change from
		// other menu items by the ID alone.
		submenu.add(0, ID_CHANGE_FOLDER_INBOX, 0, R.string.RID_CHANGE_FOLDER_INBOX);
		submenu.add(0, ID_CHANGE_FOLDER_DRAFT, 0, R.string.RID_CHANGE_FOLDER_DRAFT);
		submenu.add(0, ID_CHANGE_FOLDER_SENT, 0, R.string.RID_CHANGE_FOLDER_SENT);
		submenu.add(0, ID_CHANGE_FOLDER_SAVED, 0, R.string.RID_CHANGE_FOLDER_SAVED);
		submenu.add(0, ID_CHANGE_FOLDER_DELETED, 0, R.string.RID_CHANGE_FOLDER_DELETED);
	}
	
	public static void createSubMenu_opt_mark(SubMenu submenu)
	{
		// The header title is shown when the submenu opens; the parent item title is set
		// separately by the caller.
		submenu.setHeaderTitle(R.string.RID_FOLDER_UI_MARK_AS);
		
		submenu.add(0, ID_MARK_AS_SPAM, 0, R.string.RID_FOLDER_UI_MARK_AS_SPAM);
		submenu.add(0, ID_MARK_AS_SAVED, 0, R.string.RID_FOLDER_UI_MARK_AS_SAVED);
		submenu.add(0, ID_MARK_AS_READ, 0, R.string.RID_FOLDER_UI_MARK_AS_READ);
		submenu.add(0, ID_MARK_AS_UNREAD, 0, R.string.RID_FOLDER_UI_MARK_AS_UNREAD);
		
	}
	
	/**
	 * Private and not called from any method of this class, so these WAP IDs only reach a menu
	 * through code added here.
	 */
	private static void createSubmenu_opt_WAPmail(SubMenu wapMail)
	{
		wapMail.add(0, ID_WAP_OPEN, 0, R.string.RID_MAIL_OPEN_WAP);
		wapMail.add(0, ID_WAP_REPLY, 0, R.string.RID_MAIL_REPLY);
		wapMail.add(0, ID_WAP_REPLY_ALL, 0, R.string.RID_MAIL_REPLY_ALL);
		wapMail.add(0, ID_WAP_FORWARD, 0, R.string.RID_MAIL_FORWARD);
	}
	
	public static void createMenu_Desktop(Menu menu){
		MenuItem item;
		SubMenu setting;
		
		// Desktop menu: About, a Settings submenu holding general and account entries, then
		// Logout.
		item= menu.add(Menu.NONE, DESKTOP_ABOUT, 0, R.string.RID_DESKTOP_UI_ABOUT);
		item.setIcon(R.drawable.ico_about);
		// The settings submenu uses Menu.NONE as its ID, so a selection handler never sees it as
		// an action; only its children carry IDs.
		setting= menu.addSubMenu(Menu.NONE, Menu.NONE, 0, R.string.RID_COMMON_SETTINGS)
				.setIcon(R.drawable.ico_setting);
		item= setting.add(Menu.NONE, SETTING_GENERAL, 0, R.string.RID_DESKTOP_UI_SETTINGS_GENERAL);
		item= setting.add(Menu.NONE, SETTING_ACCOUNT, 0, R.string.RID_DESKTOP_UI_SETTINGS_ACCOUNTS);
		item= menu.add(Menu.NONE, MENU_LOGOUT, 0, R.string.RID_DESKTOP_UI_LOGOUT);
		item.setIcon(R.drawable.ico_logout);
	}
	
	
	/**
	 * <p>Create the main folder "EMPTY" view menu</p>
	 * 
	 * @param folder_id folder information
	 * @param menu root menu
	 */
	public static void createMenu_Folder_Empty(final Menu menu, final int folder_id)
	{
		MenuItem item;
		SubMenu tmpSub;
		switch (folder_id)
		{
			case 0:
			case 7:
			case 3:
			case 4:
			case 6:
			case 5:
				
				item = menu.add(Menu.NONE, ID_COMPOSE, 0, R.string.RID_MAIL_COMPOSE);
				item.setIcon(R.drawable.ico_compose);
				
				// The submenu ID 0 differs from every action ID in this class, so selecting the
				// parent never matches an action.
				tmpSub = menu.addSubMenu(Menu.NONE, 0, 0, R.string.RID_CHANGE_FOLDER)
					.setIcon(R.drawable.ico_folder);
				createSubMenu_opt_folder(tmpSub);
				
				// setting related subitem
				item = menu.add(Menu.NONE, SETTING_ACCOUNT, 0, R.string.RID_DESKTOP_UI_SETTINGS_ACCOUNTS);
				item.setIcon(R.drawable.menu_opt_setting);
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * <p>Create the main folder "Not empty" view menu</p>
	 * 
	 * @param folder_id folder information
	 * @param menu root menu
	 */
	public static void createMenu_Folder_Populated(final Menu menu, final int folder_id)
	{
		MenuItem item;
		SubMenu sub;
		
		switch(folder_id){
		case 0:
		case 7:
		case 6:
			
			item= menu.add(Menu.NONE, ID_COMPOSE, 0, R.string.RID_MAIL_COMPOSE);
			item.setIcon(R.drawable.ico_compose);
			
			sub = menu.addSubMenu(Menu.NONE, 0, 0, R.string.RID_COMMON_SEARCH)
				.setIcon(R.drawable.ico_search);
			createSubMenu_opt_filter(sub);
			sub= menu.addSubMenu(Menu.NONE, 0, 0, R.string.RID_CHANGE_FOLDER)
				.setIcon(R.drawable.ico_folder);
			createSubMenu_opt_folder(sub);
			
			// setting related subitem
			item = menu.add(Menu.NONE, SETTING_ACCOUNT, 0, R.string.RID_DESKTOP_UI_SETTINGS_ACCOUNTS);
			item.setIcon(R.drawable.menu_opt_setting);
			break;
			
		case 3:
			sub= menu.addSubMenu(Menu.NONE, Menu.NONE, 0, R.string.RID_CHANGE_FOLDER)
				.setIcon(R.drawable.ico_folder);
			createSubMenu_opt_folder(sub);
			break;
			
		case 4:
			sub= menu.addSubMenu(Menu.NONE, Menu.NONE, 0, R.string.RID_COMMON_SEARCH)
				.setIcon(R.drawable.ico_search);
			createSubMenu_opt_filter(sub);
			sub= menu.addSubMenu(Menu.NONE, Menu.NONE, 0, R.string.RID_CHANGE_FOLDER)
				.setIcon(R.drawable.ico_folder);
			createSubMenu_opt_folder(sub);
			break;
			
		// Folder 5 falls through to default and adds no items.
		case 5:
	
		default:
		}
	}

	/**
	 * <p>
	 * create the MESSAGE READER view menu.
	 * </p>
	 * 
	 * @param folderID folder information
	 * @param menu root menu
	 */
	public static void createMenu_Reader(final int folderID, Menu menu)
	{
		MenuItem item = null;
		SubMenu mark;
		switch (folderID)
		{

			case 0:
			case 6:
			case 7:
				item = menu.add(Menu.NONE, ID_COMPOSE, 0, R.string.RID_MAIL_COMPOSE);
				item.setIcon(R.drawable.ico_compose);
				
				item = menu.add(Menu.NONE, ID_REPLY, 0, R.string.RID_MAIL_REPLY);
				item.setIcon(R.drawable.ico_reply);
				
				item = menu.add(Menu.NONE, ID_REPLY_ALL, 0, R.string.RID_MAIL_REPLY_ALL);
				item.setIcon(R.drawable.ico_reply_all);
				
				item = menu.add(Menu.NONE, ID_FORWARD, 0, R.string.RID_MAIL_FORWARD);
				item.setIcon(R.drawable.ico_forward);
				
				item = menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_MAIL_DELETE);
				item.setIcon(R.drawable.ico_delete);
				
				mark = menu.addSubMenu(Menu.NONE, 0, 0, R.string.RID_FOLDER_UI_MARK_AS)
					.setIcon(R.drawable.ico_mark_as);
				createSubMenu_opt_mark(mark);
				break;
			case 3:
				item = menu.add(Menu.NONE, ID_COMPOSE, 0, R.string.RID_MAIL_COMPOSE);
				item.setIcon(R.drawable.ico_compose);
				
				item = menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_MAIL_DELETE);
				item.setIcon(R.drawable.ico_delete);
				
				break;
			case 4:
				item = menu.add(Menu.NONE, ID_COMPOSE, 0, R.string.RID_MAIL_COMPOSE);
				item.setIcon(R.drawable.ico_compose);
				
				item = menu.add(Menu.NONE, ID_REPLY, 0, R.string.RID_MAIL_REPLY);
				item.setIcon(R.drawable.ico_reply);
				
				item = menu.add(Menu.NONE, ID_REPLY_ALL, 0, R.string.RID_MAIL_REPLY_ALL);
				item.setIcon(R.drawable.ico_reply_all);
				
				item = menu.add(Menu.NONE, ID_FORWARD, 0, R.string.RID_MAIL_FORWARD);
				item.setIcon(R.drawable.ico_forward);
				
				item = menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_MAIL_DELETE);
				item.setIcon(R.drawable.ico_delete);
				
				break;
		}
	}

	/**
	 * Context menu for one message in a populated folder; the items depend on folder_id, and 5 or
	 * any other ID adds nothing.
	 */
	public static void createContext_Folder_Populated(Menu menu, final int folder_id)
	{
		Tracer.d("folder id : " + folder_id);
		
		MenuItem item;
		SubMenu tmp;
		
		switch (folder_id)
		{
		case 0:
		case 6:
		case 7:
			menu.add(Menu.NONE, ID_REPLY, 0, R.string.RID_MAIL_REPLY);
			menu.add(Menu.NONE, ID_REPLY_ALL, 0, R.string.RID_MAIL_REPLY_ALL);
			menu.add(Menu.NONE, ID_FORWARD, 0, R.string.RID_MAIL_FORWARD);
			// Unlike the options menu, this submenu has no icon, since context menus do not show
			// icons.
			tmp = menu.addSubMenu(Menu.NONE, 0, 0, R.string.RID_FOLDER_UI_MARK_AS);
			MenuHandler.createSubMenu_opt_mark(tmp);
			menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_MAIL_DELETE);
			break;
		case 1:
			item = menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_MAIL_DELETE);
			break;
		case 2:
			item = menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_MAIL_DELETE);
			break;
		case 3:
			item = menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_MAIL_DELETE);
			break;
		case 4:
			item = menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_MAIL_DELETE);
			item = menu.add(Menu.NONE, ID_FORWARD, 0, R.string.RID_MAIL_FORWARD);
			break;
		case 5:
		default:
			break;
		}// end switch
	}
	
	/**
	 *<p>create menu for the contact edit view </p>
	 * 
	 * <p>Allows 
	 * <ol>
	 * <li> save the modified data. </li>
	 * <li> go back. </li>
	 * </ol></p>
	 * 
	 * @param menu root menu
	 */
	public static void createMenu_contactEdit(Menu menu)
	{
		menu.add(Menu.NONE, ID_SAVE, 0, R.string.RID_COMMON_SAVE);
		menu.add(Menu.NONE, ID_BACK, 0, R.string.RID_COMMON_BACK);
	}
	
	/**
	 * <p>create the menu for the contact list view</p>
	 * 
	 * @param menu root menu
	 */
	public static void createMenu_contactList(Menu menu)
	{
		menu.add(Menu.NONE, ID_NEW, 0, R.string.RID_COMMON_NEW);
	}
	
	/**
	 * <p>create the menu for the account list view</p>
	 * 
	 * @param menu root menu
	 */
	public static void createMenu_account(Menu menu)
	{
		menu.add(Menu.NONE, ID_ADD, 0, R.string.RID_COMMON_ADD);
	}
	
	/**
	 * <p>create the menu for the composer's attachment lister view</p>
	 * 
	 * @param menu root menu
	 */
	public static void createMenu_Composer_attachmentLister(Menu menu)
	{
		MenuItem item;
		item  = menu.add(Menu.NONE, ID_COMPOSER_ATTACHMENT_ADD,0, R.string.RID_COMPOSER_UI_MENU_ADD_ATTACHMENT);
	}
	
	/**
	 * <p> create the menu for the contact detail view</p>
	 * 
	 * @param menu root menu
	 */
	public static void createMenu_ContactDetail(Menu menu)
	{
		MenuItem item;
		item = menu.add(Menu.NONE, ID_CONTACT_DETAIL_ADD, 0, R.string.RID_PIM_CONTACT_ACTION_ADD);
		
		item = menu.add(Menu.NONE, ID_CONTACT_DETAIL_EDIT, 0, R.string.RID_PIM_CONTACT_ACTION_EDIT);
		
		item = menu.add(Menu.NONE, ID_CONTACT_DETAIL_DELETE, 0, R.string.RID_PIM_CONTACT_ACTION_DELETE);
	}
	
	/**
	 * Context menu for an account row; ID_DELETE here is the same ID as message delete, so the
	 * handler must know which view is active.
	 */
	public static void createContext_account_populated(ContextMenu menu)
	{
		menu.add(Menu.NONE, ID_EDIT, 0, R.string.RID_COMMON_EDIT);
		menu.add(Menu.NONE, ID_DELETE, 0, R.string.RID_COMMON_DELETE);
	}
	
}
