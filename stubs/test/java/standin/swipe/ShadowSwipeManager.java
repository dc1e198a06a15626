/*
 * Stands in for the native library SwipeManager (with SwipeNative) behind
 * com.seldelia.manager.SwipeManager: a Robolectric shadow of the native methods the class calls,
 * reading the last read of the stand-in decoder SwipeHandler also uses (SwipeDecoder.SWIPE_NATIVE).
 * Listed in robolectric.properties, which also makes System.loadLibrary a no-op in the class.
 */
package standin.swipe;

import com.seldelia.manager.SwipeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SwipeManager.class)
public class ShadowSwipeManager {

	private static final SwipeDecoder decoder = SwipeDecoder.SWIPE_NATIVE;

	@Implementation
	protected String sniGetSwVersion() {
		return SwipeDecoder.SW_VERSION;
	}

	@Implementation
	protected String sniGetFwVersion() {
		return SwipeDecoder.FW_VERSION;
	}

	@Implementation
	protected int sniGetSerialNo() {
		return decoder.getSerial();
	}

	@Implementation
	protected int sniGetBatteryLevel() {
		return decoder.getBattery();
	}

	@Implementation
	protected String sniGetPlainTrack2() {
		return decoder.getTrack();
	}

	@Implementation
	protected int sniGetSwipeCount() {
		return decoder.getSwipes();
	}

	@Implementation
	protected String sniGetVersion() {
		return SwipeDecoder.JNI_VERSION;
	}
}
