/*
 * Plain peer object with two constructors. The no-argument one activates the managed side with no
 * arguments. The String one passes its data argument in the activation array together with a type
 * descriptor for it, so the managed constructor taking a string receives that value.
 */
package isc;

import mono.android.IGCUserPeer;

public class ParkingSubFragment_LinkTagHolder
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"";
		mono.android.Runtime.register ("ISC.ParkingSubFragment/LinkTagHolder, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", ParkingSubFragment_LinkTagHolder.class, __md_methods);
	}


	public ParkingSubFragment_LinkTagHolder () throws Throwable
	{
		if (getClass () == ParkingSubFragment_LinkTagHolder.class) {

			mono.android.TypeManager.Activate ("ISC.ParkingSubFragment/LinkTagHolder, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
		}
	}


	/**
	 * The data string reaches the managed side only for an exact instance of this class; a
	 * subclass gets no activation from this constructor.
	 */
	public ParkingSubFragment_LinkTagHolder (String data) throws Throwable
	{
		if (getClass () == ParkingSubFragment_LinkTagHolder.class) {

			mono.android.TypeManager.Activate ("ISC.ParkingSubFragment/LinkTagHolder, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "System.String, mscorlib, Version=2.0.5.0, Culture=neutral, PublicKeyToken=7cec85d7bea7798e", this, new Object[] { data });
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
