/*
 * Rebuilds WifiScanList objects from a Parcel and allocates typed arrays for Android's
 * unparcelling.
 */
package com.Quasalix.Indooroopilly;

import android.os.Parcel;
import android.os.Parcelable;

final class WifiScanListCreator implements Parcelable.Creator
{
   @Override
   public final Object createFromParcel(Parcel source)
   {
      // Fields are read in the order writeToParcel writes them.
      return new WifiScanList(source);
   }
   
   @Override
   public final Object[] newArray(int size)
   {
      return new WifiScanList[size];
   }
}
