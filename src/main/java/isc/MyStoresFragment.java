/*
 * Subclass of StoresFragment that adds no overrides of its own. The static block registers it with
 * the Mono runtime, the constructor activates its managed peer, and refList keeps Java references
 * alive for the runtime until they are cleared.
 */
package isc;

import mono.android.IGCUserPeer;

public class MyStoresFragment
	extends StoresFragment
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.MyStoresFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", MyStoresFragment.class, __md_methods);
	}


	public MyStoresFragment () throws Throwable
	{
		if (getClass () == MyStoresFragment.class) {

			mono.android.TypeManager.Activate ("ISC.MyStoresFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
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
