/*
 * Static hook where IMPL supplies the NetworkStatus; IMPL must be assigned before getNetworkStatus
 * runs.
 */
package net.dorroria.ccps.hardware.network;

public abstract class NetworkStatusFactory {
	
	public static NetworkStatusFactory IMPL = null;
	
	public static NetworkStatus getNetworkStatus() {
		return IMPL._getNetworkStatus();
	}
	
	abstract protected NetworkStatus _getNetworkStatus();
}
