/*
 * Keeps one MQTT connection open in the background through a Paho-based client and rebroadcasts
 * each arriving message as an intent limited to this app's package. Callers send intents whose
 * action strings ("MQTT.START", "MQTT.STOP", "MQTT.KEEPALIVE", "MQTT.RECONNECT", and others) to
 * onStartCommand, which reads the server URI and flags and then dispatches to start, stop,
 * keepAlive or reconnectIfNecessary. The connection state lives in SharedPreferences under
 * PREF_MQTT_STATUS and is shared by the main thread, the connect thread and the Paho callbacks.
 * Connecting runs on its own thread. Success schedules a repeating keepalive alarm, and an
 * MqttException schedules a one-shot reconnect alarm whose delay doubles on each failure.
 */
package com.drataro.sdk.push.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.drataro.sdk.IPMSConsts;
import com.drataro.sdk.bean.Logs;
import com.drataro.sdk.common.util.CLog;
import com.drataro.sdk.common.util.DateUtil;
import com.drataro.sdk.common.util.FileUtil;
import com.drataro.sdk.common.util.PMSUtil;
import com.drataro.sdk.common.util.StringUtil;
import com.drataro.sdk.db.PMSDB;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 *A service that runs in the background maintains a connection to a message
 * broker
 * 
 */

public class MQTTService extends Service implements IPMSConsts, MqttCallback {

	/**
	 * Action of the broadcast sent for each arriving message; KEY_MSG names the extra that carries
	 * the payload text.
	 */
	public static final String INTENT_RECEIVED_MSG = "org.mosquitto.android.mqtt.MSGRECVD";
	public static final String KEY_MSG = "org.mosquitto.android.mqtt.MSG";

	/**
	 * Set to true after the first successful connect, so the topic is subscribed only once per
	 * preferences file. Because sessions are not clean, later connections rely on the subscription
	 * the broker keeps for the client id.
	 */
	public static final String PREF_APP_FIRST = "mqtt_first";
	private static final String TAG = "MQTT";
	/**
	 * Holds one of the STATUS_* values; it is persisted so the state outlives a recreated service
	 * instance.
	 */
	public static final String PREF_MQTT_STATUS = "pref_mqtt_status";

	/**
	 * Stores a retry multiplier, not milliseconds. scheduleReconnect multiplies
	 * INITIAL_RETRY_INTERVAL by it and then doubles it, and it is reset to 1 on a successful
	 * connect and in cancelReconnect.
	 */
	public static final String PREF_RETRY = "retryInterval";
	/**
	 * Keepalive interval in seconds: getKeepAlive writes it, startKeepAlives reads it, and
	 * stopKeepAlives resets it to 0.
	 */
	public static final String PREF_KEEPALIVE_INTERVAL = "keepalive_interval";
	public static final int MQTT_QOS_0 = 0; // QOS Level 0 ( Delivery Once
											// no-confirmation )
	public static final int MQTT_QOS_1 = 1; // QOS Level 1 ( Delivery at least
											// Once with confirmation )
	public static final int MQTT_QOS_2 = 2; // QOS Level 2 ( Delivery only once
											// with confirmation with handshake
											// )

	// auto reconnection parameters
	private static final long INITIAL_RETRY_INTERVAL = 1000 * 60; // 1 minute
	/**
	 * Once a computed reconnect delay reaches this cap, scheduleReconnect restarts the multiplier
	 * at 1.
	 */
	private static final long INITIAL_MAX_INTERVAL = 1000 * 60 * 60 * 24; // 24 hour

	// Clean session state
	private static final boolean MQTT_CLEAN_SESSION = false;

	// Connection states
	private static final int STATUS_NOT_CONNECTED = 0;
	/**
	 * Written while the connect thread runs, so START requests are ignored during that time.
	 */
	private static final int STATUS_CONNECTING = 1;
	private static final int STATUS_CONNECTED = 2;
	/**
	 * Set while a reconnect alarm is pending or after connectionLost; only in this state does
	 * MQTT.RECONNECT act.
	 */
	private static final int STATUS_RECONNECTING = 3;

	// Preferences keys
	private static final String PREF_FILE_NAME = "mqttconnectioninfo.pref";
	/**
	 * When this key holds "Y", the URL stored under MQTT_SERVER_URL replaces the one from
	 * PMSUtil.getMQTTServerUrl.
	 */
	private static final String MQTT_SERVER_CHECK = "pref_mqtt_server_check";
	private static final String MQTT_SERVER_URL = "pref_mqtt_server_url";

	// preferences
	private SharedPreferences m_Prefs = null;

	// mqtt option
	private MqttConnectOptions m_Opts = null;

	/**
	 * Returned from onBind so bound components can reach this instance.
	 */
	private final IBinder m_MqttBinder = new MQTTBinder();

	/**
	 * Created on the first connect and reused afterward, keeping the URI and client id it was
	 * built with.
	 */
	private HumusonMqttClient m_Client = null;
	private ConnectivityManager m_ConnectivityManager = null;
	private FileUtil m_Futil = null;
	private URI m_ServerFullUri = null;
	private WifiManager.WifiLock m_WifiLock = null;
	private PowerManager.WakeLock m_Cpulock = null;
	private PMSDB m_DB = null;
	/**
	 * Used only to refuse a second concurrent connect while one is still running.
	 */
	private Thread m_ConnectThread = null;

	private String m_strClientID = "";
	/**
	 * Holds the application key; it is used both as the subscription topic and as the connection
	 * password.
	 */
	private String m_strTopic = "";
	private String m_strServerProtocol = "";
	private String m_strServerIp = "";
	private String m_strExceptionMsg = "";
	/**
	 * Action of the latest start intent. stop() reads it to tell an explicit MQTT.STOP apart from
	 * the other callers.
	 */
	private String m_strAction = "";

	/**
	 * URI.getPort returns -1 when the URI has no port, and onStartCommand treats that as "not
	 * configured".
	 */
	private int m_nServerPort = 0;

	public MQTTService() {

	}

	/**
	 * Each action* helper sends an intent with one action string to onStartCommand. startService
	 * creates the service first if it is not running.
	 */
	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx, MQTTService.class);
		i.setAction("MQTT.START");
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		Intent i = new Intent(ctx, MQTTService.class);
		i.setAction("MQTT.STOP");
		ctx.startService(i);
	}

	public static void actionNetworkChangeRestart(Context ctx) {
		Intent i = new Intent(ctx, MQTTService.class);
		i.setAction("MQTT.CHANGERECONNECT");
		ctx.startService(i);
	}

	public static void actionKeepAlive(Context ctx) {
		Intent i = new Intent(ctx, MQTTService.class);
		i.setAction("MQTT.KEEPALIVE");
		ctx.startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		CLog.e("onBind()");
		return m_MqttBinder;
	}

	/**
	 * stop() is wrapped so that super.onDestroy still runs if it throws. With both flags "Y",
	 * stop() also sends MQTT.START again.
	 */
	@Override
	public void onDestroy() {
		try {
			stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The options object is created once and reused on every connect; cleanSession=false keeps
		// broker-side state between connections.
		m_Prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		m_Futil = new FileUtil();
		m_Opts = new MqttConnectOptions();
		m_Opts.setCleanSession(MQTT_CLEAN_SESSION);

		m_DB = PMSDB.getInstance(getApplicationContext());
		m_ConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns START_STICKY on every path, so the system can restart the service with a null
	 * intent, which is handled in the NullPointerException branch.
	 */
	@SuppressLint({ "Override", "InlinedApi" })
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CLog.d(TAG, "onStartCommand:" + flags + "," + startId + ',' + intent);

		try 
		{
			// Either flag being "N" shuts the connection down and skips all parsing and dispatch.
			if ("N".equals(PMSUtil.getMQTTFlag(getApplicationContext())) || "N".equals(PMSUtil.getPrivateFlag(getApplicationContext())))
			{
				stop();
				return START_STICKY;
			}			
			
			if("Y".equals(m_Prefs.getString(MQTT_SERVER_CHECK, "N")))
			{
				m_ServerFullUri = new URI(m_Prefs.getString(MQTT_SERVER_URL, ""));
			}
			else
			{
				m_ServerFullUri = new URI(PMSUtil.getMQTTServerUrl(getApplicationContext()));
			}
			m_strServerProtocol = m_ServerFullUri.getScheme();
			m_strServerIp = m_ServerFullUri.getHost();
			m_nServerPort = m_ServerFullUri.getPort();
			m_strTopic = PMSUtil.getApplicationKey(getApplicationContext());
	
			if (m_strServerProtocol == null || m_strServerIp == null || m_nServerPort == -1) 
			{
				CLog.e(TAG, "AndroidManifast.xml 에 Sever URL이 설정이 되지 않았습니다.");
				return START_STICKY;
			}
		}
		catch (URISyntaxException e) 
		{
			CLog.e(TAG, "AndroidManifast.xml 에 Sever URL이 설정이 되지 않았습니다.");
			return START_STICKY;
		}

		try 
		{
			// On a sticky restart the intent is null, and this call throws the
			// NullPointerException handled below.
			m_strAction = intent.getAction();

			if (m_strAction == null) 
			{
				CLog.i(TAG, "Starting service with no action Probably from a crash");
				m_strAction = "";
			} 
			else 
			{
				//1. 클라이언트가 아직 생성되지 않았을 때
				if (m_Client == null)
				{
					// Reached for any action when no client exists yet, including MQTT.STOP and
					// MQTT.KEEPALIVE, so the first intent always starts a connection.
					m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
					start();
				}
				//2. MQTT.FORCE_START (연결이 끊김 상태일 때만 시작)
				else if (m_strAction.equals("MQTT.FORCE_START"))
				{ 
					if (!isConnected())
					{
						m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
						start();
					}
				} 
				//3. MQTT.STOP이 호출될 때
				else if (m_strAction.equals("MQTT.STOP")) 
				{
					stop();
				} 
				//4. KEEPALIVE 호출 될 때
				else if (m_strAction.equals("MQTT.KEEPALIVE")) 
				{
					keepAlive();
				} 
				else 
				{
					// The check uses the persisted status, not the client itself: CONNECTING and
					// CONNECTED ignore START and CHANGERECONNECT.
					int state = getCheckConnection();
					if (state == STATUS_NOT_CONNECTED) 
					{
						//5. 연결되지 않은 상태에서 START 또는 CHANGERECONNECT 요청 시
						if (m_strAction.equals("MQTT.START") || m_strAction.equals("MQTT.CHANGERECONNECT")) 
						{
							start();
						}
					} 
					//재연결 대기 중일 때
					else if (state == STATUS_RECONNECTING) 
					{
						// The status is RECONNECTING only after scheduleReconnect or
						// connectionLost, so stray RECONNECT alarms are ignored in other states.
						if (m_strAction.equals("MQTT.RECONNECT") && isNetworkAvailable()) 
						{
							reconnectIfNecessary();
						}
					}
				}
			}
		} 
		catch (NullPointerException e)
		{
			CLog.e("NullPointerException");
			// This is the only way start() is reached from this catch; other null pointers are
			// logged and ignored.
			if (intent == null)
			{
				// 시스템에 의해서 죽은 서비스가 null 값이되어 다시 실행 되면서 들어오는 경우
				m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
				start();
			}
		}
		return START_STICKY;
	}

	/**
	 * Reads the persisted status and logs it. A value outside STATUS_* is returned unchanged
	 * without a log line.
	 */
	private int getCheckConnection() 
	{
		int status = m_Prefs.getInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED);
		switch (status) 
		{
			case STATUS_NOT_CONNECTED:
				CLog.i(TAG, "not connected");
				break;
			case STATUS_RECONNECTING:
				CLog.d(TAG, "already reconnecting");
				break;
			case STATUS_CONNECTING:
				CLog.d(TAG, "already request connecting");
				break;
			case STATUS_CONNECTED:
				CLog.d(TAG, "already connected");
				break;
		}

		return status;
	}

	/**
	 * onStartCommand is overridden without calling super, so the framework does not route start
	 * requests here.
	 */
	@Override
	public void onStart(Intent intent, int startId) 
	{
		CLog.d(TAG,"onStart:" + startId);
	}

	/**
	 * Any keepalive alarm is cancelled before connecting; this also resets the stored interval,
	 * which connect recomputes.
	 */
	private synchronized void start() 
	{
		CLog.i(TAG, "MQTT Service Start");
		if (hasScheduledKeepAlives()) 
		{
			stopKeepAlives();
		}
		connect();
	}

	/**
	 * For an explicit MQTT.STOP it returns early when the status is NOT_CONNECTED or RECONNECTING,
	 * leaving any reconnect alarm in place. Every other caller forces the status to NOT_CONNECTED
	 * first.
	 */
	private synchronized void stop() 
	{
		CLog.i(TAG, "MQTT Service Stop");

		if ("MQTT.STOP".equals(m_strAction)) 
		{
			int status = getCheckConnection();

			if (status == STATUS_NOT_CONNECTED || status == STATUS_RECONNECTING) 
			{
				CLog.i(TAG, "Attempting to stop connection that isn't running");
				return;
			}
		}
		else
		{
			m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
		}
		
		if (m_Client != null)
		{
			// The disconnect runs off the calling thread because Paho's disconnect blocks while it
			// finishes in-flight work. The log code 6 is written only if the disconnect does not
			// throw.
			new Thread(new Runnable() 
			{
				public void run() 
				{
					try 
					{
						m_Client.disconnect();
						m_Futil.getConnectLogUtil(getApplicationContext(), 6, "");
					} 
					catch (MqttException ex) 
					{
						ex.printStackTrace();
					}
					catch (Exception e) 
					{	
						e.printStackTrace();
					}
				}
			}).start();
		}

		m_strAction = "";
		stopKeepAlives();
		cancelReconnect();
		// stopSelf is followed by actionStart when both flags are "Y", so a stop in that case
		// works as a restart of the service.
		stopSelf();
		
		//Flag가  Y/Y 일 경우 다시 시작
		if("Y".equals(PMSUtil.getMQTTFlag(getApplicationContext())) && "Y".equals(PMSUtil.getPrivateFlag(getApplicationContext())))
		{
			actionStart(getApplicationContext());
		}
	}

	/**
	 * Set Wifi, CPU lock ( for Sleep mode )
	 */
	private synchronized void sleepWakeUpSetting() 
	{
		CLog.i(TAG, "sleepWakeUpSetting()");
		m_WifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");
		m_WifiLock.setReferenceCounted(true);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		m_Cpulock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");

		if (!pm.isScreenOn()) 
		{
			m_Cpulock.acquire();
			m_WifiLock.acquire();
		}
	}

	/**
	 * Releases only locks that are actually held and then clears the field, so a second call does
	 * nothing.
	 */
	private void cancelWakeUpSetting() 
	{
		CLog.i(TAG, "cancelWakeUpSetting()");
		if (m_WifiLock != null && m_WifiLock.isHeld()) 
		{
			m_WifiLock.release();
			m_WifiLock = null;
		}

		if (m_Cpulock != null && m_Cpulock.isHeld()) 
		{
			m_Cpulock.release();
			m_Cpulock = null;
		}
	}

	/**
	 * The synchronized check makes sure at most one connect thread is alive; later calls return
	 * while one is waiting or connecting.
	 */
	private synchronized void connect() 
	{
		// 앞선 연결 쓰레드가 아직 돌고 있으면 (appUserId 대기 중 포함) 새로 만들지 않는다.
		if (m_ConnectThread != null && m_ConnectThread.isAlive())
		{
			return;
		}
		m_ConnectThread = new Thread(new Runnable()
		{
			public void run()
			{
				try 
				{
					CLog.i(TAG, "Connecting with URL: " + m_ServerFullUri.toString() + ", topic = " + m_strTopic);
					insertPrivateLogs("0");
					
					m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_CONNECTING).commit();
					// appUserId가 설정될 때까지 대기
					while (StringUtil.isEmpty(PMSUtil.getAppUserId(getApplicationContext()))) 
					{
						// Polls every 5 seconds with no limit until the user id is non-empty, and
						// the thread stays alive the whole time.
						CLog.i(TAG, "appUserId is null, sleep(5000)");
						try {
							Thread.sleep(5000);
						} catch (Exception e) {

						}
					}

					m_strClientID = PMSUtil.getAppUserId(getApplicationContext());
					CLog.d(TAG, "clientId = " + m_strClientID);

					sleepWakeUpSetting();
					MqttDefaultFilePersistence mdfp = new MqttDefaultFilePersistence(getFilesDir().toString());

					if (m_Client == null) 
					{
						// The client is built only once, so a later change of URL or user id does
						// not reach an existing client.
						m_Client = new HumusonMqttClient(m_ServerFullUri.toString(), m_strClientID, mdfp);
					}
					
					int keepAlive = getKeepAlive();
					// The broker keepalive is set 10 seconds above the alarm period. For example,
					// an alarm of 1012 s gives an option of 1022 s, so the ping alarm fires before
					// the broker's deadline.
					m_Opts.setKeepAliveInterval(keepAlive + 10);
					m_Opts.setConnectionTimeout(30);
					m_Opts.setUserName(m_strClientID);
					// The user id is sent as the username and the topic string as the password.
					m_Opts.setPassword(m_strTopic.toCharArray());

					if ("ssl".equals(m_strServerProtocol)) 
					{
						// Only the "ssl" scheme installs this socket factory; any other scheme
						// keeps Paho's default.
						m_Opts.setSocketFactory(SelfSignedSocketFactory.selfSignedSocketFactory("TLS"));
					}
					
					m_Client.setCallback(MQTTService.this);
					CLog.d(TAG, "try connect to broker");
					m_Client.connect(m_Opts);

					// isAlreadySubscribe returns true only on the very first call, so the
					// subscription with QoS 2 happens once per preferences file.
					if (m_Client.isConnected() && isAlreadySubscribe()) 
					{
						CLog.i(TAG, "Subscribe Call");
						m_Client.subscribe(m_strTopic, MQTT_QOS_2);
					}

					CLog.d(TAG, "success connect, topic = " + m_strTopic);
					// A completed connect restarts reconnect back-off at a multiplier of 1.
					m_Prefs.edit().putLong(PREF_RETRY, 1L).commit();

					try 
					{
						insertPrivateLogs("1");
						m_Futil.getConnectLogUtil(getApplicationContext(), 1, m_strClientID, String.valueOf(keepAlive));
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					// The locks are released and the keepalive alarm set before the status becomes
					// CONNECTED, which is the last step.
					cancelWakeUpSetting();
					startKeepAlives();
					m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_CONNECTED).commit();
				} 
				catch (MqttException e) 
				{
					// Only MQTT failures schedule a retry. The generic catch below leaves the
					// status at NOT_CONNECTED until another START or CHANGERECONNECT arrives.
					m_strExceptionMsg = (e.getMessage() != null) ? e.getMessage() : "NULL";
					CLog.e(TAG, "MqttException: " + m_strExceptionMsg);
					m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
					insertPrivateLogs("2");
					cancelWakeUpSetting();
					scheduleReconnect();
				} 
				catch (Exception e) 
				{
					// This also covers a NumberFormatException from getKeepAlive when the server
					// keepalive value is not numeric.
					CLog.e(TAG, "Exception: " + ((e.getMessage() != null) ? e.getMessage() : "NULL"));
					m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
					cancelWakeUpSetting();
					insertPrivateLogs("2");
				}
			}
		});
		m_ConnectThread.start();
	}

	/**
	 * Returns true only when the flag was unset and then sets it, so every later call returns
	 * false.
	 */
	private boolean isAlreadySubscribe() 
	{
		boolean isFirst = false;
		if (!m_Prefs.getBoolean(PREF_APP_FIRST, false)) 
		{
			isFirst = true;
			m_Prefs.edit().putBoolean(PREF_APP_FIRST, true).commit();
		}

		return isFirst;
	}

	/**
	 * Converts the stored seconds to milliseconds and sets a repeating RTC_WAKEUP alarm that
	 * delivers MQTT.KEEPALIVE. For example, 1012 s gives a first fire at now + 1,012,000 ms and
	 * the same period after that.
	 */
	private void startKeepAlives() 
	{
		CLog.e("startKeepAlives()");
		int interval = m_Prefs.getInt(PREF_KEEPALIVE_INTERVAL, 0);
		long now = System.currentTimeMillis();
		interval = interval * 1000;
		CLog.e(interval + "");
		Intent i = new Intent();
		i.setClass(this, MQTTService.class);
		i.setAction("MQTT.KEEPALIVE");
		// The same component, action and request code 0 make this PendingIntent match the ones in
		// stopKeepAlives and hasScheduledKeepAlives, so all three refer to one alarm.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, now + interval, interval, pi);
	}

	/**
	 * Because the stored interval is reset to 0 here, startKeepAlives depends on getKeepAlive
	 * having run since then, as connect does.
	 */
	private void stopKeepAlives() 
	{
		CLog.e("stopKeepAlives()");
		m_Prefs.edit().putInt(PREF_KEEPALIVE_INTERVAL, 0).commit();
		Intent i = new Intent();
		i.setClass(this, MQTTService.class);
		i.setAction("MQTT.KEEPALIVE");
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Does nothing when not connected. A lost connection goes to reconnectIfNecessary, which acts
	 * only in RECONNECTING, and any other MQTT error stops the service.
	 */
	private synchronized void keepAlive() 
	{
		if (isConnected()) {
			sleepWakeUpSetting();
			try {
				sendKeepAlive();
				cancelWakeUpSetting();
			} catch (MqttConnectivityException ex) {
				ex.printStackTrace();
				cancelWakeUpSetting();
				reconnectIfNecessary();
			} catch (MqttPersistenceException ex) {
				ex.printStackTrace();
				cancelWakeUpSetting();
				stop();
			} catch (MqttException ex) {
				ex.printStackTrace();
				cancelWakeUpSetting();
				stop();
			}
		}
	}

	/**
	 * Adds a random 300 to 500 seconds to the server value. For example, a random 412 plus 600
	 * gives 1012 s, which is stored for startKeepAlives.
	 */
	private int getKeepAlive() 
	{
		int startTime = randomRange(300, 500);
		int metaKeepAlive = Integer.valueOf(PMSUtil.getMQTTServerKeepAlive(getApplicationContext()));
		int keepAlive = startTime + metaKeepAlive;
		m_Prefs.edit().putInt(PREF_KEEPALIVE_INTERVAL, keepAlive).commit();
		CLog.i(TAG, "Keep Alive Time -> " + keepAlive + "s");
		return keepAlive;
	}
	
	/**
	 * Both bounds are inclusive: Math.random() is in [0,1), so floor(r * 201) + 300 covers 300
	 * through 500.
	 */
	private int randomRange(int n1, int n2) 
	{
		return (int) (Math.random() * (n2 - n1 + 1)) + n1;
	}

	/**
	 * The delay is 60,000 ms × multiplier plus 0 to 60,000 ms of jitter. For example, multiplier 4
	 * and jitter 12,000 give 252,000 ms, and 8 is stored for next time. At multiplier 2048 the
	 * delay reaches the 24-hour cap, so it drops to 1 and 2 is stored.
	 */
	public void scheduleReconnect() 
	{
		CLog.i(TAG, "scheduleReconnect");
		int startTime = randomRange(0, 60 * 1000);
		long now = System.currentTimeMillis();
		// The default expression evaluates to 1.
		long interval_Count = m_Prefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL / INITIAL_RETRY_INTERVAL);
		long interval = INITIAL_RETRY_INTERVAL * interval_Count + startTime;
		CLog.i(TAG, "State Time -> " + startTime + "ms, Interval -> " + interval + "ms, Interval Count -> " + interval_Count);
		if (INITIAL_MAX_INTERVAL <= interval) 
		{
			interval_Count = 1;
			interval = INITIAL_RETRY_INTERVAL * interval_Count + startTime;
		} 
		
		CLog.i(TAG, "Rescheduling connection in " + interval + "ms");
		try 
		{
			m_Futil.getConnectLogUtil(getApplicationContext(), 3, interval, interval_Count, m_strExceptionMsg);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		m_Prefs.edit().putLong(PREF_RETRY, interval_Count * 2).commit();
		m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_RECONNECTING).commit();
		
		Intent i = new Intent();
		i.setClass(this, MQTTService.class);
		i.setAction("MQTT.RECONNECT");
		// AlarmManager.set replaces an earlier alarm for the same PendingIntent, so only one
		// reconnect is ever pending.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
	}

	/**
	 * Resets the multiplier to 1 and cancels the pending reconnect alarm that matches
	 * scheduleReconnect's intent.
	 */
	public void cancelReconnect() 
	{
		CLog.i(TAG, "cancelReconnect");
		m_Prefs.edit().putLong(PREF_RETRY, INITIAL_RETRY_INTERVAL / INITIAL_RETRY_INTERVAL).commit();
		Intent i = new Intent();
		i.setClass(this, MQTTService.class);
		i.setAction("MQTT.RECONNECT");
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Connects only when the status is RECONNECTING and the client reports no connection; connect
	 * then moves the status to CONNECTING.
	 */
	private synchronized void reconnectIfNecessary() 
	{
		int status = getCheckConnection();
		CLog.i(TAG, "reconnectIfNecessary status -> " + status + ", m_Client -> " + m_Client);
		if ((status == STATUS_RECONNECTING) && !m_Client.isConnected()) {
			connect();
		}
	}

	/**
	 * Returns false when there is no active network.
	 */
	private boolean isNetworkAvailable() 
	{
		NetworkInfo info = m_ConnectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		return info.isConnected();
	}
	
	/**
	 * Returns false when no client exists yet. Otherwise it returns the client's own state and
	 * logs when that state is disconnected.
	 */
	private boolean isConnected() 
	{
		if (m_Client != null) 
		{
			if (!m_Client.isConnected()) 
			{
				CLog.i(TAG, "Mismatch between what we think is connected and what is connected");
			}
		}
		if (m_Client != null) 
		{
			return (m_Client.isConnected());
		}
		return false;
	}

	/**
	 * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
	 * a matching keepalive PendingIntent exists.
	 */
	@SuppressWarnings("static-access")
	private synchronized boolean hasScheduledKeepAlives() 
	{

		Intent i = new Intent();
		i.setClass(this, MQTTService.class);
		i.setAction("MQTT.KEEPALIVE");
		PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_NO_CREATE);
		return pi != null;
	}
	
	/**
	 * Paho calls this on its own thread. With a network it moves NOT_CONNECTED to RECONNECTING and
	 * reconnects at once. Without a network the status stays NOT_CONNECTED until a START or
	 * CHANGERECONNECT intent arrives.
	 */
	@Override
	public void connectionLost(Throwable cause) 
	{
		CLog.i(TAG, "connectionLost");
		stopKeepAlives();
		m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_NOT_CONNECTED).commit();
		try 
		{
			insertPrivateLogs("3");
			m_Futil.getConnectLogUtil(this, 2, "");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (isNetworkAvailable() && getCheckConnection() == STATUS_NOT_CONNECTED) {
			m_Prefs.edit().putInt(PREF_MQTT_STATUS, STATUS_RECONNECTING).commit();
			reconnectIfNecessary();
		}
	}

	/**
	 * The callers use "0" for an attempt, "1" for connected, "2" for failed and "3" for lost. A
	 * row is written only when the private log flag is "Y".
	 */
	public void insertPrivateLogs(String flag)
	{
		Logs logs = new Logs();
		logs.date = DateUtil.getNowDateMo();
		logs.time = DateUtil.getNowTime();
		logs.logFlag = "P";
		logs.privateLog = flag;
		
		if("Y".equals(PMSUtil.getPrivateLogFlag(getApplicationContext())))
		{
			m_DB.insertLog(logs);
		}
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) 
	{

	}

	/**
	 * The payload bytes are decoded with the platform default charset before being broadcast.
	 */
	@Override
	public void messageArrived(String mqttTopic, MqttMessage mqttMessage) throws Exception 
	{
		String message = new String(mqttMessage.getPayload());
		CLog.d(TAG, "messageArrived:message = " + message);
		broadcastReceivedMessage(message);
	}

//	========================================
//	PUSH Message Received 후 브로드캐스트로 메시지를 전달한다.
//	========================================
	private void broadcastReceivedMessage(String message) 
	{
		// setPackage limits delivery to this app. The category is the package name, so a
		// receiver's filter must list that category to match.
		CLog.d(TAG, "broadcastReceivedMessage:message = " + message);
		Intent broadcastIntent = new Intent(INTENT_RECEIVED_MSG);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.addCategory(getApplication().getPackageName());
		broadcastIntent.putExtra(KEY_MSG, message);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Throwing MqttConnectivityException when disconnected sends keepAlive into its reconnect
	 * branch instead of asking the client to ping through reqPing.
	 */
	private synchronized void sendKeepAlive() throws MqttConnectivityException, MqttPersistenceException, MqttException 
	{
		if (!isConnected())
			throw new MqttConnectivityException();
		m_Client.reqPing();
	}

	/**
	 * A private checked exception that marks "no connection" for sendKeepAlive and keepAlive.
	 */
	private class MqttConnectivityException extends Exception {
		private static final long serialVersionUID = -7385866796799469420L;
	}

	/**
	 * Lets bound components get the service instance directly, or ask it to start when the client
	 * is not connected.
	 */
	public class MQTTBinder extends Binder {
		public MQTTService getService() {
			return MQTTService.this;
		}

		/**
		 * Sends MQTT.START only when isConnected is false, including when no client exists yet.
		 */
		public void clienIsConnect() {
			if (!isConnected()) {
				actionStart(getApplicationContext());
			}
		}
	}
}
