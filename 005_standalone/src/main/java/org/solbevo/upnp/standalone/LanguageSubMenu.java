package org.solbevo.upnp.standalone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.solbevo.upnp.UPnPUtil;

/**
 * Sprache-Menu.
 * 
 */
public class LanguageSubMenu extends ContributionItem {

    /**
     * Liste von Sprachen, die von dieser Applikation unterstützt werden.
     */
    private static final Locale[] SUPPORTED_LOCALES = new Locale[] {
            Locale.GERMAN, Locale.ENGLISH, new Locale("es"), Locale.FRENCH }; //$NON-NLS-1$

    private final ApplicationWindow window;

    /**
     * Konstruktor.
     * 
     * @param window Fenster
     */
    public LanguageSubMenu(ApplicationWindow window) {
        this.window = window;
    }

    /**
     * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Menu, int)
     */
    public void fill(Menu menu, int index) {
        Locale localeDefault = determineDefaultLocale();

        // Aktion mit den zur Verfügung stehenden Sprachen
        MenuItem item = new MenuItem(menu, SWT.CASCADE, index++);
        item.setText(Messages.LanguageSubMenu_Title);
        Menu menuSub = new Menu(item);
        item.setMenu(menuSub);
        // Einträge auf dem Sub-Menu erzeugen
        MenuManager manager = new MenuManager();
        for (Locale locale : SUPPORTED_LOCALES) {
            // At most one entry is flagged, and possibly none: a default such as en_US equals no
            // entry, since Locale.equals also compares the country.
            manager.add(new LocaleAction(locale, locale.equals(localeDefault),
                    window));
        }
        IContributionItem[] items = manager.getItems();
        for (int i = 0; i < items.length; i++) {
            // Sub-menu items go to positions 0 to n-1 in the order of SUPPORTED_LOCALES.
            items[i].fill(menuSub, i);
        }
    }

    /**
     * Utility method to determine the applications default locale.
     * Uses the value of -Dosgi.nl if it matches a supported locale,
     * otherwise Locale.getDefault().
     * 
     * @return determined default locale
     */
    private static Locale determineDefaultLocale() {
        // get default locale from eclipse runtime
        String nlValue = System.getProperty("osgi.nl"); //$NON-NLS-1$
        // Without osgi.nl the JVM default is returned as is, even when it is not a supported
        // locale.
        if (nlValue == null) {
            return Locale.getDefault();
        }

        // search corresponding Locale
        List<String> listVariants = determineVariants(nlValue);
        for (String nl : listVariants) {
            // Variants are tried longest first and the first supported match wins, so "fr_CA" can
            // fall back to "fr".
            Locale locale = UPnPUtil.findLocale(nl);
            if (locale == null) {
                continue;
            }

            for (Locale supportedLocale : SUPPORTED_LOCALES) {
                if (supportedLocale.equals(locale)) {
                    return locale;
                }
            }
        }

        // Reached when no variant maps to a supported locale, including an empty osgi.nl value.
        return Locale.getDefault();
    }

    /**
     * Return all valid variants of the argument with progressively smaller
     * length. For example, if nl is "en_CA_unix", then this method returns
     * { "en_CA_unix", "en_CA", "en" }.
     * 
     * @return the variants of the given string.
     */
    private static List<String> determineVariants(String nl) {
        String current = nl;

        // Gather up segments separated by '_' (java vm argument style).
        ArrayList<String> listElements = new ArrayList<String>();
        int index = -1;
        do {
            // An empty input or a trailing '_' adds no element, while an empty segment between two
            // '_' is kept.
            index = current.indexOf('_');
            if (index > -1) {
                listElements.add(current.substring(0, index));
                current = current.substring(index + 1);
            } else if (current.length() > 0) {
                listElements.add(current);
            }
        } while (index > -1);

        // Build up a list of possible combinations (in the right order).
        ArrayList<String> listVariants = new ArrayList<String>();
        while (!listElements.isEmpty()) {
            StringBuffer combi = new StringBuffer();
            for (Iterator<String> i = listElements.iterator(); i.hasNext();) {
                String element = i.next();
                if (combi.length() > 0) {
                    combi.append('_');
                }
                combi.append(element);
            }
            listVariants.add(combi.toString());

            // Dropping the last segment each round yields "en_CA_unix", "en_CA", "en"; an empty
            // element list yields no variants.
            listElements.remove(listElements.size() - 1);
        }

        return listVariants;
    }

}
