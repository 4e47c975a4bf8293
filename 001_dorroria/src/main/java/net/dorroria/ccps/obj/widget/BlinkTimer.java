/*
 * A Timer that remembers whether cancel has been called, so callers can check isCancelled
 * afterwards.
 */
package net.dorroria.ccps.obj.widget;

import java.util.Timer;

class BlinkTimer extends Timer {

	private boolean cancelled = false;
	
	@Override
	public void cancel() {
		super.cancel();
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
}
