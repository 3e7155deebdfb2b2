/*
 * Fragment whose onCreateView, onResume and onPause contain no Java logic; each calls a private
 * native method, and the view comes back from native code unchanged. The native methods are bound
 * when the static block registers the class and its method table. That block must run before any
 * callback, which class loading guarantees.
 */
package isc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mono.android.IGCUserPeer;

public class ParkingFragment
	extends Fragment
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
		mono.android.Runtime.register ("ISC.ParkingFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", ParkingFragment.class, __md_methods);
	}


	public ParkingFragment () throws Throwable
	{
		if (getClass () == ParkingFragment.class) {

			mono.android.TypeManager.Activate ("ISC.ParkingFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return n_onCreateView (inflater, container, savedInstanceState);
	}

	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	@Override
	public void onPause ()
	{
		n_onPause ();
	}

	/**
	 * The fragment holds these references strongly, so they stay reachable as long as the fragment
	 * does, until monodroidClearReferences empties the list; the list object itself is kept for
	 * reuse.
	 */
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

	private native View n_onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	private native void n_onPause ();

	private native void n_onResume ();

}
