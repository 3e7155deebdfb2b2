/*
 * Support-library Fragment whose view creation, resume and pause all happen outside Java. Each
 * lifecycle override passes its arguments straight to a private native method and returns that
 * method's result. The static block registers the class and its three-entry method table with the
 * Mono runtime when the class first loads, so the natives are bound before any instance can call
 * them.
 */
package isc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mono.android.IGCUserPeer;

public class MyDetailsFragment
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
		mono.android.Runtime.register ("ISC.MyDetailsFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", MyDetailsFragment.class, __md_methods);
	}


	public MyDetailsFragment () throws Throwable
	{
		// The managed peer is activated only for an exact MyDetailsFragment; a subclass skips this
		// block and activates from its own constructor under its own type name.
		if (getClass () == MyDetailsFragment.class) {

			mono.android.TypeManager.Activate ("ISC.MyDetailsFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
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
