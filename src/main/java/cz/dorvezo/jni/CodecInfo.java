package cz.dorvezo.jni;

/**
 * One codec the engine supports: its RTP payload number, the key the codec lists store, and its
 * display name.
 */
public class CodecInfo {
	public String mPayloadNumber;
	public String mDisplayName;

	public CodecInfo(String payloadNumber, String displayName) {
		mPayloadNumber = payloadNumber;
		mDisplayName = displayName;
	}
}
