/*
 * Adapter peer that adds no methods. Its map is empty, so getItem, getCount, getView and getItemId
 * come from BasicListAdapter_1 and its native methods.
 */
package isc;

import mono.android.IGCUserPeer;

public class DirectionsFragment_DirectionsAdapter extends BasicListAdapter_1 implements IGCUserPeer
{
	static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.DirectionsFragment/DirectionsAdapter, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", DirectionsFragment_DirectionsAdapter.class, __md_methods);
	}


	public DirectionsFragment_DirectionsAdapter () throws java.lang.Throwable
	{
		super ();
		// When this class is constructed, the parent's class check fails. Only this activation
		// runs, so the managed adapter type is created once.
		if (getClass () == DirectionsFragment_DirectionsAdapter.class)
			mono.android.TypeManager.Activate ("ISC.DirectionsFragment/DirectionsAdapter, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Its own list, separate from the one BasicListAdapter_1 declares.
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
