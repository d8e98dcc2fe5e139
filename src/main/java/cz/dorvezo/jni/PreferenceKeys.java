/*
 * Exposes call-audio preferences stored on the native side, plus a Java check of whether the
 * device model appears in a built-in list; the result of that check decides a normal-mode default.
 */
package cz.dorvezo.jni;

import android.os.Build;

public class PreferenceKeys {
	

	static String microphoneTroublePhones[]= {
			"MB501",
			"Droid",
			"Milestone",
			"MB300",
			"ME600",
			"XT701",
			"MB200",
			"SAMSUNG",
			"SPH-",
			"SGH-",
			"GT-"

		};

	/**
	 * True when Build.MODEL contains any listed entry as a case-sensitive substring: a model
	 * string containing "GT-" matches, while one with only "gt-" does not.
	 */
	static public boolean normalModeFixDefault(){
		JNI.log3( "normalModeFixDefault() - JAVA");
		String model = Build.MODEL;
		for( int i = 0 ; i < microphoneTroublePhones.length ; i++){
			if( model.contains(microphoneTroublePhones[i]))
				return true;
		}
		return false;
	}
	
	
	
	public static native int getVolumeBoostMicrophone();
	public static native void setVolumeBoostMicrophone(int volume);
	
	public static native boolean getRecordAllCalls();
	
	public static native boolean getRememberLastCallAudioRoute();
	public static native int getVolumeBoostPlayback();
 	public static native void setVolumeBoostPlayback(int volume);
	 	
	public static native boolean getNormalAudioMode();
	public static native void setNormalAudioMode(boolean normalMode);
	
}
