package com.drataro.sdk.api.request;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.drataro.sdk.PMS;
import com.drataro.sdk.api.APIManager;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.Prefs;
import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.view.Badge;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Points the SDK at the PMS stand-in (pref_api_server_check / pref_server_url) with a fresh DB. */
public abstract class PmsTestBase {

	protected Context ctx;
	protected Prefs prefs;
	protected PMSDB db;

	@Before
	public void pointAtStandIn() throws Exception {
		StandInServer.start();
		for (Class<?> c : new Class<?>[] { PMSDB.class, PMS.class, Badge.class }) {
			Field f = c.getDeclaredField(c == PMS.class ? "instancePms" : "instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ctx = RuntimeEnvironment.getApplication();
		prefs = new Prefs(ctx);
		prefs.putString("pref_api_server_check", "Y");
		prefs.putString("pref_server_url", "http://pms.service.example/msg-api/");
		PMSUtil.setGCMToken(ctx, "gcm-token");
		// a device of its own (the stand-in keeps each device's flags by its uuid)
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));
		db = PMSDB.getInstance(ctx);
	}

	/** Runs a request and idles the main looper until its callback; returns the code. */
	protected String call(Consumer<APIManager.APICallback> request) throws Exception {
		final String[] code = new String[1];
		request.accept((c, json) -> code[0] = c);
		waitFor(() -> code[0] != null);
		return code[0];
	}

	protected void waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Registers the device for a logged-in user; returns its appUserId. */
	protected String register(String custId) throws Exception {
		PMSUtil.setCustId(ctx, custId);
		prefs.putString("logined_cust_id", custId);
		call(cb -> new DeviceCert(ctx).request(null, cb));
		return PMSUtil.getAppUserId(ctx);
	}
}
