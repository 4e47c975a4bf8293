/*
 * Holds one Cancelable per thread, so long-running work can check for cancellation without having
 * it passed in. Threads created after setCancelable inherit the same object.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

public class CancelledOp {
	
	private static ThreadLocal<Cancelable> cancelables = new InheritableThreadLocal<Cancelable>();
	
	public static void setCancelable(Cancelable cancelable) {
		cancelables.set(cancelable);
	}
	
	public static void removeCancelable() {
		cancelables.remove();
	}
	
	public static boolean isCancelled() {
		Cancelable cancelable = cancelables.get();
		// With no Cancelable set on this thread, work always counts as not cancelled.
		return cancelable == null ? false : cancelable.isCancelled();
	}

	public static Cancelable getCancellable() {
		return cancelables.get();
	}
	
	public static interface Cancelable {
		
		public void cancel();
		public boolean isCancelled();
		public void addMonitor(CancelableMonitor monitor);
		public void removeMonitor(CancelableMonitor monitor);
		
	}
	
	public static interface CancelableMonitor {
		
		public void cancel();
		
	}

}
