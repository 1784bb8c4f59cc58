/*
 * Collects SWT colors and fonts in two static lists so that all of them can be released in one
 * call at shutdown. Null registrations are ignored, and each list is guarded by its own monitor.
 * The registry never creates resources; callers create them and hand over responsibility for
 * disposal.
 */
package org.solbevo.upnp.misc;

import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/** Registers all weaks gdi elements
 */
public class DisposableRegistry
{

    /*
     * IMPLEMENTATION INDEX
     * 
     * - fields
     * - public methods
     */

    /*****************************************
     * FIELDS 
     *****************************************/

    private static final Collection<Color> listColors =
        new LinkedList<Color>();
    private static final Collection<Font> listFonts =
        new LinkedList<Font>();

    /*****************************************
     * P u b l i c  m e t h o d s 
     *****************************************/

    public static void registerFont(Font font){
        if (font == null){
            return;
        }
        synchronized(listFonts){
            listFonts.add(font);
        }
    }

    public static void registerColor(Color color){
        if (color == null){
            return;
        }
        synchronized(listColors){
            listColors.add(color);
        }
    }

    /**
     * Each list is cleared after disposal, so a second call does not dispose the same resource
     * again. The two locks are taken one after the other and never nested.
     */
    public static void disposeResources(){

        synchronized(listColors){
            for (final Color color : listColors){
                color.dispose();
            }
            listColors.clear();
        }
        synchronized(listFonts){
            for (final Font font : listFonts){
                font.dispose();
            }
            listFonts.clear();
        }
    }

}
