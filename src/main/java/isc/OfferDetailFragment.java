/*
 * Subclass of OfferFragment that inherits its view creation, resume and pause forwarding and adds
 * only its own runtime registration and peer activation.
 */
package isc;

import mono.android.IGCUserPeer;

public class OfferDetailFragment
	extends OfferFragment
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.OfferDetailFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", OfferDetailFragment.class, __md_methods);
	}


	public OfferDetailFragment () throws Throwable
	{
		// For an OfferDetailFragment, OfferFragment's constructor runs first but skips activation
		// because getClass() differs there, so the peer is activated once, here.
		if (getClass () == OfferDetailFragment.class) {

			mono.android.TypeManager.Activate ("ISC.OfferDetailFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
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
