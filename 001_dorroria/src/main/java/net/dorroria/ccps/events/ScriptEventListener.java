package net.dorroria.ccps.events;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.script.loadables.CCPSLoadableFinder;
import net.dorroria.ccps.script.lua.ReflectionCache;

public class ScriptEventListener implements CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();
	
	/**
	 * Create an event listener that calls the registered functionName.
	 * @param eventType The event type, the simple name of a loadable Event class
	 * @param functionName The function to call.
	 * @return An EventListener implementation that can be registered with the EventManager, or null on failure.
	 */
	@ScriptCallable
	public static EventListener<?> createEventListener(String eventType, final String functionName) {
		// eventType is a simple name. The package comes from CCPSLoadableFinder, so only loadable
		// classes resolve.
		String packageName = CCPSLoadableFinder.getPackage(eventType);
		if (packageName == null) {
			LOG.error(ScriptEventListener.class, "Class '" + eventType + "' not a valid loadable");
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			final Class<? extends Event> clazz = (Class<? extends Event>)ReflectionCache.getClass(packageName + "." + eventType);
			return createEventListener(clazz, functionName);
		} catch (Throwable t) {
			LOG.error(ScriptEventListener.class, t.getMessage(), t);
			return null;
		}
	}
	
	private static <T extends Event> EventListener<T> createEventListener(Class<T> eventClazz, final String functionName) {
		EventListener<T> EL = new EventListener<T>(eventClazz) {
			@Override
			public void processEvent(final T event) {
				// Calls the named script function with the event, on an EventManager pool thread,
				// or on the firing thread when the pool is saturated.
				Functions.callFunction(functionName, event);		
			}
		};
		return EL;
	}
}
