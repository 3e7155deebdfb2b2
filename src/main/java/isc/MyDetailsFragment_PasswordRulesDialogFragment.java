/*
 * Dialog fragment that hands both its content view and its Dialog to native code. onCreateView and
 * onCreateDialog each forward the saved state, plus the inflater and container for the view, to a
 * private native method and return whatever it produces. Registration in the static block binds
 * those two natives when the class loads, and the constructor then creates the managed
 * counterpart.
 */
package isc;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mono.android.IGCUserPeer;

public class MyDetailsFragment_PasswordRulesDialogFragment
	extends DialogFragment
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onCreateDialog:(Landroid/os/Bundle;)Landroid/app/Dialog;:GetOnCreateDialog_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("ISC.MyDetailsFragment/PasswordRulesDialogFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", MyDetailsFragment_PasswordRulesDialogFragment.class, __md_methods);
	}


	public MyDetailsFragment_PasswordRulesDialogFragment () throws Throwable
	{
		if (getClass () == MyDetailsFragment_PasswordRulesDialogFragment.class) {

			mono.android.TypeManager.Activate ("ISC.MyDetailsFragment/PasswordRulesDialogFragment, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return n_onCreateView (inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		// The Dialog returned here is the one the DialogFragment uses, and it comes back from the
		// native side unchanged.
		return n_onCreateDialog (savedInstanceState);
	}

	/**
	 * The list is created on the first added reference, so monodroidClearReferences has to
	 * tolerate null.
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

	private native Dialog n_onCreateDialog (Bundle savedInstanceState);

	private native View n_onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

}
