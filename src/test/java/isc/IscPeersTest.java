/*
 * Checks Java peer classes against the static lists kept by Runtime and TypeManager. Each peer
 * must be registered under a managed name and activated exactly once when constructed. It must
 * also forward its Android callbacks as calls whose method names carry an n_ prefix. The helpers
 * filter those shared lists by identity with the peer under test, so calls left by other peers or
 * earlier tests do not disturb the checks. Fragments and the dialog are hosted in Robolectric
 * activities, so the framework drives the callbacks and the test only inspects what was recorded.
 */
package isc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quasalix.mapp.api.interfaces.IGetLocationCallback;
import quasalix.mapp.api.interfaces.ILocation;

@RunWith(RobolectricTestRunner.class)
public class IscPeersTest {
	/**
	 * Compares with ==, not equals, so only calls recorded for this very object are returned, in
	 * the order they were recorded.
	 */
	private static List<Runtime.Call> calls(Object peer) {
		List<Runtime.Call> found = new ArrayList<Runtime.Call>();
		for (Runtime.Call c : Runtime.calls)
			if (c.peer == peer)
				found.add(c);
		return found;
	}

	/**
	 * Reduces the peer's calls to method names so a whole sequence can be compared with one list.
	 */
	private static List<String> methods(Object peer) {
		List<String> names = new ArrayList<String>();
		for (Runtime.Call c : calls(peer))
			names.add(c.method);
		return names;
	}

	/**
	 * Fails unless exactly one activation names this instance: zero means construction never
	 * reached TypeManager, two mean it was activated again.
	 */
	private static TypeManager.Activation activation(Object peer) {
		List<TypeManager.Activation> found = new ArrayList<TypeManager.Activation>();
		for (TypeManager.Activation a : TypeManager.activations)
			if (a.instance == peer)
				found.add(a);
		assertEquals(1, found.size());
		return found.get(0);
	}

	@Test
	public void fragmentPeersAreRegisteredActivatedOnceAndResumedAndPaused() throws Throwable {
		for (Fragment f : new Fragment[] { new AskMumFragment(), new OfferDetailFragment(), new MyStoresFragment(),
				new MyEventsDetailFragment() }) {
			// Only the prefix is compared, for example ISC.AskMumFragment, ISC, so whatever
			// follows that comma in the registered name may vary.
			String managed = "ISC." + f.getClass().getSimpleName() + ", ISC,";
			boolean registered = false;
			// The or-accumulation lets any one registration satisfy the check; the class must
			// match exactly and the name only by prefix.
			for (Runtime.Registration r : Runtime.registrations)
				registered |= r.type == f.getClass() && r.managedName.startsWith(managed);
			assertTrue(managed, registered);
			assertTrue(activation(f).typeName.startsWith(managed));

			// Each fragment gets a fresh activity already set up to the resumed state, so adding
			// the fragment takes it straight through to onResume.
			ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
			FragmentManager fm = host.get().getSupportFragmentManager();
			fm.beginTransaction().add(android.R.id.content, f).commit();
			// Runs the commit now instead of on a later looper pass, so the resumed check below
			// sees the fragment attached.
			fm.executePendingTransactions();
			assertTrue(f.isResumed());
			host.pause();
			assertFalse(f.isResumed());
			// The exact list shows that only these three callbacks were forwarded for this
			// fragment, in lifecycle order, with pausing the host adding n_onPause.
			assertEquals(Arrays.asList("n_onCreateView", "n_onResume", "n_onPause"), methods(f));
		}
	}

	@Test
	public void passwordRulesDialogIsShownAndDismissed() throws Throwable {
		FragmentManager fm = Robolectric.setupActivity(FragmentActivity.class).getSupportFragmentManager();
		MyDetailsFragment_PasswordRulesDialogFragment rules = new MyDetailsFragment_PasswordRulesDialogFragment();
		// show commits asynchronously; executing the pending transactions is what builds the
		// dialog before getDialog is read.
		rules.show(fm, "rules");
		fm.executePendingTransactions();
		Dialog dialog = rules.getDialog();
		assertTrue(dialog.isShowing());
		rules.dismiss();
		fm.executePendingTransactions();
		// The same dialog object is no longer showing and the tag no longer resolves, so the
		// fragment was removed, not just hidden.
		assertFalse(dialog.isShowing());
		assertNull(fm.findFragmentByTag("rules"));
		// The dialog is built before the view, and nothing else is forwarded for this peer.
		assertEquals(Arrays.asList("n_onCreateDialog", "n_onCreateView"), methods(rules));
	}

	@Test
	public void offerAdapterInAListViewAsksTheRuntime() throws Throwable {
		OfferFragment_OfferAdapter adapter = new OfferFragment_OfferAdapter();
		ListView list = new ListView(Robolectric.setupActivity(FragmentActivity.class));
		list.setAdapter(adapter);
		// Zero rows, one view type and a null view are what the peer hands back for these calls.
		assertEquals(0, list.getCount());
		assertEquals(1, adapter.getViewTypeCount());
		assertNull(adapter.getView(0, null, list));
		// containsAll rather than equals, because the ListView may call the adapter any number of
		// times and in any order while it is attached.
		assertTrue(methods(adapter).containsAll(Arrays.asList("n_areAllItemsEnabled", "n_getCount",
				"n_getViewTypeCount", "n_getView")));
	}

	@Test
	public void locationCallbacksReachTheRuntime() throws Throwable {
		// An empty anonymous ILocation is enough; only its identity is checked below.
		ILocation here = new ILocation() {
		};
		for (IGetLocationCallback callback : new IGetLocationCallback[] { new DirectionsFragment_DirectionsLocation(),
				new MyCarMenuFragment_CarLocation() }) {
			callback.locationFound(here);
			callback.locationError("no fix");
			List<Runtime.Call> got = calls(callback);
			assertEquals(Arrays.asList("n_locationFound", "n_locationError"), methods(callback));
			// Arguments reach the runtime unchanged: the same location instance and the error text
			// as given.
			assertSame(here, got.get(0).args[0]);
			assertEquals("no fix", got.get(1).args[0]);
		}
	}

	@Test
	public void linkTagHolderIsActivatedWithItsTagAndKeepsReferences() throws Throwable {
		ParkingSubFragment_LinkTagHolder holder = new ParkingSubFragment_LinkTagHolder("level 2");
		// The activation signature lists the parameter types, starting with System.String, and its
		// args hold the exact constructor value.
		TypeManager.Activation a = activation(holder);
		assertTrue(a.signature.startsWith("System.String,"));
		assertArrayEquals(new Object[] { "level 2" }, a.args);
		Object kept = new Object();
		// monodroidAddReference appends to refList and monodroidClearReferences empties it again.
		holder.monodroidAddReference(kept);
		assertEquals(Arrays.asList(kept), holder.refList);
		holder.monodroidClearReferences();
		assertTrue(holder.refList.isEmpty());
	}
}
