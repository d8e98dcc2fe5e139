// Stand-in for the native option accessors of softphone-jni (PreferenceKeys): the same options as JNI.getOptionValue, in Engine.
package stubs.engine;

import cz.dorvezo.jni.PreferenceKeys;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PreferenceKeys.class, isInAndroidSdk = false)
public class ShadowPreferenceKeys {

	@Implementation
	protected static int getVolumeBoostMicrophone() {
		return Engine.getInt("volumeBoostMicrophone");
	}

	@Implementation
	protected static void setVolumeBoostMicrophone(int volume) {
		Engine.setOption("volumeBoostMicrophone", String.valueOf(volume));
	}

	@Implementation
	protected static int getVolumeBoostPlayback() {
		return Engine.getInt("volumeBoostPlayback");
	}

	@Implementation
	protected static void setVolumeBoostPlayback(int volume) {
		Engine.setOption("volumeBoostPlayback", String.valueOf(volume));
	}

	@Implementation
	protected static boolean getRecordAllCalls() {
		return Engine.getBoolean("recordAllCalls");
	}

	@Implementation
	protected static boolean getRememberLastCallAudioRoute() {
		return Engine.getBoolean("rememberLastCallAudioRoute");
	}

	@Implementation
	protected static boolean getNormalAudioMode() {
		return Engine.getBoolean("normalAudioMode");
	}

	@Implementation
	protected static void setNormalAudioMode(boolean normalMode) {
		Engine.setBoolean("normalAudioMode", normalMode);
	}
}
