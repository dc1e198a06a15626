/*
 * Stands in for the native library JniSwipe behind com.SeldeLia.Swipe.SwipeLib: a Robolectric
 * shadow of the native methods the class calls, answered by its own stand-in decoder
 * (SwipeDecoder.JNI_SWIPE) that hears the SwipeReader. Listed in robolectric.properties, which
 * also makes System.loadLibrary in the class's static block a no-op.
 */
package standin.swipe;

import com.SeldeLia.Swipe.SwipeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SwipeLib.class)
public class ShadowSwipeLib {

	private static final SwipeDecoder decoder = SwipeDecoder.JNI_SWIPE;

	@Implementation
	protected void jniSetDecodeType(byte type) {
		decoder.setDecodeType(type);
	}

	@Implementation
	protected String jniGetVersion() {
		return SwipeDecoder.JNI_VERSION;
	}

	@Implementation
	protected String jniGetSwVersion() {
		return SwipeDecoder.SW_VERSION;
	}

	@Implementation
	protected String jniGetFwVersion() {
		return SwipeDecoder.FW_VERSION;
	}

	@Implementation
	protected int jniGetSerialNo() {
		return decoder.getSerial();
	}

	@Implementation
	protected byte[] jniMakeScanPacket() {
		return SwipeDecoder.scanPacket();
	}

	@Implementation
	protected int jniScanData(short[] data, int len) {
		return decoder.scanData(len);
	}

	@Implementation
	protected int jniGetEvent() {
		return decoder.getEvent();
	}

	@Implementation
	protected int jniGetResult() {
		return decoder.getResult();
	}

	@Implementation
	protected int jniGetSwipeCount() {
		return decoder.getSwipes();
	}

	@Implementation
	protected int jniGetMsrCount() {
		return decoder.getTrack().length();
	}

	@Implementation
	protected String jniGetMsrString() {
		return decoder.getTrack();
	}

	@Implementation
	protected int jniClearEvent() {
		return decoder.clearEvent();
	}

	@Implementation
	protected int jniGetBatteryLevel() {
		return decoder.getBattery();
	}
}
