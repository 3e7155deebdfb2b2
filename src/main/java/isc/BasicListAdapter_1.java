/*
 * Java peer for a managed list adapter, registered with the Mono runtime under the managed type
 * name shown. getItem, getCount, getView and getItemId each return whatever the matching native
 * method returns, so all adapter data comes from the managed side.
 */
package isc;

import mono.android.IGCUserPeer;

public class BasicListAdapter_1 extends android.widget.BaseAdapter implements IGCUserPeer
{
	static final String __md_methods;
	static {
		// Four colon-separated entries pair each native method with its JNI signature and managed
		// handler.
		__md_methods = 
			"n_getItem:(I)Ljava/lang/Object;:GetGetItem_IHandler\n" +
			"n_getCount:()I:GetGetCountHandler\n" +
			"n_getView:(ILandroid/view/View;Landroid/view/ViewGroup;)Landroid/view/View;:GetGetView_ILandroid_view_View_Landroid_view_ViewGroup_Handler\n" +
			"n_getItemId:(I)J:GetGetItemId_IHandler\n" +
			"";
		mono.android.Runtime.register ("ISC.BasicListAdapter`1, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", BasicListAdapter_1.class, __md_methods);
	}


	public BasicListAdapter_1 () throws java.lang.Throwable
	{
		super ();
		// Subclasses such as DirectionsFragment_DirectionsAdapter skip this activation and
		// activate their own managed type.
		if (getClass () == BasicListAdapter_1.class)
			mono.android.TypeManager.Activate ("ISC.BasicListAdapter`1, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	private native java.lang.Object n_getItem (int position);


	@Override
	public java.lang.Object getItem (int position)
	{
		return n_getItem (position);
	}


	private native int n_getCount ();


	public int getCount ()
	{
		return n_getCount ();
	}


	private native android.view.View n_getView (int position, android.view.View convertView, android.view.ViewGroup parent);


	@Override
	public android.view.View getView (int position, android.view.View convertView, android.view.ViewGroup parent)
	{
		return n_getView (position, convertView, parent);
	}


	private native long n_getItemId (int position);


	@Override
	public long getItemId (int position)
	{
		return n_getItemId (position);
	}

	/**
	 * Created on the first add and kept, though emptied, by monodroidClearReferences, so added
	 * objects stay reachable until then.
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
