/*
 * Supplies the shared JavaGuiNetworkStatus singleton as the NetworkStatus.
 */
package net.dorroria.ccps.hardware.network;

public class JavaGuiNetworkStatusFactory extends NetworkStatusFactory {

	@Override
	protected NetworkStatus _getNetworkStatus() {
		return JavaGuiNetworkStatus.getInstance();
	}
}
