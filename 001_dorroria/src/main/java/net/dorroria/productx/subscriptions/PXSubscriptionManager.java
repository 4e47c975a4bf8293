/*
 * Runs a background long-poll listener that keeps requesting pending push events for every
 * subscribed topic and hands each event's change map to the script callbacks registered for that
 * topic. startUp registers a SubscriptionTask with TaskBoss, and the task's run starts a single
 * low-priority thread that loops until suspend is called. The thread rebuilds the request path
 * from the current topics on every pass, so topics added or removed between polls take effect on
 * the next request. The subscription map inherited from SubscriptionManager is the state shared
 * between script calls and that thread. After a failed request, the next attempt waits until at
 * least 15 seconds have passed since the previous failure.
 */
package net.dorroria.productx.subscriptions;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.tasks.Task;
import net.dorroria.ccps.tasks.TaskBoss;

import org.json.JSONArray;
import org.json.JSONException;

public class PXSubscriptionManager extends SubscriptionManager implements CCPSLoadable {

	private static final Logger LOG = LoggerFactory.getLogger();
	
	private static PXSubscriptionManager instance;
	private SubscriptionTask subscriptionTask;


    private PXSubscriptionManager() {
	}
	
	@ScriptCallable
    public static PXSubscriptionManager getInstance() {
		if (instance == null) {
			instance = new PXSubscriptionManager();
		}
		
		return instance;
	}


	@Override
	@ScriptCallable
	public void startUp() {
		// Restarting first removes the current task from TaskBoss, so repeated startUp calls leave
		// only one task from this manager registered.
		if (subscriptionTask != null) {
			shutdown();
		}
		
		subscriptionTask = new SubscriptionTask("Subscription Manager(Data Push Listener)");
		TaskBoss.getInstance().addTask(subscriptionTask);		
	}

	@Override
	@ScriptCallable
	public void shutdown() {
		TaskBoss.getInstance().removeTask(subscriptionTask);
		subscriptionTask = null;
	}

	/**
	 * Builds the poll path with one t parameter per subscribed topic, in the map's key iteration
	 * order; for example, topics a and b give /wes/px/events?t=a&t=b, and no topics give the bare
	 * path.
	 */
	public String getSubscriptionUrl() {
		Set<String> topics = getTopics();
		
		if (topics != null) {
		    StringBuilder stringBuilder = new StringBuilder("/wes/px/events");
		    boolean first = true;
		    for (String topic : topics) {
		    	if (first) {
		    	    stringBuilder.append("?");
		    		first = false;
		    	} else {
		    	    stringBuilder.append("&");
		    	}
		    	stringBuilder.append("t="+topic);
		    }		    
		
		    return stringBuilder.toString();
		}
		
		return null;
	}

    class SubscriptionTask extends Task {
        private final Logger LOG = LoggerFactory.getLogger();
        private Thread pushListenerThread = null;
        private boolean suspended = false;
        private boolean clear = false;

        /**
         * The property value is multiplied by 1000 before being passed as the request timeout, so
         * the default 300 becomes 300000.
         */
        private final long HTTP_LONG_POLLING_TIMEOUT_SECONDS = PropertyManager
                .integerValueForKey("HTTP_LONG_POLLING_TIMEOUT_SECONDS", 300) * 1000;

        public SubscriptionTask(String id) {
            super(id);
        }

        /**
         * Clears the suspended flag and creates a thread only if none exists, so calling run while
         * the loop is still alive just lets that loop keep going.
         */
        public void run() {
            suspended = false;

            if (pushListenerThread == null) {
                pushListenerThread = new Thread(new Runnable() {
                    // Time of the previous failed attempt; 0 means no failure since the last
                    // success, so the next failure reconnects without waiting.
                    private long lastFailRetryTime = 0;
                    private long minFailRetryTime = 15 * 1000L;

                    @Override
                    public void run() {

                        while (!suspended) {
                            try {
                            	
                            	// Recomputed on each pass, so topic changes made between polls
                            	// reach the next request.
                            	String subscriptionUrl = getSubscriptionUrl();
                            	
                            	if (subscriptionUrl != null) {
                            	
	                                JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST,
	                                        subscriptionUrl, HTTP_LONG_POLLING_TIMEOUT_SECONDS);
	
	                                // If suspend arrives while the request is blocked, the
	                                // received events are discarded instead of dispatched.
	                                if (!suspended) {
	                                    handleEvents(jsonArray);
	                                }
	
	                                lastFailRetryTime = 0;
                            	}

                            } catch (Exception e) {
                                // Once both suspend and clear have been called, the failure is
                                // dropped without logging and the loop condition ends the thread.
                                if (suspended && clear) {
                                    continue;
                                } else {
                                    LOG.warn(PXSubscriptionManager.class, "Exception occured, reconnecting:", e);
                                }

                                long curTime = System.currentTimeMillis();

                                // Example: a previous failure at 100000 ms and this one at 105000
                                // ms give 5000 < 15000, so the thread sleeps 10000 ms before
                                // retrying; a failure 20000 ms later retries at once.
                                if ((curTime - lastFailRetryTime) < minFailRetryTime) {
                                    try {
                                        long waitTime = minFailRetryTime - (curTime - lastFailRetryTime);
                                        LOG.warn(PXSubscriptionManager.class, "Waiting to reconnect: " + waitTime + "ms", e);
                                        Thread.sleep(waitTime);
                                    } catch (InterruptedException e1) {
                                    }
                                }

                                // Records the time taken before any sleep, so spacing is measured
                                // from one failure to the next.
                                lastFailRetryTime = curTime;
                            }
                        }

                        // Clearing the field lets a later run start a fresh thread.
                        pushListenerThread = null;
                    }
                }, "Push Listener Thread");

                pushListenerThread.setPriority(Thread.MIN_PRIORITY);
                pushListenerThread.start();
            }
        }

        @Override
        public void suspend() {
            suspended = true;
        }

        public void clear() {
            clear = true;
        }

        public boolean runInBackground() {
            return false;
        }
    }
    
    /**
     * Parses every event before notifying anyone, so a malformed entry is logged and skipped
     * without blocking the rest. Then, for each event in arrival order, every callback subscribed
     * to its topic receives the change map as its single argument.
     */
    private void handleEvents(JSONArray jsonArrayEvents) {
    	if (jsonArrayEvents != null) {
    		
    		LinkedList<SubscriptionEvent> subscriptionEvents = new LinkedList<SubscriptionEvent>();
    		
    		//  Parse all events before notifying any subscriber
    		for (int i=0;i<jsonArrayEvents.length();i++) {
    			try {
    				SubscriptionEvent subscriptionEvent = new SubscriptionEvent();
    				subscriptionEvent.populateFromJSON(jsonArrayEvents.getJSONObject(i));
    				subscriptionEvents.add(subscriptionEvent);
    			} catch(JSONException e) {
    				LOG.errorShowAlert(PXSubscriptionManager.class, "Failed to populate subscription event: ", e);
    			}
    		}
    		
    		for (SubscriptionEvent subscriptionEvent : subscriptionEvents) {
    			List<FunctionBasedCallback> subscribedCallbacks = getSubscribers(subscriptionEvent.getTopic());
    			if (subscribedCallbacks != null) {
	    			for(FunctionBasedCallback subscribedCallback : subscribedCallbacks) {
	    				Object []functionArgs = {subscriptionEvent.getChange()};
	    				// Each callback gets a fresh one-element argument array just before
	    				// finished is invoked; events whose topic has no subscribers are dropped.
	    				subscribedCallback.setArgs(functionArgs);
	    				subscribedCallback.finished();
	    			}
    			}
    		}
    	}
    }

}
