package net.dorroria.map3d.util.threads;

/**
 * Per-thread value holder; instances come from ThreadLocalFactory.createThreadLocal.
 */
public interface ThreadLocal<T> {

	/**
	 * @return the current thread's value of this thread-local.
	 */
	public T get();

	/**
	 * Removes the current thread's value for this thread-local variable.
	 */
	public void remove();

	/**
	 * Sets the current thread's value of this thread-local variable.
	 *
	 * @param value the value to be stored for the current thread.
	 */
	public void set(T value);
}
