/*
 * Holds the standalone application's translated texts as static fields, which NLS fills once when
 * the class first loads by matching each field name to a key in the messages bundle.
 */
package org.solbevo.upnp.standalone;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the standalone application, filled by NLS from messages.properties beside this class.
 */
public class Messages extends NLS {

	/**
	 * Base name of the properties files without the suffix; NLS appends the locale suffixes itself
	 * when it looks up the files.
	 */
	private static final String BUNDLE_NAME = "org.solbevo.upnp.standalone.messages"; //$NON-NLS-1$

	/**
	 * NLS fills each public static String field from the key with the same name, so renaming a
	 * field needs the same rename in every messages properties file.
	 */
	public static String AboutAction_TITLE;
	public static String Action_RestartRequired;
	public static String CacheConfigurationDialog_ActivateCaching;
	public static String CacheConfigurationDialog_ResetQuestion;
	public static String CacheConfigurationDialog_Title;
	public static String CacheResetAction_Title;
	public static String ColorProfileAction_Title;
	public static String ColorProfileDialog_ButtonColorApplicationBackground;
	public static String ColorProfileDialog_ButtonColorTableBackground;
	public static String ColorProfileDialog_ButtonColorTextfieldBackground;
	public static String ColorProfileDialog_ComboColorProfileLabel;
	public static String ColorProfileDialog_ProfileNameCustom;
	public static String ColorProfileDialog_ProfileNameDefault;
	public static String ColorProfileDialog_ProfileNameNight;
	public static String ColorProfileDialog_Title;
	public static String DoubleSizeAction_Title;
	public static String ExitAction_TITLE;
	public static String LameIntegrationAction_ConfirmationDialogButtonNo;
	public static String LameIntegrationAction_ConfirmationDialogButtonYes;
	public static String LameIntegrationAction_ConfirmationDialogMessage;
	public static String LameIntegrationAction_ConfirmationDialogTitle;
	public static String LameIntegrationAction_Title;
	public static String LanguageSubMenu_Title;
	public static String UPnPWindow_MENU_HELP_TITLE;
	public static String UPnPWindow_MENU_SETTINGS_TITLE;
	public static String UPnPWindow_MENU_SYSTEM_TITLE;

	static {
		// Runs only once, at class load, so the texts follow the locale in effect at that moment;
		// changing the default locale later does not refill these fields.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
