package net.dorroria.ccps.hardware.network;

public class JavaGuiNetworkStatus extends NetworkStatus {
	public static final int TIMEOUT = 5000;
	public static final long ONLINE_CHECK_DELAY = 30000;
	public static final long OFFLINE_CHECK_DELAY = 5000;

	/**
	 * The first call blocks on a network probe and starts the background checker thread.
	 */
	public static JavaGuiNetworkStatus getInstance() {
		if (instance == null) {
			instance = new JavaGuiNetworkStatus();
		}
		return instance;
	}
	private static JavaGuiNetworkStatus instance;

	/**
	 * The status is set from one probe before the checker starts, so it never runs with a null
	 * status.
	 */
	private JavaGuiNetworkStatus() {
		// canConnect() initializes the status so the checker below can be
		// started from a known state.
		isOfflineMode = !canConnect();
		if (isOfflineMode) {
			networkStatus = Status.NOT_CONNECTED;
		} else {
			networkStatus = Status.CONNECTED;
		}
		getStatusChecker().start();
	}
}
