/*
 * Lets an overlay's periodic refresh be switched on or off, with an interval in seconds.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

public interface DynamicOverlay {
	public void setRefreshEnabled(Boolean enabled);

	public Boolean isRefreshEnabled();

	public void setRefreshRateSeconds(Integer refreshRateSeconds);

	public Integer getRefreshRateSeconds();
}
