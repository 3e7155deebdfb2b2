/*
 * Location callback peer. It implements IGetLocationCallback, so code expecting that interface can
 * call it, and locationError and locationFound pass their argument unchanged to native methods on
 * the managed side. The class registers with the Mono runtime on loading and activates its managed
 * type on direct construction.
 */
package isc;

import quasalix.mapp.api.interfaces.IGetLocationCallback;

import mono.android.IGCUserPeer;

public class DirectionsFragment_DirectionsLocation implements IGCUserPeer, IGetLocationCallback
{
	static final String __md_methods;
	static {
		// Besides the name, signature and handler, each entry names the managed invoker type for
		// the interface, since these methods come from IGetLocationCallback.
		__md_methods = 
			"n_locationError:(Ljava/lang/String;)V:GetLocationError_Ljava_lang_String_Handler:Quasalix.Mapp.Api.Interfaces.IGetLocationCallbackInvoker, quasalix.android\n" +
			"n_locationFound:(Lquasalix/mapp/api/interfaces/ILocation;)V:GetLocationFound_Labuzz_mapp_api_interfaces_ILocation_Handler:Quasalix.Mapp.Api.Interfaces.IGetLocationCallbackInvoker, quasalix.android\n" +
			"";
		mono.android.Runtime.register ("ISC.DirectionsFragment/DirectionsLocation, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", DirectionsFragment_DirectionsLocation.class, __md_methods);
	}


	public DirectionsFragment_DirectionsLocation () throws java.lang.Throwable
	{
		super ();
		if (getClass () == DirectionsFragment_DirectionsLocation.class)
			mono.android.TypeManager.Activate ("ISC.DirectionsFragment/DirectionsLocation, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	private native void n_locationError (java.lang.String error);


	public void locationError (java.lang.String error)
	{
		n_locationError (error);
	}


	private native void n_locationFound (quasalix.mapp.api.interfaces.ILocation location);


	public void locationFound (quasalix.mapp.api.interfaces.ILocation location)
	{
		n_locationFound (location);
	}

	/**
	 * Null until the first reference is added; clearing leaves an empty list in place.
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
