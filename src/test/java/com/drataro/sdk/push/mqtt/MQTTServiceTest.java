/*
 * Runs MQTTService against a running MQTT broker under Robolectric. PmsTestBase supplies the SDK
 * server settings, a fresh database and a device id of its own. pointAtBroker turns the MQTT
 * channel on and sets the broker URL in mqttconnectioninfo.pref. The tests then start the service
 * through recorded service starts or direct intents, and watch pref_mqtt_status, the connect log
 * file, alarms and wake locks. Going by the assertions, status 2 goes with a connection and status
 * 3 with a scheduled reconnect. stopServices destroys the service controller and resets SDK state
 * after each test.
 */
package com.drataro.sdk.push.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import com.drataro.sdk.SdkState;
import com.drataro.sdk.api.request.PmsTestBase;
import com.drataro.sdk.common.util.FileUtil;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.push.PushPopupActivity;
import com.drataro.sdk.push.PushReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The private push channel against the mosquitto broker (stubs/mosquitto.conf) at
 * mqtt.service.example:1883, reached through mqttconnectioninfo.pref.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest extends PmsTestBase {

	private static final String BROKER = "tcp://mqtt.service.example:1883";

	private Application app;
	private SharedPreferences mqtt;
	/**
	 * Holds at most one controller. run() creates it on the first start and reuses it, so later
	 * intents reach the same service instance, as repeated startService calls would.
	 */
	private final List<ServiceController<MQTTService>> services = new ArrayList<>();

	@Before
	public void pointAtBroker() throws Exception {
		app = (Application) ctx;
		mqtt = ctx.getSharedPreferences("mqttconnectioninfo.pref", Context.MODE_PRIVATE);
		mqtt.edit().putString("pref_mqtt_server_check", "Y").putString("pref_mqtt_server_url", BROKER).commit();
	}

	@After
	public void stopServices() throws Exception {
		for (ServiceController<MQTTService> s : services) {
			s.destroy();
		}
		SdkState.reset();
	}

	/** The next MQTTService start the app asked for (other services skipped). */
	private Intent nextServiceStart() {
		Intent i;
		// Drains recorded starts until one targets MQTTService. Starts with no component or
		// another class are consumed and lost, and null means none was left.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (MQTTService.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** Runs a start of the service as the system would. */
	private MQTTService run(Intent start) {
		// The service is created once. Each later call only delivers another onStartCommand with
		// the new intent, with start id 1 each time.
		if (services.isEmpty()) {
			services.add(Robolectric.buildService(MQTTService.class, start).create());
		}
		return services.get(0).withIntent(start).startCommand(0, 1).get();
	}

	private int status() {
		// 0 is both the default when the key was never written and the value expected when no
		// connection was tried.
		return mqtt.getInt("pref_mqtt_status", 0);
	}

	private String connectLog() throws Exception {
		// Returns an empty string while the log file does not exist, so contains checks fail
		// instead of throwing.
		File f = new File(ctx.getFilesDir(), FileUtil.CONNECT_LOG_FILE);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void registeredDeviceConnectsSubscribesReceivesKeepsAliveAndStops() throws Exception {
		SdkState.pms(ctx); // the app's PMS, started before pushes arrive
		// Registration runs after PMS exists. It sets the private flag to Y and, as the next
		// assertions show, leads to an MQTT.START service start.
		String appUserId = register("mq-user");
		assertEquals("Y", PMSUtil.getPrivateFlag(ctx));
		Intent start = nextServiceStart(); // RestartReceiver, told by the registration
		assertEquals("MQTT.START", start.getAction());
		run(start);
		// The connect runs asynchronously, so the test polls until status reaches 2 before reading
		// the log. The log records the appUserId as the MQTT client id.
		waitFor(() -> status() == 2);
		assertTrue(connectLog().contains("CONNECTED clientId=" + appUserId));

		run(new Intent(ctx, MQTTService.class).setAction("MQTT.KEEPALIVE")); // PINGREQ / PINGRESP
		assertEquals(2, status());

		// A second client acts as the push sender. It publishes to the topic named by the
		// application key with QoS 1, not retained.
		MqttClient server = new MqttClient(BROKER, "pms-sender", new MemoryPersistence());
		server.connect();
		server.publish(PMSUtil.getApplicationKey(ctx),
				"{\"i\":\"9001\",\"t\":\"T\",\"notiTitle\":\"MQTT 제목\",\"notiMsg\":\"MQTT 내용\"}".getBytes(StandardCharsets.UTF_8), 1, false);
		server.disconnect();
		server.close();
		// Waits until the message reaches the database. Only then are the notification, popup and
		// broadcast expected to exist.
		waitFor(() -> db.selectMsgWhereMsgId("9001") != null);
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PushReceiver.NOTIFICATION_ID);
		assertEquals("MQTT 제목", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(PushPopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Intent got = null;
		// Keeps the last INTENT_RECEIVED_MSG broadcast. If none was sent, got stays null and the
		// hasCategory call fails the test.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if (MQTTService.INTENT_RECEIVED_MSG.equals(b.getAction())) {
				got = b;
			}
		}
		assertTrue(got.hasCategory(ctx.getPackageName()));
		assertEquals(ctx.getPackageName(), got.getPackage());
		assertTrue(got.getStringExtra(MQTTService.KEY_MSG).contains("\"i\":\"9001\""));

		// STOP disconnects asynchronously and the service stops itself. A new MQTT.START is then
		// requested again, since the two flags are unchanged.
		MQTTService service = run(new Intent(ctx, MQTTService.class).setAction("MQTT.STOP"));
		waitFor(() -> {
			try {
				return connectLog().contains("DISCONNECTED");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("MQTT.START", nextServiceStart().getAction()); // both flags still "Y"
	}

	@Test
	public void brokerDownSchedulesAReconnect() throws Exception {
		// Points at port 1884 instead of the broker's 1883 so that the connect fails, status
		// becomes 3 and an MQTT.RECONNECT alarm is set.
		mqtt.edit().putString("pref_mqtt_server_url", "tcp://mqtt.service.example:1884").commit();
		PMSUtil.setAppUserId(ctx, "AU-down");
		prefs.putString("private_flag", "Y");
		long before = System.currentTimeMillis();
		MQTTService.actionStart(ctx);
		MQTTService service = run(nextServiceStart());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		assertEquals(3, status());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals("MQTT.RECONNECT", shadowOf(alarm.operation).getSavedIntent().getAction());
		// The trigger must be at least 60 s after the start time and at most 120 s after now,
		// which leaves room for any delay within that window.
		assertTrue(alarm.getTriggerAtMs() >= before + 60 * 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 120 * 1000);
		assertTrue(connectLog().contains("RECONNECT in"));

		// a keep-alive while disconnected, screen off, leaves no wake lock held
		shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
		// A keep-alive sent with the screen off and no connection must not leave a wake lock held.
		// A null latest lock also passes.
		run(new Intent(ctx, MQTTService.class).setAction("MQTT.KEEPALIVE"));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock == null || !lock.isHeld());
	}

	@Test
	public void aStartWithTheFlagOffStopsWithoutConnecting() throws Exception {
		// With private_flag N the start connects to nothing: status stays 0 and the service stops
		// itself. The 500 ms sleep gives a stray connect attempt time to show.
		PMSUtil.setAppUserId(ctx, "AU-off");
		prefs.putString("private_flag", "N");
		MQTTService service = run(new Intent(ctx, MQTTService.class).setAction("MQTT.START"));
		Thread.sleep(500);
		assertEquals(0, status());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void startsWhileWaitingForTheUserIdMakeOneConnectThread() throws Exception {
		// No appUserId is set yet, so each start has to wait for one. Two starts must still
		// produce exactly one waiting thread.
		prefs.putString("private_flag", "Y");
		Intent start = new Intent(ctx, MQTTService.class).setAction("MQTT.START");
		run(start);
		run(start);
		Thread.sleep(300);
		// Counts threads that are sleeping with a nested class of MQTTService on their stack,
		// which marks a waiting connect thread. The count is taken before the user id is set,
		// while the waiter is still asleep.
		long waiting = Thread.getAllStackTraces().values().stream().filter(stack -> stack.length > 0
				&& "sleep".equals(stack[0].getMethodName()) && java.util.Arrays.stream(stack)
						.anyMatch(f -> f.getClassName().startsWith(MQTTService.class.getName() + "$"))).count();
		// Setting the id lets the waiting thread go on and connect, so status reaches 2.
		PMSUtil.setAppUserId(ctx, "AU-wait");
		waitFor(() -> status() == 2);
		assertEquals(1, waiting);
	}

	@Test
	public void restartReceiverActsOnlyWhenBothFlagsAreY() throws Exception {
		// With the private flag N, a boot broadcast starts no service.
		prefs.putString("private_flag", "N");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextServiceStart());

		prefs.putString("private_flag", "Y");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Expected mapping in send order: BOOT_COMPLETED gives START, an MQTT.STOP broadcast gives
		// STOP, and USER_PRESENT gives FORCE_START. The receiver also writes each action it
		// handles to the connect log.
		app.sendBroadcast(new Intent("MQTT.STOP"));
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MQTT.START", nextServiceStart().getAction());
		assertEquals("MQTT.STOP", nextServiceStart().getAction());
		assertEquals("MQTT.FORCE_START", nextServiceStart().getAction());
		assertTrue(connectLog().contains("RECEIVER android.intent.action.BOOT_COMPLETED"));

		// the manifest's PMS_MQTT_FLAG "N" keeps the service off whatever the private flag says
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData
				.putString("PMS_MQTT_FLAG", "N");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextServiceStart());
	}
}
