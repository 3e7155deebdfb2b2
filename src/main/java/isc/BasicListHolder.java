/*
 * Java peer with no methods of its own. The empty method map registers the type with the Mono
 * runtime without native callbacks, and construction only activates the managed object.
 */
package isc;

import mono.android.IGCUserPeer;

public class BasicListHolder implements IGCUserPeer
{
	static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.BasicListHolder, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", BasicListHolder.class, __md_methods);
	}


	public BasicListHolder () throws java.lang.Throwable
	{
		super ();
		if (getClass () == BasicListHolder.class)
			mono.android.TypeManager.Activate ("ISC.BasicListHolder, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Created on the first add; clearing empties it without discarding it.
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
