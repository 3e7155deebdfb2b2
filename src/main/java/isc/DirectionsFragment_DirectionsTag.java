/*
 * Peer with no callbacks. The empty map registers the managed type with the Mono runtime, and
 * direct construction activates it with no arguments.
 */
package isc;

import mono.android.IGCUserPeer;

public class DirectionsFragment_DirectionsTag implements IGCUserPeer
{
	static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.DirectionsFragment/DirectionsTag, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", DirectionsFragment_DirectionsTag.class, __md_methods);
	}


	public DirectionsFragment_DirectionsTag () throws java.lang.Throwable
	{
		super ();
		// A subclass would skip this call and activate its own type.
		if (getClass () == DirectionsFragment_DirectionsTag.class)
			mono.android.TypeManager.Activate ("ISC.DirectionsFragment/DirectionsTag, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Created on the first add and emptied, not discarded, by monodroidClearReferences.
	 */
	java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
