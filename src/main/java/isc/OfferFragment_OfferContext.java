/*
 * Plain object with no Android base class or callbacks, acting as the Java peer of a managed type.
 * The static block registers it with the Mono runtime and the no-argument constructor activates
 * the managed side, while refList holds references the runtime asks it to keep.
 */
package isc;

import mono.android.IGCUserPeer;

public class OfferFragment_OfferContext
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.OfferFragment/OfferContext, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", OfferFragment_OfferContext.class, __md_methods);
	}


	public OfferFragment_OfferContext () throws Throwable
	{
		if (getClass () == OfferFragment_OfferContext.class) {

			mono.android.TypeManager.Activate ("ISC.OfferFragment/OfferContext, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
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
