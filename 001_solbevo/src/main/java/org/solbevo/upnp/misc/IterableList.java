package org.solbevo.upnp.misc;

import java.util.Comparator;

/** This list interface doesn't allow changing the list from outside
 */
public interface IterableList<E> {


    /**
     * Number of visible elements. subList takes a start index and a length, not an end index as in
     * java.util.List.
     */
    int size();

    /** 
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    E get(int index) throws IndexOutOfBoundsException;

    /**
     * @throws IndexOutOfBoundsException if the indeces are out of range. 
     */
    IterableList<E> subList(int fromIndex, int length) throws IndexOutOfBoundsException;


    /** Sorts the current list based on the comparator.
     * 
     */
    IterableList<E> sort(Comparator<? super E> comparator);
}
