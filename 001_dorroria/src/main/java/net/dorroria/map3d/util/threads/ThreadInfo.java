/*
 * Holds a pluggable thread-id source; getInstance returns null until IMPL is set.
 */
package net.dorroria.map3d.util.threads;

public abstract class ThreadInfo {
	public static ThreadInfo IMPL = null;
	
	public static ThreadInfo getInstance() {
		return IMPL;
	}
	
	public abstract long getCurrentThreadId();
}
