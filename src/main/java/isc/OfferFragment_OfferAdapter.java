/*
 * List adapter whose row views and row metadata all come from native code. Its view, view-type and
 * enablement queries each pass their arguments to a matching private native method and return that
 * method's result. The static block registers those five natives with the Mono runtime on class
 * load, and the rest of the adapter behaviour is inherited from BasicListAdapter_1.
 */
package isc;

import android.view.View;
import android.view.ViewGroup;

import mono.android.IGCUserPeer;

public class OfferFragment_OfferAdapter
	extends BasicListAdapter_1
	implements IGCUserPeer
{
	static final String __md_methods;
	static
	{
		__md_methods = 
			"n_getViewTypeCount:()I:GetGetViewTypeCountHandler\n" +
			"n_getView:(ILandroid/view/View;Landroid/view/ViewGroup;)Landroid/view/View;:GetGetView_ILandroid_view_View_Landroid_view_ViewGroup_Handler\n" +
			"n_isEnabled:(I)Z:GetIsEnabled_IHandler\n" +
			"n_areAllItemsEnabled:()Z:GetAreAllItemsEnabledHandler\n" +
			"n_getItemViewType:(I)I:GetGetItemViewType_IHandler\n" +
			"";
		mono.android.Runtime.register ("ISC.OfferFragment/OfferAdapter, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", OfferFragment_OfferAdapter.class, __md_methods);
	}


	public OfferFragment_OfferAdapter () throws Throwable
	{
		if (getClass () == OfferFragment_OfferAdapter.class) {

			mono.android.TypeManager.Activate ("ISC.OfferFragment/OfferAdapter, ISC, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new Object[] {  });
		}
	}

	@Override
	public int getViewTypeCount ()
	{
		return n_getViewTypeCount ();
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		// convertView may be a recycled row for reuse; it is passed to native code along with the
		// position and parent, and the view that comes back is the one the list displays.
		return n_getView (position, convertView, parent);
	}

	@Override
	public boolean isEnabled (int position)
	{
		return n_isEnabled (position);
	}

	@Override
	public boolean areAllItemsEnabled ()
	{
		return n_areAllItemsEnabled ();
	}

	/**
	 * Android list views expect this value to lie from 0 to getViewTypeCount() minus one; both
	 * values come from native code, so they must be kept consistent there.
	 */
	@Override
	public int getItemViewType (int position)
	{
		return n_getItemViewType (position);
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

	private native boolean n_areAllItemsEnabled ();

	private native int n_getItemViewType (int position);

	private native View n_getView (int position, View convertView, ViewGroup parent);

	private native int n_getViewTypeCount ();

	private native boolean n_isEnabled (int position);

}
