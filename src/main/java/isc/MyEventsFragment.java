package isc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mono.android.IGCUserPeer;

/**
 * Java peer of a managed fragment; its view and its resume and pause handling come from managed
 * code, and MyEventsDetailFragment inherits them.
 */
public class MyEventsFragment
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
		// Class-load registration binds the three native methods below to their managed handlers
		// before any instance exists.
		mono.android.Runtime.register ("ISC.MyEventsFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", MyEventsFragment.class, __md_methods);
	}


	public MyEventsFragment () throws Throwable
	{
		// False for MyEventsDetailFragment, which activates its own managed type instead of this one.
		if (getClass () == MyEventsFragment.class) {

			mono.android.TypeManager.Activate ("ISC.MyEventsFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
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
	 * Keeps Java objects reachable for the managed side until monodroidClearReferences empties the
	 * list.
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
