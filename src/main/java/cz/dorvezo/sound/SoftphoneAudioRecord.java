/*
 * Records mono 16-bit PCM from the microphone at a given sample rate, with a buffer sized to the
 * platform minimum for that format.
 */
package cz.dorvezo.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cz.dorvezo.jni.JNI;

public class SoftphoneAudioRecord extends AudioRecord {
	public static final int CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	public static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat) {
		int result = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		// A negative result is an AudioRecord error code; it is logged and still returned
		// unchanged, so the constructor passes it on as the buffer size.
		if (result < 0) {
			JNI.log2("SoftphoneAudioRecord.getMinBufferSize(" + sampleRateInHz + ",..) == " + result);
		}
		return result;
    }

	SoftphoneAudioRecord(int sampleRateInHz) {
		super(MediaRecorder.AudioSource.MIC, sampleRateInHz, CONFIGURATION, ENCODING, getMinBufferSize(sampleRateInHz, CONFIGURATION, ENCODING));
	}
}
