package li.etc.glcamera;

import android.os.Looper;

/**
 * Looper thread owning a GlRenderHandler; ready flips once when the looper starts and again when
 * it stops.
 */
public final class GlRenderThread extends Thread {
    private static int threadCount = 0;

    boolean ready;

    public GlRenderThread() {
        super("GlRenderThread #" + (++threadCount));
    }

    @Override
    public final void run() {
        // Setup a looper for the current thread and create the handler
        Looper.prepare();
        handler = new GlRenderHandler();

        // Notify that the thread has been prepared
        synchronized (lock) {
            // Toggled rather than set, so waiters detect any change from the value they saw.
            ready = !ready;
            lock.notifyAll();
        }
        Looper.loop();

        // Notify that the looper has been stopped
        synchronized (lock) {
            ready = !ready;
            lock.notifyAll();
        }
    }

    GlRenderHandler handler;

    final Object lock = new Object();
}
