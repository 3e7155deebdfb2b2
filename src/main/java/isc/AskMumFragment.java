/*
 * Java peer for a managed fragment run by the Mono runtime. The static block registers the managed
 * type name together with the methods it implements. onCreateView, onResume and onPause each
 * forward straight to a native method handled on the managed side.
 */
package isc;

import android.support.v4.app.Fragment;

import mono.android.IGCUserPeer;

public class AskMumFragment extends Fragment implements IGCUserPeer
{
	static final String __md_methods;
	static {
		// Each newline-ended entry holds a native method name, a JNI signature and a handler name,
		// separated by colons. The trailing empty string only closes the concatenation.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
		mono.android.Runtime.register ("ISC.AskMumFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", AskMumFragment.class, __md_methods);
	}


	public AskMumFragment () throws java.lang.Throwable
	{
		super ();
		// Activation runs only for this exact class, so a subclass's own constructor activates its
		// own managed type instead.
		if (getClass () == AskMumFragment.class)
			mono.android.TypeManager.Activate ("ISC.AskMumFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		return n_onCreateView (inflater, container, savedInstanceState);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState);


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();

	/**
	 * Holds Java objects added from the managed side and keeps them reachable until
	 * monodroidClearReferences empties the list. The list is created on the first add.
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
