/*
 * Keeps a set of comparable elements in an ArrayList sorted by natural ordering, so contains can
 * use binary search and first, last and iteration follow that order. Adding methods append and
 * then re-sort. Removals need no re-sort, since deleting from a sorted list keeps it sorted.
 * headSet, subSet and tailSet need their bounds to be present and return new, separate ArraySet
 * copies of the slice.
 */
package quasalix.common.collections;

import checkers.nullness.quals.Nullable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;

public class ArraySet<E extends Comparable<? super E>> extends AbstractSet<E> implements Serializable, SortedSet<E> {

   private static final long serialVersionUID = -3315481900212447584L;
   /**
    * Sorted ascending by compareTo and without duplicates; contains depends on this for its binary
    * search.
    */
   private final List<E> backing;

   public <T extends E> ArraySet(final T singleton) {
      this(new ArrayList<E>(Collections.<E> singletonList(singleton)), true);
   }

   public ArraySet(final int sz) {
      this(new ArrayList<E>(sz), true);
   }

   public <T extends E> ArraySet(final T[] from) {
      // Pre-sizes the list to the array length; addAll then appends the new elements and sorts
      // once.
      this(from.length);
      addAll(Arrays.asList(from));
   }

   public ArraySet(final Collection<? extends E> from) {
      this(new ArrayList<E>(from.size()), true);
      addAll(from);
   }

   /**
    * Adopts the given list without copying or sorting, so it must already be sorted and
    * duplicate-free; the boolean keeps this signature apart from the public Collection
    * constructor.
    */
   private ArraySet(final List<E> backing, final boolean ctor) {
      this.backing = backing;
   }

   @Override
   public boolean add(final E toAdd) {
      final boolean added;

      if (!contains(toAdd)) {
         backing.add(toAdd);
         // Appending and then sorting restores the order, so adding 4 to [2,5,9] gives [2,5,9,4]
         // and then [2,4,5,9].
         Collections.sort(backing);
         added = true;
      } else {
         added = false;
      }

      return added;
   }

   @Override
   public Iterator<E> iterator() {
      return backing.iterator();
   }

   @Override
   public int size() {
      return backing.size();
   }

   /*
    * SortedSet Implementation. Inherently ordered.
    */

   @Override
   public Comparator<? super E> comparator() {
      // Null tells SortedSet callers that the elements use their natural ordering.
      return null;
   }

   @Override
   public E first() throws NoSuchElementException {
      checkNotEmpty();

      return backing.get(0);
   }

   private void checkNotEmpty() throws NoSuchElementException {
      if (backing.isEmpty()) {
         throw new NoSuchElementException("Empty set");
      }
   }

   @Override
   public E last() {
      checkNotEmpty();

      return backing.get(backing.size() - 1);
   }

   @Override
   public boolean addAll(final Collection<? extends E> elements) {
      boolean added = false;
      for (final E toAdd : elements) {
         // Uses a linear equals scan because the list may be unsorted once this loop has appended;
         // the scan also skips duplicates within the incoming collection.
         if (!backing.contains(toAdd)) {
            backing.add(toAdd);
            added = true;
         }
      }

      final boolean changed;

      if (added) {
         Collections.sort(backing);
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }

   @Override
   public void clear() {
      backing.clear();
   }

   @SuppressWarnings("unchecked")
   @Override
   public boolean contains(final @Nullable Object candidate) {
      final boolean found;

      if (candidate != null) {
         // A negative index means not found; null is never stored, so it is reported absent
         // without a search.
         final int matchIdx = Collections.binarySearch(backing, (E) candidate);

         found = matchIdx >= 0;
      } else {
         found = false;
      }

      return found;
   }

   @Override
   public boolean remove(final @Nullable Object toRemove) {
      return toRemove != null ? backing.remove(toRemove) : false;
   }

   @Override
   public SortedSet<E> headSet(final E toElement) {
      final int idx = Collections.binarySearch(backing, toElement);

      if(idx < 0 ) {
         throw new IllegalArgumentException("Bad to element (not found)");
      }

      // toElement itself is excluded, so with [2,5,9] headSet(9) finds index 2 and yields [2,5].
      return new ArraySet<E>(backing.subList(0 , idx));
   }

   @Override
   public SortedSet<E> subSet(final E fromElement, final E toElement) {
      final int fromIdx = Collections.binarySearch(backing, fromElement);
      final int toIdx = Collections.binarySearch(backing, toElement);

      // With [2,5,9], subSet(2,9) gives indices 0 and 2 and yields [2,5], while subSet(9,2)
      // throws.
      if(fromIdx < 0 || toIdx < 0 || fromIdx > toIdx) {
         throw new IllegalArgumentException("Bad from and to elements (at least one not found)");
      }

      return new ArraySet<E>(backing.subList(fromIdx, toIdx));
   }

   @Override
   public SortedSet<E> tailSet(final E fromElement) {
      final int idx = Collections.binarySearch(backing, fromElement);

      if(idx < 0 ) {
         throw new IllegalArgumentException("Bad from element (not found)");
      }

      // fromElement itself is included, so with [2,5,9] tailSet(5) yields [5,9].
      return new ArraySet<E>(backing.subList(idx, backing.size()));
   }

   @Override
   public boolean removeAll(final Collection<?> elements) {
      return backing.removeAll(elements);
   }
}
