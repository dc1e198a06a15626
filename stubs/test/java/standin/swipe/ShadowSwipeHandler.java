/*
 * Stands in for the native library SwipeHandler (with SwipeNative) behind
 * com.seldelia.handler.SwipeHandler: a Robolectric shadow of the native methods the class calls,
 * answered by the stand-in decoder (SwipeDecoder.SWIPE_NATIVE) that hears the SwipeReader.
 * Listed in robolectric.properties, which also makes System.loadLibrary a no-op in the class.
 */
package standin.swipe;

import com.seldelia.handler.SwipeHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SwipeHandler.class)
public class ShadowSwipeHandler {

	private static final SwipeDecoder decoder = SwipeDecoder.SWIPE_NATIVE;

	@Implementation
	protected String jniGetVersion() {
		return SwipeDecoder.JNI_VERSION;
	}

	@Implementation
	protected int jniGetMicRate() {
		return SwipeDecoder.MIC_RATE;
	}

	@Implementation
	protected void jniSetDecodeType(byte type) {
		decoder.setDecodeType(type);
	}

	@Implementation
	protected void jniSetValidCheck(boolean check) {
		decoder.setValidCheck(check);
	}

	@Implementation
	protected byte[] jniMakeScanPacket() {
		return SwipeDecoder.scanPacket();
	}

	@Implementation
	protected int jniScanData(short[] buffer, int size) {
		return decoder.scanData(size);
	}

	@Implementation
	protected int jniGetEvent() {
		return decoder.getEvent();
	}

	@Implementation
	protected int jniClearEvent() {
		return decoder.clearEvent();
	}

	@Implementation
	protected int jniGetResult() {
		return decoder.getResult();
	}
}
