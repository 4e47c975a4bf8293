/*
 * Loads the resource at a URL into memory as NativeBinaryData and reports the result through a
 * ResourceCallback. A URL starting with file:/ is read on the caller's thread. Any other URL is
 * fetched with a GET on a pooled worker thread. The returned Cancellable shares a flag with that
 * worker, so cancelling stops the worker and aborts the request.
 */
package net.dorroria.ccps.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.map3d.core.ResourceRetriever;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;
import net.dorroria.map3d.resources.Cancellable;
import net.dorroria.map3d.resources.ResourceCallback;

public class HttpClientResourceRetriever implements ResourceRetriever {
	private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * Package-visible switch, false by default; when true, each fetch builds its client with the
	 * device username and fixed password from BasicCredentials.
	 */
	boolean useBasicCredentials = false;
	/**
	 * Cached pool: idle threads are reused and new ones are created on demand, named with a
	 * counter starting at 1, so this class puts no cap on concurrent loads.
	 */
	private ExecutorService httpResourcePool = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "ApacheResourceRetriever-" + counter.getAndIncrement());
		}
	});

	@Override
	public Cancellable load(final String url, final ResourceCallback<BinaryData> callback) {
		// Local files finish before load returns, so the callback has already run by the time the
		// caller gets the Cancellable.
		if (url.startsWith("file:/")) {
			File file = new File(url.replace("file://", ""));
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				// Copies the file in 64 KiB chunks until read returns -1 at end of stream.
				byte[] buf = new byte[65536];
				int read;
				while ((read = in.read(buf)) != -1) {
					bOut.write(buf, 0, read);
				}
				NativeBinaryData data = new NativeBinaryData(bOut.toByteArray());
				callback.retrievedResource(data);
			} catch (Exception e) {
				LOG.error(HttpClientResourceRetriever.class, e.getMessage(), e);
				callback.resourceFailed();
				// A failed local read reports resourceFailed and returns null instead of a
				// Cancellable.
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LOG.error(HttpClientResourceRetriever.class, e.getMessage(), e);
					}
				}
			}
			// The work is already done, so this handle does nothing and always reports not
			// cancelled.
			return new Cancellable() {
				@Override
				public void cancel() {
				}

				@Override
				public boolean isCancelled() {
					return false;
				}
			};
		}
		// A one-element array lets the worker task and the Cancellable below read and set the same
		// flag.
		final boolean[] cancelled = {false};
		try {
			// The request is created before submission so that cancel can abort it even while the
			// worker is blocked in execute.
			final HttpGet get = HttpClientFactory.createHttpGet(url);
			final Future<?> f = httpResourcePool.submit(new Runnable() {
				@Override
				public void run() {
					// If cancel ran before the task started, the task does nothing and invokes no
					// callback.
					if (cancelled[0]) {
						return;
					}
					HttpHost host = HttpClientFactory.createHttpHost(url);
					CsltHttpClient httpClient;
					if (useBasicCredentials) {
						httpClient = HttpClientFactory.createBasicAuthHttpClient(host,
								BasicCredentials.getDeviceUsername(),
								BasicCredentials.PASSWORD);
					} else {
						httpClient = HttpClientFactory.createHttpClient(host);
					}
					HttpResponse response = null;
					InputStream in = null;
					ByteArrayOutputStream bOut = null;
					try {
						response = httpClient.execute(host, get);
						// After cancellation the worker returns without invoking the callback,
						// unless an exception escapes; the catch below still reports that
						// exception as a failure.
						if (cancelled[0]) {
							return;
						}
						int code = response.getStatusCode();
						// Only status 200 counts as success; for example, 404 or even 204 logs an
						// error and reports failure.
						if (code != 200) {
							LOG.error(HttpClientResourceRetriever.class, "Received status code " + code + " from url: " + url);
							callback.resourceFailed();
							return;
						}
						in = response.getContentAsStream();
						if (in == null) {
							LOG.error(HttpClientResourceRetriever.class, "Response did not contain any content: " + url);
							callback.resourceFailed();
							return;
						}
						bOut = new ByteArrayOutputStream();
						byte[] buf = new byte[65536];
						int read;
						try {
							while ((read = in.read(buf)) != -1) {
								if (cancelled[0]) {
									return;
								}
								bOut.write(buf, 0, read);
							}
							if (cancelled[0]) {
								return;
							}
							NativeBinaryData data = new NativeBinaryData(bOut.toByteArray());
							// If more than one Content-Type header is present, the last one seen
							// sets the mime type.
							for (HttpHeader header : response.getAllHeaders()) {
								if ("Content-Type".equalsIgnoreCase(header.getName())) {
									data.setMimeType(header.getValue());
								}
							}
							callback.retrievedResource(data);
						} finally {
							if (in != null) {
								in.close();
							}
							// Releases the response body whether the copy finished, stopped on
							// cancellation or threw.
							response.consumeContent();
						}
					} catch (Throwable t) {
						// Errors after cancellation, such as those an aborted request may raise,
						// are not logged, but resourceFailed is still called.
						if (!cancelled[0]) {
							LOG.error(HttpClientResourceRetriever.class, t.getMessage(), t);
						}
						callback.resourceFailed();
					} finally {
						try {
							if (in != null) {
								in.close();
							}
							if (bOut != null) {
								bOut.flush();
								bOut.close();
							}
						} catch (IOException e) {
							LOG.error(HttpClientResourceRetriever.class, e.getMessage(), e);
						}
					}
				}
			});
			return new Cancellable() {
				@Override
				public void cancel() {
					cancelled[0] = true;
					// Passing false lets a running task reach its next flag check without being
					// interrupted, and abort then breaks any request in progress.
					f.cancel(false);
					get.abort();
				}

				@Override
				public boolean isCancelled() {
					return cancelled[0];
				}
			};
		} catch (Throwable t) {
			// If building the request or submitting the task fails, load reports resourceFailed
			// and returns null.
			LOG.error(HttpClientResourceRetriever.class, t.getMessage(), t);
			callback.resourceFailed();
			return null;
		}
	}
}
