package com.drataro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.drataro.sdk.db.PMSDB;
import com.drataro.sdk.view.Badge;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test helper: the SDK keeps its singletons (PMS, PMSPopup, PMSDB, Badge) in static fields, which
 * outlive Robolectric's per-test application; each test starts them afresh.
 */
public final class SdkState {

	private SdkState() {
	}

	public static void reset() throws Exception {
		clear(PMS.class, "instancePms");
		clear(PMS.class, "instancePmsPopup");
		clear(PMSDB.class, "instance");
		clear(Badge.class, "instance");
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * PMS.getInstance(c), once its start-up refresh (which drops expired messages, pushed ones
	 * included) has ended with the requery broadcast.
	 */
	public static PMS pms(Context c) throws InterruptedException {
		final AtomicBoolean refreshed = new AtomicBoolean();
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshed.set(true);
			}
		};
		c.registerReceiver(r, new IntentFilter(IPMSConsts.RECEIVER_REQUERY));
		PMS pms = PMS.getInstance(c);
		for (int i = 0; i < 100 && !refreshed.get(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		c.unregisterReceiver(r);
		return pms;
	}
}
