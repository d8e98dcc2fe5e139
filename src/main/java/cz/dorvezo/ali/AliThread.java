package cz.dorvezo.ali;

/**
 * Background worker thread; callers subclass it with their own run() and start it.
 */
public class AliThread extends Thread {
}
