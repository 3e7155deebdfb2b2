/*
 * Stand-in for mono.android.IGCUserPeer of the Mono for Android runtime, the host that the isc
 * peers run in (not part of this code): the reference calls that every Java peer answers.
 */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
