package isc;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quasalix.mapp.api.interfaces.IGetLocationCallback;
import quasalix.mapp.api.interfaces.ILocation;

/**
 * Runs the isc peers in a support FragmentActivity under Robolectric, with the stand-in managed
 * runtime, and prints each step with the calls that reached the runtime.
 */
@RunWith(RobolectricTestRunner.class)
public class IscPeersExample {
	private int seen;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(IscPeersExample.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private void step(String what) {
		StringBuilder b = new StringBuilder(what).append(" ->");
		for (; seen < Runtime.calls.size(); seen++)
			b.append(' ').append(Runtime.calls.get(seen));
		System.out.println(b);
	}

	@Test
	public void run() throws Throwable {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentManager fm = host.get().getSupportFragmentManager();
		for (Fragment f : new Fragment[] { new AskMumFragment(), new DirectionsFragment(), new MyDetailsFragment(),
				new OfferFragment(), new OfferDetailFragment(), new ParkingFragment(), new ParkingSubFragment(),
				new StoresFragment(), new MyStoresFragment(), new MyEventsFragment(), new MyEventsDetailFragment() }) {
			fm.beginTransaction().replace(android.R.id.content, f).commit();
			fm.executePendingTransactions();
			step("add " + f.getClass().getSimpleName() + ", resumed " + f.isResumed());
			host.pause();
			step("  pause, resumed " + f.isResumed());
			host.resume();
			step("  resume, resumed " + f.isResumed());
		}
		MyDetailsFragment_PasswordRulesDialogFragment rules = new MyDetailsFragment_PasswordRulesDialogFragment();
		rules.show(fm, "rules");
		fm.executePendingTransactions();
		step("show password rules, showing " + rules.getDialog().isShowing());
		rules.dismiss();
		fm.executePendingTransactions();
		step("dismiss password rules, dialog " + rules.getDialog());

		ListView list = new ListView(host.get());
		list.setAdapter(new OfferFragment_OfferAdapter());
		step("OfferAdapter in a ListView, count " + list.getCount());
		ILocation here = new ILocation() {
		};
		for (IGetLocationCallback c : new IGetLocationCallback[] { new DirectionsFragment_DirectionsLocation(),
				new MyCarMenuFragment_CarLocation() }) {
			c.locationFound(here);
			c.locationError("no fix");
			step(c.getClass().getSimpleName() + " found and error");
		}
		System.out.println("Registrations:");
		for (Runtime.Registration r : Runtime.registrations)
			System.out.println("  " + r);
		System.out.println("Activations:");
		for (TypeManager.Activation a : TypeManager.activations)
			System.out.println("  " + a);
	}
}
