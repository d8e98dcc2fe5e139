/*
 * Receives the response text for a request started with JNI.readHttps.
 */
package cz.dorvezo.jni;

public interface HttpsCallback {
	public void onResponse(String response);
}
