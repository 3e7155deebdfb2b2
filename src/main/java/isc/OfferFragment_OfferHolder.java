/*
 * Subclass of BasicListHolder with no overrides of its own. Loading the class registers it with
 * the Mono runtime, constructing it activates its managed peer, and the two reference methods keep
 * or drop the Java objects the runtime passes in.
 */
package isc;

import mono.android.IGCUserPeer;

public class OfferFragment_OfferHolder
	extends BasicListHolder
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.OfferFragment/OfferHolder, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", OfferFragment_OfferHolder.class, __md_methods);
	}


	public OfferFragment_OfferHolder () throws Throwable
	{
		// Activation is limited to exact instances, so a subclass does not activate twice.
		if (getClass () == OfferFragment_OfferHolder.class) {

			mono.android.TypeManager.Activate ("ISC.OfferFragment/OfferHolder, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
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
