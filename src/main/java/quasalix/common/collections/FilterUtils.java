package quasalix.common.collections;

import quasalix.common.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers that transform collections into new collections made by a {@link CollectionCreator}.
 */
public final class FilterUtils {

   /** Makes an empty collection with room for a given number of elements. */
   public interface CollectionCreator<C extends Collection<?>> {
      C create(int expectedSize);
   }

   private static final CollectionCreator<List<?>> LIST_CREATOR = new CollectionCreator<List<?>>() {
      @Override
      public List<?> create(int expectedSize) {
         return new ArrayList<Object>(expectedSize);
      }
   };

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static <T> CollectionCreator<List<T>> getListCreator() {
      return (CollectionCreator) LIST_CREATOR;
   }

   /**
    * Transforms each element of from, keeping only the non-null results, into a collection made by
    * creator with room for expectedSize elements.
    */
   public static <F, T, C extends Collection<T>> C transformIntoDropNulls(Collection<? extends F> from,
         Function<F, T> conversion, int expectedSize, CollectionCreator<C> creator) {
      final C into = creator.create(expectedSize);
      for (final F curr : from) {
         final T converted = conversion.transform(curr);
         if (converted != null) {
            into.add(converted);
         }
      }
      return into;
   }

   private FilterUtils() {
   }
}
