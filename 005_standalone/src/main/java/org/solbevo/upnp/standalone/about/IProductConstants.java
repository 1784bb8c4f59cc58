package org.solbevo.upnp.standalone.about;

/**
 * Every constant is a property key, not a value. Changing a string breaks lookups of that
 * property, while renaming a constant does not.
 */
public interface IProductConstants {
	/**
	 * A property key for the application name, written as appName=... in the properties.
	 */
	public static final String APP_NAME = "appName"; //$NON-NLS-1$

	/**
	 * A property key for the application's about text found on the about
	 * dialog.
	 *
	 * <pre>
	 * <code>aboutText=This is the text for the about dialog 1</code>
	 * <code>Line 2 of text for the about dialog\nLine 3 of text</code>
	 * <code>Line 4 of text for the about dialog</code>
	 * </pre>
	 */
	public static final String ABOUT_TEXT = "aboutText"; //$NON-NLS-1$
	/**
	 * A property key for the path to an image file containing the platform's
	 * about image. This image should be a GIF or JPEG file.
	 *
	 * <pre>
	 * <code>aboutImage=about.gif</code>
	 * </pre>
	 *
	 * or
	 *
	 * <pre>
	 * <code>aboutImage=./images/about.gif</code>
	 * </pre>
	 *
	 */
	public static final String ABOUT_IMAGE = "aboutImage"; //$NON-NLS-1$

	/**
	 * A property key for preference customization. Its value format is not defined in this
	 * interface.
	 */
	public static final String PREFERENCE_CUSTOMIZATION = "preferenceCustomization"; //$NON-NLS-1$

	/**
	 * A property key for the path to an image file containing the platform's
	 * base window image. This image will be used as the default image in
	 * Window.setDefaultImage(). If this image is not found, one image will be
	 * constructed using either the windowImages property or the IMG_DEF_16 and
	 * IMG_DEF_32 keys found in the Window class. This image should be a GIF or
	 * JPEG file.
	 *
	 * <pre>
	 * <code>windowImage=/plugin_id/ui_code.gif</code>
	 * </pre>
	 *
	 * or
	 *
	 * <pre>
	 * <code>windowImage=/plugin_id/./images/ui_code2.gif</code>
	 * </pre>
	 *
	 */
	public static final String WINDOW_IMAGE = "windowImage"; //$NON-NLS-1$

	/**
	 * A property key for comma separated list of paths to image files that
	 * contain the platform's base window images. These images will be used as
	 * the default image array in Window.setDefaultImages(). If the
	 * corresponding windowImage property is not found, this array will override
	 * the IMG_DEF_16 and IMG_DEF_32 keys found in the Window class. The images
	 * should be a GIF or JPEG file.
	 *
	 * <pre>
	 * <code>windowImages=/plugin_id/ui_code16.gif, /plugin_id/ui_code32.gif</code>
	 * </pre>
	 *
	 */
	public static final String WINDOW_IMAGES = "windowImages"; //$NON-NLS-1$

	/**
	 * A property key for the path to a welcome page to be displayed instead of
	 * an "about" page in the Help menu. The path is of the form
	 * /plugin_id/page_path.
	 *
	 * <pre>
	 * <code>welcomePage=/org.eclipse.ui.intro/html/welcome.html</code>
	 * </pre>
	 *
	 */
	public static final String WELCOME_PAGE = "welcomePage"; //$NON-NLS-1$

	/**
	 * A property key for the progress bar rectangle. The value of the startupProgressRect
	 * property is four whitespace separated integers:
	 * <ul>
	 * <li>x coordinate of top left corner
	 * <li>y coordinate of top left corner
	 * <li>width of progress bar
	 * <li>height of progress bar
	 * </ul>
	 * The four integers indicate a dimensions relative to the origin of the
	 * image.
	 */
	public static final String STARTUP_PROGRESS_RECT = "startupProgressRect"; //$NON-NLS-1$

	/**
	 * A property key for the message text region. The value of the
	 * startupMessageRect property is four whitespace separated integers:
	 * <ul>
	 * <li>x coordinate of top left corner
	 * <li>y coordinate of top left corner
	 * <li>width of message text region
	 * <li>height of message text region
	 * </ul>
	 * The four integers indicate a dimensions relative to the origin of the
	 * image. The startup message text is not displayed if this property is
	 * missing or invalid.
	 */
	public static final String STARTUP_MESSAGE_RECT = "startupMessageRect"; //$NON-NLS-1$

	/**
	 * A property key for the color of the startup progress bar and text. The
	 * value of the startupForegroundColor property is three whitespace separated
	 * integers:
	 * <ul>
	 * <li>red color component (0 to 255)
	 * <li>green color component (0 to 255)
	 * <li>blue color component (0 to 255)
	 * </ul>
	 */
	public static final String STARTUP_FOREGROUND_COLOR = "startupForegroundColor"; //$NON-NLS-1$

}
