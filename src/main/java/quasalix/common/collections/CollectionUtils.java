/*
 * Static helpers for empty, singleton and read-only sorted collections, for turning collections
 * into lists, and for null-tolerant checks, additions and element-wise mapping. Most methods run
 * null and empty input through isNullOrEmpty and return an immutable empty list or false for it.
 * The ensureUnmodifiable overloads rely on isUnmodifiable, which judges a collection by its class
 * name.
 */
package quasalix.common.collections;

import quasalix.common.util.Function;
import quasalix.common.util.Predicate;

import checkers.nullness.quals.AssertNonNullIfFalse;
import checkers.nullness.quals.AssertNonNullIfTrue;
import checkers.nullness.quals.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class CollectionUtils {

   /**
    * emptySortedMap and emptySortedSet cast these shared instances to any type; the casts are
    * unchecked, but nothing can be put into an empty unmodifiable collection.
    */
   private static final SortedMap<Object, Object> EMPTY_MAP = Collections.unmodifiableSortedMap(new TreeMap<Object, Object>());
   private static final SortedSet<Object> EMPTY_SET = Collections.unmodifiableSortedSet(new TreeSet<Object>());

   @SuppressWarnings("unchecked")
   public static <K, V> SortedMap<K, V> emptySortedMap() {
      return (SortedMap<K, V>) EMPTY_MAP;
   }

   @SuppressWarnings("unchecked")
   public static <K> SortedSet<K> emptySortedSet() {
      return (SortedSet<K>) EMPTY_SET;
   }

   public static <K extends Comparable<? super K>> SortedSet<K> singletonSortedSet(final K val) {
      return Collections.unmodifiableSortedSet(new ArraySet<K>(val));
   }

   public static <T> Collection<T> ensureOrdering(final Collection<T> in, final Comparator<? super T> comp) {
      // Zero or one element is already in order and is returned unchanged. Larger input is copied
      // into a TreeSet, which also drops elements the comparator ranks as equal, so [3,1,3]
      // becomes [1,3].
      if (in.size() >= 2) {
         final SortedSet<T> out = new TreeSet<T>(comp);
         out.addAll(in);
         return out;
      } else {
         return in;
      }
   }

   public static <K extends Comparable<? super K>, V> SortedMap<K, V> singletonSortedMap(final K key, final V val) {
      final TreeMap<K, V> data = new TreeMap<K, V>();
      data.put(key, val);

      return Collections.unmodifiableSortedMap(data);
   }

   public static <T> SortedSet<T> ensureUnmodifiable(final SortedSet<T> src) {
      // Wraps only when the class-name test finds the set not already read-only, so a wrapper is
      // not wrapped again.
      return !isUnmodifiable(src) ? Collections.unmodifiableSortedSet(src) : src;
   }

   public static <T> Set<T> ensureUnmodifiable(final Set<T> src) {
      return !isUnmodifiable(src) ? Collections.unmodifiableSet(src) : src;
   }

   public static <T> List<T> ensureUnmodifiable(final List<T> src) {
      return !isUnmodifiable(src) ? Collections.unmodifiableList(src) : src;
   }

   public static <T> List<T> asList(final Collection<T> src) {
      // Null or empty input gives the immutable empty list, and a List comes back as the same
      // object. One element gives an immutable singleton list, and anything else is copied into a
      // new ArrayList.
      return isNullOrEmpty(src) ? Collections.<T> emptyList() : (src instanceof List ? (List<T>) src : (src.size() == 1 ? Collections.singletonList(src
            .iterator().next()) : new ArrayList<T>(src)));
   }

   public static <T> List<T> copyAsList(final Collection<T> src) {
      // Unlike asList, a List with two or more elements is copied too; the empty and singleton
      // results are immutable.
      return isNullOrEmpty(src) ? Collections.<T> emptyList() : src.size() == 1 ? Collections.singletonList(src
            .iterator().next()) : new ArrayList<T>(src);
   }

   public static <T> List<T> asList(final List<T> src) {
      return isNullOrEmpty(src) ? Collections.<T> emptyList() : src;
   }

   public static boolean isUnmodifiable(final Collection<?> src) {
      // Matches class names such as those of the wrappers from Collections.unmodifiableSet and its
      // siblings; any other collection counts as modifiable, even if it is read-only.
      return src.getClass().getName().indexOf("Unmodifiable") >= 0;
   }

   @AssertNonNullIfFalse("#0")
   public static boolean isNullOrEmpty(final @Nullable Collection<?> toTest) {
      return toTest == null || toTest.isEmpty();
   }

   @AssertNonNullIfTrue("#1")
   public static <T> boolean addNonNull(final Collection<? super T> destColl, final @Nullable T toAdd) {
      // A null element is skipped and reported as not added; otherwise the destination's add
      // result is returned.
      return toAdd != null ? destColl.add(toAdd) : false;
   }

   @AssertNonNullIfTrue({"#0", "#1"})
   public static <T> boolean any(final Collection<T> toCheck, final Predicate<? super T> checkAgainst) {
      boolean found = false;

      // A null or empty collection, or a null predicate, gives false; the loop stops at the first
      // match.
      if (!isNullOrEmpty(toCheck) && checkAgainst != null) {
         for (final T curr : toCheck) {
            if (checkAgainst.apply(curr)) {
               found = true;
               break;
            }
         }
      }

      return found;
   }

   @AssertNonNullIfTrue({"#0", "#1"})
   public static <T> boolean any(final List<T> toCheck, final Predicate<? super T> checkAgainst) {
      boolean found = false;

      if (!isNullOrEmpty(toCheck) && checkAgainst != null) {
         // Random-access lists are walked by index. The cast below selects the Collection
         // overload, so other lists are iterated rather than recursing here.
         if (toCheck instanceof RandomAccess) {
            @SuppressWarnings("null")
            final int sz = toCheck.size();
            for (int i = 0; i < sz; i++) {
               final T curr =  toCheck.get(i);
               if (checkAgainst.apply(curr)) {
                  found = true;
                  break;
               }
            }
         } else {
            found = any((Collection<T>) toCheck, checkAgainst);
         }
      }

      return found;
   }

   public static <F, T> List<T> transform(final List<? extends F> from, final Function<F, T> conversion) {
      if (!isNullOrEmpty(from)) {
         @SuppressWarnings("null")
         final int frSize = from.size();
         final List<T> list = new ArrayList<T>(frSize);

         for (int i = 0; i < frSize; i++) {
            // Results keep the source order, and null results are kept.
            list.add(conversion.transform(from.get(i)));
         }

         return list;
      } else {
         return Collections.emptyList();
      }
   }
   
   public static <F, T> List<T> transformDropNulls(List<? extends F> from, final Function<F, T> conversion) {
      // from must not be null, since its size is read and passed to FilterUtils together with a
      // list creator.
      return FilterUtils.transformIntoDropNulls(from, conversion, from.size(), FilterUtils.getListCreator());
   }
   
   public static <F, T> List<T> transformDropNulls(Collection<? extends F> from, final Function<F, T> conversion) {
      return FilterUtils.transformIntoDropNulls(from, conversion, from.size(), FilterUtils.getListCreator());
   }

   public static <F, T> List<T> transform(final Collection<? extends F> from, final Function<F, T> conversion) {
      if (!isNullOrEmpty(from)) {
         final List<T> list = new ArrayList<T>(from.size());

         for (final F curr : from) {
            list.add(conversion.transform(curr));
         }

         return list;
      } else {
         return Collections.emptyList();
      }
   }

   /**
    * Protected so that outside code cannot create instances, while subclasses are still allowed.
    */
   protected CollectionUtils() {}
}
