/*
 * Tracks whether the network is reachable and whether scripts have chosen offline mode, and runs
 * script actions when reachability changes. getInstance delegates to NetworkStatusFactory, whose
 * IMPL must be set first. A NetworkStatusChecker thread, created lazily by getStatusChecker and
 * started by the subclass, polls canConnect and calls statusChanged on each change.
 * forceStatusCheck does the same check on demand. statusChanged runs the matching OnOnline or
 * OnOffline script and then enables caching.
 */
package net.dorroria.ccps.hardware.network;

import java.net.MalformedURLException;
import java.net.URL;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.cache.CacheManager;
import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.CsltHttpClient;
import net.dorroria.ccps.http.HttpClientException;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.http.HttpGet;
import net.dorroria.ccps.http.HttpHost;
import net.dorroria.ccps.http.HttpResponse;
import net.dorroria.ccps.obj.action.OnOffline;
import net.dorroria.ccps.obj.action.OnOnline;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class NetworkStatus implements CCPSLoadable {
	public enum Status {CONNECTED, NOT_CONNECTED};
	protected static final long GO_OFFLINE_DELAY = 30000;

	@ScriptCallable
	public static NetworkStatus getInstance() {
		return NetworkStatusFactory.getNetworkStatus();
	}

	@ScriptCallable
	public boolean isOnline() {
		// Online needs both a connection and offline mode switched off. isOfflineMode must be
		// non-null here because it is unboxed.
		return (this.networkStatus == Status.CONNECTED) && !this.isOfflineMode;
	}

	@ScriptCallable
	public boolean isNetworkAvailable() {
		return this.networkStatus == Status.CONNECTED;
	}

	@ScriptCallable
	public boolean isOfflineMode() {
		return this.isOfflineMode;
	}

	@ScriptCallable
	public void setIsOfflineMode(Boolean isOfflineMode) {
		this.isOfflineMode = isOfflineMode;
		updateCache();
	}

	private void updateCache() {
		// Runs on every status change and every offline-mode change, whatever the new value is.
		CacheManager.getInstance().enableCaching();
	}
	
	public void setOnlineAction(OnOnline onlineAction) {
		this.onlineAction = onlineAction;
		// Setting an action while already connected runs it at once, so a late subscriber still
		// sees the current state. A null status, meaning no check has been done yet, runs nothing.
		if ((this.networkStatus != null) && (this.networkStatus == Status.CONNECTED)) {
			online();
		}
	}
	
	public void setOfflineAction(OnOffline offlineAction) {
		this.offlineAction = offlineAction;
		if ((this.networkStatus != null) && (this.networkStatus == Status.NOT_CONNECTED)) {
			offline();
		}
	}

	protected void statusChanged(Status status) {
		if(status == Status.CONNECTED) {
			online();
		} else {
			offline();
		}
		updateCache();
	}
	
	private void online() {
		if (this.onlineAction != null) {
			ScriptRunner.runScript(this.onlineAction.getScript(), null, this.onlineAction.isAsynchronous());
		}
	}
	
	private void offline() {
		if (this.offlineAction != null) {
			ScriptRunner.runScript(this.offlineAction.getScript(), null, this.offlineAction.isAsynchronous());
		}
	}

	protected OnOnline onlineAction;
	protected OnOffline offlineAction;
	protected Status networkStatus;
	protected Boolean isOfflineMode;
	Thread statusThread;

	protected Thread getStatusChecker() {
		// The thread is created only once and is not started here; calling start on it a second
		// time throws IllegalThreadStateException.
		if (statusThread == null) {
			statusThread = new Thread(new NetworkStatusChecker());
		}
		return statusThread;
	}

	@ScriptCallable
	public void forceStatusCheck() {
		// Only a real transition calls statusChanged, so repeated checks with the same result run
		// no scripts.
		if(canConnect()) {
			if(networkStatus != Status.CONNECTED) {
				this.networkStatus = Status.CONNECTED;
				statusChanged(this.networkStatus);
			}
		} else {
			if(networkStatus != Status.NOT_CONNECTED) {
				this.networkStatus = Status.NOT_CONNECTED;
				statusChanged(this.networkStatus);
			}
		}
	}

	/**
	 * Only an HTTP 200 counts as connected; any other code, a malformed URL or an
	 * HttpClientException gives false. Once a response exists, its content is consumed in finally
	 * on every path.
	 */
	protected boolean canConnect() {
		String conUrl;
		if(BasicCredentials.HARDCODED_HOST != null) {
			conUrl = BasicCredentials.HARDCODED_HOST.toURI() + "/wes/px/server/metadata";
		} else {
			conUrl = "http://www.connectivity-check.example";
		}
		URL url;
		try {
			url = new URL(conUrl);
		} catch (MalformedURLException ex) {
			return false;
		}
		HttpHost httpHost = HttpClientFactory.createHttpHost(url.toString());
		CsltHttpClient client = HttpClientFactory.createHttpClient(httpHost);
		HttpGet get = HttpClientFactory.createHttpGet(url.toString());
		HttpResponse resp = null;
		try {
			resp = client.execute(httpHost, get);
            return resp.getStatusCode() == 200;
		} catch (HttpClientException ex) {
			return false;//If we get an exception then we can't connect
		} finally {
			if(resp != null) {
				resp.consumeContent();
			}
		}
	}

	private class NetworkStatusChecker implements Runnable {

		/**
		 * Synchronized update method so we don't overwrite any status updates
		 */
		private synchronized void updateStatus(Status newStatus) {
			// If the new status isn't what we knew before, we need to notify any callback subscribers
			if (newStatus != networkStatus) {
				networkStatus = newStatus;
				statusChanged(networkStatus);
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Polls every 30 s while connected and every 5 s otherwise, so a recovery is
					// noticed sooner than a loss.
					final long delay = (networkStatus == Status.CONNECTED) ?
							30000L : 5000L;
					Thread.sleep(delay);
					if (NetworkStatus.this.canConnect()) {
						updateStatus(Status.CONNECTED);
					} else {
						// Double-check before switching to offline mode:  in case of a sporadic transient error
						Thread.sleep(NetworkStatus.GO_OFFLINE_DELAY);
						if (!NetworkStatus.this.canConnect()) {
							updateStatus(Status.NOT_CONNECTED);
						}
					}
				} catch (InterruptedException e) {
					// Thread.sleep was interrupted, just start the next cycle.
				} catch (Exception e) {
					// Any other exception, such as a runtime error from the HTTP client, is
					// treated as no connection, and the loop carries on.
					updateStatus(Status.NOT_CONNECTED);
				}
			}
		}
	}

}
