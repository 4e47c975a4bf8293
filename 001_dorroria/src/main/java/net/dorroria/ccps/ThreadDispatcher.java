package net.dorroria.ccps;

/**
 * Hands work to the UI thread of the platform. IMPL is assigned by the platform's start-up class.
 */
public abstract class ThreadDispatcher {

	/**
	 * Must be assigned before any of the static methods is called, since they dereference it.
	 */
	public static ThreadDispatcher IMPL = null;

	/**
	 * Queues the runnable on the UI thread and returns at once.
	 */
	public static void runOnUiThread(Runnable runnable) {
		IMPL._runOnUiThread(runnable);
	}

	/**
	 * Runs the runnable on the UI thread and returns once it has finished. On the UI thread it
	 * runs inline.
	 */
	public static void runOnUiThreadAndWait(Runnable runnable) {
		IMPL._runOnUiThreadAndWait(runnable);
	}

	/**
	 * Runs the runnable on the UI thread after the given number of milliseconds.
	 */
	public static void runOnUiThreadLater(Runnable runnable, long delayMillis) {
		IMPL._runOnUiThreadLater(runnable, delayMillis);
	}

	public static boolean isOnUiThread() {
		return IMPL._isOnUiThread();
	}

	protected abstract void _runOnUiThread(Runnable runnable);

	protected abstract void _runOnUiThreadAndWait(Runnable runnable);

	protected abstract void _runOnUiThreadLater(Runnable runnable, long delayMillis);

	protected abstract boolean _isOnUiThread();
}
