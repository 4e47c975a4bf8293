package net.dorroria.ccps;

/**
 * Implementers are told when an activity starts, stops and is destroyed.
 */
public interface ActivityStateListener {
	/**
	 * Notifies the activity start.
	 */
	public void onStart();
	
	/**
	 * Notifies the activity stop.
	 */
	public void onStop();
	
	/**
	 * Notifies the activity destruction.
	 */
	public void onDestroy();
}
