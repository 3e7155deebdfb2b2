/*
 * Fragment peer whose view creation and whose resume and pause callbacks are all handled by native
 * methods on the managed side. The class registers with the Mono runtime when it is first loaded,
 * before any instance exists.
 */
package isc;

import android.support.v4.app.Fragment;

import mono.android.IGCUserPeer;

public class DirectionsFragment extends Fragment implements IGCUserPeer
{
	static final String __md_methods;
	static {
		// One entry per line, each a colon-separated native name, JNI signature and managed
		// handler, matching the three native methods below.
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
		mono.android.Runtime.register ("ISC.DirectionsFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", DirectionsFragment.class, __md_methods);
	}


	public DirectionsFragment () throws java.lang.Throwable
	{
		super ();
		// Only a direct instance activates this managed type; a subclass skips this step here and
		// activates its own.
		if (getClass () == DirectionsFragment.class)
			mono.android.TypeManager.Activate ("ISC.DirectionsFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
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
	 * Keeps references added from the managed side alive. It stays null until the first
	 * monodroidAddReference call.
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
