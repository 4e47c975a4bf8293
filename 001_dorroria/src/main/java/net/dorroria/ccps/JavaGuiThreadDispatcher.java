/*
 * Routes ThreadDispatcher calls to the JavaFX application thread. Immediate work goes through
 * Platform.runLater, waiting work through a latch, and delayed work through one scheduler thread
 * that posts to JavaFX when the delay ends.
 */
package net.dorroria.ccps;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * ThreadDispatcher for the JavaFX runtime: UI work goes to the JavaFX application thread.
 */
public class JavaGuiThreadDispatcher extends ThreadDispatcher {

	private static final Logger LOG = LoggerFactory.getLogger();

	private static final CCPSThreadFactory THREAD_FACTORY = new CCPSThreadFactory("UI Thread Dispatcher");

	// daemon, so pending delayed work never keeps the JVM alive
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = THREAD_FACTORY.newThread(r);
		t.setDaemon(true);
		return t;
	});

	@Override
	protected void _runOnUiThread(Runnable runnable) {
		Platform.runLater(runnable);
	}

	@Override
	protected void _runOnUiThreadAndWait(final Runnable runnable) {
		// On the FX thread the runnable has to run inline, because queuing it and then waiting
		// would block the thread that must run it.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} finally {
					// Counting down in finally releases the waiter even if the runnable throws;
					// the exception stays on the FX thread.
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// On interrupt the method returns, possibly before the runnable has finished, and
			// restores the interrupt flag for the caller.
			LOG.warn(JavaGuiThreadDispatcher.class, "Interrupted while waiting for the UI thread", e);
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected void _runOnUiThreadLater(final Runnable runnable, long delayMillis) {
		// The delay passes on the scheduler thread, and the FX thread only receives the runnable
		// once it is due.
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				Platform.runLater(runnable);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	protected boolean _isOnUiThread() {
		return Platform.isFxApplicationThread();
	}
}
