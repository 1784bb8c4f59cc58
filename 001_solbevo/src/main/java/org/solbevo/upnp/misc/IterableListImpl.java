/*
 * Gives read-only, index-based access to the first size elements of a backing list, without
 * copying them. subList returns a view of a range of the source, and sort returns a new instance
 * over a sorted copy.
 */
package org.solbevo.upnp.misc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class IterableListImpl<E> implements IterableList<E> {

    /*****************************************
     * FIELDS
     *****************************************/

    private final List<E> source;
    /**
     * Visible length; it can be smaller than the source, and get rejects indexes from this value
     * up.
     */
    private final int size;

    /*****************************************
     * P u b l i c  m e t h o d s
     *****************************************/

    public IterableListImpl(List<E> source) throws IllegalArgumentException {
        // An empty source gives a last index of -1, and so a size of 0.
        this(source, source.size() - 1);
    }

    protected IterableListImpl(List<E> source, int lastIndex) throws IllegalArgumentException {
        if (lastIndex >= source.size()){
            throw new IllegalArgumentException("last index must be smaller than the size of source");
        }
        this.source = source;
        this.size = lastIndex+1;
    }

    /** @throws IndexOutOfBoundsException
     */
    public E get(int index) throws IndexOutOfBoundsException {
        if (index >= this.size){
            throw new IndexOutOfBoundsException();
        }
        return source.get(index);
    }

    public int size() {
        return this.size;
    }

    /** @throws IndexOutOfBoundsException 
     */
    public IterableList<E> subList(int fromIndex, int length) throws IndexOutOfBoundsException {
        if (length < 0){
            throw new IndexOutOfBoundsException();
        }
        // Example: size 5, fromIndex 2 and length 3 give an end of 5, which is allowed; length 4
        // gives 6 and is rejected.
        final int endIndexExcluded = fromIndex+length;
        if (endIndexExcluded > this.size){
            throw new IndexOutOfBoundsException();
        }
        // Passes length-1 as the last index, so the new view has exactly length elements.
        return new IterableListImpl<E>(this.source.subList(fromIndex, endIndexExcluded), length-1);
    }

    /** Be aware that the running time is O(source * log source)
     */
    @SuppressWarnings("unchecked")
    public IterableList<E> sort(Comparator<? super E> comparator) {
        // Sorts an array copy, so the backing list keeps its order.
        Object[] a = this.source.toArray();
        Arrays.sort(a, (Comparator<Object>) comparator);
        List<E> sortedCopy = Arrays.asList(
            (E[]) a);
        return new IterableListImpl<E>(
            sortedCopy
            );
    }

}
