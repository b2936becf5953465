/*
 * Uses Robolectric to check that a partial payment result counts as unpaid, that its pay mode and
 * data are passed to the next launch of the pay tool, and that a full success clears them.
 * startPayment calls ActivitySuperPaySDK.start from a plain activity, replays the intent it
 * started to build the payment activity, and idles the main looper. Results are delivered with
 * receiveResult, and every BillingResult the listener gets is collected in heard. PayInstaller's
 * versions are static, so each test sets them and they are reset afterwards.
 */
package payment.superPaySdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cwa.zy.superPaySdk.installer.PayInstaller;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitySuperPaySDKTest {
	/**
	 * The BillingInfo listener adds each result here in order, so index 0 holds the first
	 * payment's result.
	 */
	private final List<BillingResult> heard = new ArrayList<>();

	@After
	public void resetInstaller() {
		// The stub keeps its versions in static fields; resetting them to -1,-1 keeps one test's
		// values out of the next test.
		PayInstaller.setVersionsForTest(-1, -1);
	}

	// Starts the payment activity the way Sms does, from a running activity.
	private ActivityController<ActivitySuperPaySDK> startPayment(String billingId) {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ActivitySuperPaySDK.start(game, new BillingInfo(heard::add, "01", "gold", "15000 gold",
				billingId, 200, false), "10086");
		Intent intent = shadowOf(game).getNextStartedActivity();
		ActivityController<ActivitySuperPaySDK> c = Robolectric.buildActivity(ActivitySuperPaySDK.class, intent).setup();
		// Idling runs the work the activity posted during setup before the test looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	// A partial payment is not a success; its pay mode and the pay tool's data are handed to the next try.
	@Test
	public void partialPaymentIsUnpaidAndRememberedForTheNextTry() {
		// Versions 3,3 make the stub report the pay tool as installed, so the activity launches it
		// for a result.
		PayInstaller.setVersionsForTest(3, 3);
		ActivitySuperPaySDK sdk = startPayment("02").get();
		Intent launched = shadowOf(sdk).getNextStartedActivityForResult().intent;
		// A first try sends payMode 0 and allBillingData {'B'}; the 9 is only the default returned
		// when the extra is missing.
		assertEquals(0, launched.getByteExtra("payMode", (byte) 9));
		assertArrayEquals(new byte[] { 'B' }, launched.getByteArrayExtra("allBillingData"));

		// Unlike the later success, this result also sets ffd, which marks it as partial; it hands
		// back payMode 2 and the data {1, 2}.
		Intent partial = new Intent().putExtra("asf", "02").putExtra("ffd", true).putExtra("sse", true)
				.putExtra("payMode", (byte) 2).putExtra("allBillingData", new byte[] { 1, 2 });
		shadowOf(sdk).receiveResult(launched, Activity.RESULT_OK, partial);
		assertTrue(sdk.isFinishing());
		assertFalse(heard.get(0).isSuccess());

		sdk = startPayment("02").get();
		launched = shadowOf(sdk).getNextStartedActivityForResult().intent;
		// The next try for billing id "02" carries the remembered mode 2 and data.
		assertEquals(2, launched.getByteExtra("payMode", (byte) 9));
		assertArrayEquals(new byte[] { 1, 2 }, launched.getByteArrayExtra("allBillingData"));

		shadowOf(sdk).receiveResult(launched, Activity.RESULT_OK,
				new Intent().putExtra("asf", "02").putExtra("sse", true));
		// A result with sse and no ffd is a success, and after it a new try goes back to payMode
		// 0.
		assertTrue(heard.get(1).isSuccess());
		sdk = startPayment("02").get();
		assertEquals(0, shadowOf(sdk).getNextStartedActivityForResult().intent.getByteExtra("payMode", (byte) 9));
	}
}
