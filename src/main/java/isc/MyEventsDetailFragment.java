/*
 * Subclass of MyEventsFragment that overrides no Android callbacks, so its lifecycle runs through
 * the inherited methods. The static block registers the class with the Mono runtime, and the
 * constructor activates the managed peer under this class's own type name.
 */
package isc;

import mono.android.IGCUserPeer;

public class MyEventsDetailFragment
	extends MyEventsFragment
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.MyEventsDetailFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", MyEventsDetailFragment.class, __md_methods);
	}


	public MyEventsDetailFragment () throws Throwable
	{
		if (getClass () == MyEventsDetailFragment.class) {

			mono.android.TypeManager.Activate ("ISC.MyEventsDetailFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
		}
	}

	java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}

}
