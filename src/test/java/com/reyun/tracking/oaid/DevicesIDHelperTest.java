/*
 * Tests DevicesIDHelper.getOAID on its three paths, observing each result through a callback that
 * records the id, the success flag and the calling thread, then releases a latch. The id is
 * persisted in shared preferences named after the package plus "oaid" under "devid", which
 * stored() reads back. A stored value is answered synchronously on the calling thread; otherwise
 * the id comes asynchronously from a worker, either from a vendor service over a Binder for a
 * listed manufacturer or as "unknown" for any other, and is then saved.
 */
package com.reyun.tracking.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DevicesIDHelperTest {
	private static final String LENOVO_PKG = "com.zui.deviceidservice";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Released by the first callback, so await only waits for the first answer.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private String oaid;
	private boolean success;
	/**
	 * Lets each test tell whether the answer came synchronously or from another thread.
	 */
	private Thread thread;

	private final DevicesIDHelper helper = new DevicesIDHelper(new DevicesIDHelper.IdsUpdate() {
		@Override
		public void isAsynOaid(String id, boolean ok) {
			oaid = id;
			success = ok;
			thread = Thread.currentThread();
			done.countDown();
		}
	}, app);

	private String stored() {
		return app.getSharedPreferences(app.getPackageName() + "oaid", Context.MODE_PRIVATE)
				.getString("devid", null);
	}

	@Test
	public void listedBrandReadsIdFromVendorServiceThroughBinder() throws Exception {
		// The test expects a "motorola" device to look for the vendor service package above.
		ShadowBuild.setManufacturer("motorola");
		PackageInfo info = new PackageInfo();
		info.packageName = LENOVO_PKG;
		// The package must appear installed before the helper will try to bind to it.
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName service = new ComponentName(LENOVO_PKG, LENOVO_PKG + ".DeviceidService");
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(service), service, new Binder() {
					@Override
					protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
						// Fails the transaction unless the helper wrote the expected interface
						// descriptor first.
						data.enforceInterface(LENOVO_PKG + ".IDeviceidInterface");
						reply.writeNoException();
						// Only transaction code 1 yields the real id, so a wrong code shows up as
						// "wrong-code".
						reply.writeString(code == 1 ? "oaid-5a3c" : "wrong-code");
						return true;
					}
				});
		// The connection callback then runs inside bindService instead of being posted.
		shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);

		helper.getOAID();

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("oaid-5a3c", oaid);
		assertTrue(success);
		assertNotSame(Thread.currentThread(), thread);
		assertEquals("oaid-5a3c", stored());
	}

	@Test
	public void unlistedBrandGivesUnknownOnWorkerAndSavesIt() throws Exception {
		ShadowBuild.setManufacturer("Acme");

		helper.getOAID();

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("unknown", oaid);
		assertFalse(success);
		assertNotSame(Thread.currentThread(), thread);
		assertEquals("unknown", stored());

		// The second call finds the saved "unknown" and answers synchronously, still reporting
		// failure for it.
		helper.getOAID();
		assertSame(Thread.currentThread(), thread);
		assertEquals("unknown", oaid);
		assertFalse(success);
	}

	@Test
	public void storedValueAnswersAtOnceOnCallingThread() {
		app.getSharedPreferences(app.getPackageName() + "oaid", Context.MODE_PRIVATE)
				.edit().putString("devid", "oaid-saved").commit();
		ShadowBuild.setManufacturer("samsung");

		helper.getOAID();

		// A count of zero without waiting proves the callback ran inside getOAID.
		assertEquals(0, done.getCount());
		assertEquals("oaid-saved", oaid);
		assertTrue(success);
		assertSame(Thread.currentThread(), thread);
		assertEquals("oaid-saved", stored());
	}
}
