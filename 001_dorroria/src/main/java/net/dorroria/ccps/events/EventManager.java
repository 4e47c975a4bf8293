package net.dorroria.ccps.events;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Manages event listeners interested in receiving Java Events; they are notified of the fired events of their event type
 */
public class EventManager implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Keyed by the fully qualified name of the listener's event class. Every access synchronizes
     * on this map.
     */
    private static final Map<String, Set<EventListener<? extends Event>>> listeners = new HashMap<>();

    private static ExecutorService eventThreadPool;

    static {
        int numThreads = 20;
        int coreSize = 3;
        int queueCapacity = 1000;
        // Three core threads run tasks, and up to 20 threads run only once the 1000-slot queue is
        // full. Idle extra threads end after 30 seconds. When threads and queue are all full,
        // CallerRunsPolicy runs the listener on the firing thread, so fireEvent can block then.
        eventThreadPool = new ThreadPoolExecutor(coreSize, numThreads, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queueCapacity), new IncrementingIDThreadFactory("EventManager-"), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private static EventManager instance = null;

    /**
     * @return the singleton instance
     */
    @ScriptCallable
    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    instance = new EventManager();
                }
            }
        }
        return instance;
    }

    private EventManager() {
    }

    /**
     * Registers an event listener to start receiving events
     *
     * @param listener the event listener
     */
    @ScriptCallable
    public void registerListener(final EventListener<? extends Event> listener) {
        synchronized (listeners) {
            // Set membership uses the listener's equals and hashCode, so registering the same
            // listener twice keeps a single entry.
            Set<EventListener<? extends Event>> listenerSet = listeners.get(listener.getClazz().getName());
            if (listenerSet == null) {
                listenerSet = new HashSet<EventListener<? extends Event>>();
                listeners.put(listener.getClazz().getName(), listenerSet);
            }
            listenerSet.add(listener);
        }
    }

    /**
     * Unregisters an event listener; after which it will no longer receive events unless re-registered
     *
     * @param listener the event listener
     */
    @ScriptCallable
    public void unregisterListener(final EventListener<? extends Event> listener) {
        synchronized (listeners) {
            // The listener is removed from every event-class set. Sets left empty stay in the map.
            for (Set<EventListener<? extends Event>> set : listeners.values()) {
                set.remove(listener);
            }
        }
    }

    /**
     * Fires an event; event listeners registered for its class or one of its Event superclasses will be notified
     *
     * @param event the event being fired
     */
    public void fireEvent(Event event) {
        Class<? extends Event> eventClazz = event.getClass();
        // Fires once per class name, from the event's own class upward. It stops after the first
        // class whose superclass is not an Event, so listeners for Event itself receive every
        // event.
        do {
            fireEvent(event, eventClazz.getName());
            Class<?> superClazz = eventClazz.getSuperclass();
            try {
            	superClazz.asSubclass(Event.class);
            } catch (ClassCastException e) {
            	//not a subclass, no way for the above to be satisfied so terminate
            	break;
            }
            @SuppressWarnings("unchecked")
			Class<? extends Event> subClazz = (Class<? extends Event>)superClazz;
            eventClazz = subClazz;
        } while (eventClazz != null);
    }

    /**
     * Fire an event to interested listeners. Run the fireEvent in a thread pool and do not block
     * the calling thread.
     */
    private void fireEvent(Event event, String clazz) {
        // Listeners are copied under the lock and submitted outside it, so listener code run
        // through CallerRunsPolicy never holds the map lock.
        Set<EventListener<? extends Event>> _listeners = new HashSet<EventListener<? extends Event>>();
        synchronized (listeners) {
            Set<EventListener<? extends Event>> set = listeners.get(clazz);
            if (set != null) {
                _listeners.addAll(set);
            }
        }
        for (EventListener<? extends Event> listener : _listeners) {
            ProcessEventRunnable runnable = new ProcessEventRunnable(listener, event, clazz);
            // Each listener gets its own task, so there is no ordering between listeners, nor
            // between the class levels of one event.
            eventThreadPool.execute(runnable);
        }
    }

    /**
     * Process an event by attempting to find the processEvent() method on the
     * EventListener. If one cannot be found, then log an error.
     */
    private class ProcessEventRunnable implements Runnable {

	private EventListener<? extends Event> listener;
	private Event event;
	private String clazz;

	private ProcessEventRunnable(EventListener<? extends Event> listener, Event event, String clazz) {
	    this.listener = listener;
	    this.event = event;
	    this.clazz = clazz;
	}

	@Override
	public void run() {
	    Method method = null;
	    //attempt to find the processEvent method with the correct signature
	    Class<?> listenerClass = listener.getClass();
	    try {
	    	// Searches the listener class and its superclasses for a declared processEvent whose
	    	// parameter is the fired class or one of its superclasses. The first match wins.
	    	do {
		    	Class<?> paramClass = Class.forName(clazz);
		    	do {
		    		try {
		    			// Lookup failures are expected while searching and are ignored.
		    			method = listenerClass.getDeclaredMethod("processEvent", paramClass);
		    		} catch (Throwable t) {

		    		}
		    		if (method != null) break;
		    		paramClass = paramClass.getSuperclass();
		    	} while(paramClass != null);
		    	if (method != null) break;
		    	listenerClass = listenerClass.getSuperclass();
	    	} while(listenerClass != null);
	    } catch (Throwable t) {
	    	
	    }
	    if (method == null) {
		LOG.error(EventManager.class, "Unable to forward event (" + event.getClass() + ") "
			+ "to listener " + listener.getClass());
		return;
	    }
	    try {
		// This allows invoking processEvent on non-public listener classes, such as anonymous
		// ones.
		method.setAccessible(true);
		// Exceptions from the listener are logged and never reach the thread that fired the event.
		method.invoke(listener, event);
	    } catch (Throwable t) {
		LOG.error(EventManager.class, t.getMessage(), t);
	    }
	}
    }

}
