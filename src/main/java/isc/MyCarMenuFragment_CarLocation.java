/*
 * Java-side peer for a location callback. It implements IGetLocationCallback and passes both
 * callbacks, the found location and the error message, unchanged to private native methods. The
 * static block binds those natives by registering the class and its method table with the Mono
 * runtime. The constructor activates the matching managed object, and refList holds Java objects
 * the runtime asks it to keep reachable.
 */
package isc;

import quasalix.mapp.api.interfaces.IGetLocationCallback;
import quasalix.mapp.api.interfaces.ILocation;

import mono.android.IGCUserPeer;

public class MyCarMenuFragment_CarLocation
	implements IGCUserPeer
	, IGetLocationCallback
{
	/**
	 * Holds one line per forwarded method, each giving the native name, its JNI signature and a
	 * handler name, separated by colons.
	 */
	static final String __md_methods;
	static
	{
		__md_methods = 
			"n_locationError:(Ljava/lang/String;)V:GetLocationError_Ljava_lang_String_Handler:Quasalix.Mapp.Api.Interfaces.IGetLocationCallbackInvoker, quasalix.android\n" +
			"n_locationFound:(Lquasalix/mapp/api/interfaces/ILocation;)V:GetLocationFound_Labuzz_mapp_api_interfaces_ILocation_Handler:Quasalix.Mapp.Api.Interfaces.IGetLocationCallbackInvoker, quasalix.android\n" +
			"";
		mono.android.Runtime.register ("ISC.MyCarMenuFragment/CarLocation, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", MyCarMenuFragment_CarLocation.class, __md_methods);
	}


	public MyCarMenuFragment_CarLocation () throws Throwable
	{
		if (getClass () == MyCarMenuFragment_CarLocation.class) {

			mono.android.TypeManager.Activate ("ISC.MyCarMenuFragment/CarLocation, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
		}
	}

	@Override
	public void locationError (String error)
	{
		n_locationError (error);
	}

	@Override
	public void locationFound (ILocation location)
	{
		n_locationFound (location);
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

	private native void n_locationError (String error);

	private native void n_locationFound (ILocation location);

}
