// Declares the framework's Location as a parcelable, so that the listener interface can import it.
package android.location;

parcelable Location;
