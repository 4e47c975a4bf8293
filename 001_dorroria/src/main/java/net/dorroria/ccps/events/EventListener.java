package net.dorroria.ccps.events;

/**
 * Receives the events of one class (and its subclasses) from the EventManager, which finds
 * processEvent reflectively for the fired event's class.
 */
public abstract class EventListener<T extends Event> {

	private final Class<T> clazz;

	public EventListener(Class<T> clazz) {
		this.clazz = clazz;
	}

	/**
	 * The class of events this listener is registered for.
	 */
	public Class<T> getClazz() {
		return clazz;
	}

	public abstract void processEvent(T event);
}
