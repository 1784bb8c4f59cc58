/*
 * Holds one page of browse results: the objects found, in insertion order, and a separately set
 * total count that defaults to 0.
 */
package org.solbevo.upnp.internal;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.solbevo.upnp.classes.IUPnPObject;

public class ParseContentResult {

    private final List<IUPnPObject> listItems = new LinkedList<>();
    private int total = 0;

    public void addItem(final IUPnPObject item) {
        listItems.add(item);
    }

    public void addItems(final Collection<IUPnPObject> items) {
        listItems.addAll(items);
    }

    /**
     * Returns the live list, so callers' changes show up here.
     */
    public List<IUPnPObject> getItems() {
        return listItems;
    }

    public void setTotal(final int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }
}
