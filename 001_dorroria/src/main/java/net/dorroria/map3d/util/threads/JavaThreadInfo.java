/*
 * Reports the current thread's id using the standard Java Thread API.
 */
package net.dorroria.map3d.util.threads;

public class JavaThreadInfo extends ThreadInfo {

	@Override
	public long getCurrentThreadId() {
		return Thread.currentThread().getId();
	}

}
