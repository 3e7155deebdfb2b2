package quasalix.common.collections;

import checkers.nullness.quals.Nullable;

/**
 * Used to store values of a given type T by arbitrary partitions.  Example: You want to store all Foo objects
 * of which have a length of between 1 and 10 in a given collection.  Then you would give the length method
 * from the foo object as the implementation of the PartitionFunction, and then store them via the
 * add method.
 * Lookups for a partition that does not yet have any objects in it return null.
 * Note, this does not implement any of the collection interfaces, as this is a slightly
 * different mechanism for getting/storing "collections" in object form.
 */
public abstract class AbstractPartitioner<T,O> {


   /**
    * partition must return a value from 0 to maxPartitions() - 1. Any other value throws
    * ArrayIndexOutOfBoundsException in add and getAllInPartition.
    */
   interface PartitionFunction<T> {
      int partition( final T toPartition ) ;
      int maxPartitions();
   }

   final PartitionFunction<T> _partFn;

   /**
    * The collections, indexed by partition number.
    */
   final O[] _data ;

   @SuppressWarnings("unchecked")
   AbstractPartitioner( final PartitionFunction<T> partFn ) {
      _partFn = partFn;
      // The array length is fixed here from maxPartitions(), so the function's range cannot grow
      // afterwards.
      _data = (O[])new Object[partFn.maxPartitions()];
   }

   public void add( final T toAdd ) {
      final int partVal = _partFn.partition(toAdd);
      // Collections are created lazily on the first add, so partitions that were never touched
      // stay null.
      if( _data[partVal] == null ) {
         _data[partVal] = createCollection();
      }
      addTo( _data[partVal], toAdd);
   }

   /**
    * Can be null if there is no such elements in that given set.
    */
   public @Nullable O getAllInPartition( final T toCheck ) {
      final int partVal = _partFn.partition(toCheck);
      return _data[partVal];
   }

   protected abstract void addTo( final O collection, final T element);
   protected abstract O createCollection();

}
