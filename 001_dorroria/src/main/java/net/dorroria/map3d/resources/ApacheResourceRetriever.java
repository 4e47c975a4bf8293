/*
 * Loads raw bytes either from the local file system or over HTTP(S), and reports the result
 * through a ResourceCallback. File URLs are read synchronously on the calling thread, and the
 * callback fires before load returns. HTTP URLs are fetched on a cached thread pool by a shared
 * caching Apache client. The returned Cancellable and the worker share a one-element flag that
 * stops the read and suppresses success once set. load returns null whenever it has already
 * reported failure.
 */
package net.dorroria.map3d.resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.dorroria.map3d.core.ResourceRetriever;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.cache.CachingHttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Retrieves resources, both HTTP and local files, and returns the raw bytes.
 */
public class ApacheResourceRetriever implements ResourceRetriever {
	
	private static final Logger LOG = LoggerFactory.getLogger(ApacheResourceRetriever.class);

	private ExecutorService httpResourcePool;
	private CloseableHttpClient client = null;

	public ApacheResourceRetriever() {
		// Worker threads are numbered from 1, so they are named "ApacheResourceRetriever-1",
		// "ApacheResourceRetriever-2" and so on.
		httpResourcePool = Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicInteger counter = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "ApacheResourceRetriever-" + counter.getAndIncrement());
			}
		});
		try {
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
			// The pool allows up to 200 open connections in total and 20 per host route.
			cm.setMaxTotal(200);
			cm.setDefaultMaxPerRoute(20);

			client = CachingHttpClientBuilder
					.create()
					.setRedirectStrategy(new DefaultRedirectStrategy())
					.setConnectionManager(cm)
					.setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.custom()
							.loadTrustMaterial((KeyStore) null, null).build()))
					.build();
		} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			// If the SSL setup fails, client stays null. Every HTTP load then throws inside run,
			// and the catch there reports resourceFailed.
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
	public Cancellable load(String url, final ResourceCallback<BinaryData> callback) {
		if (url.startsWith("file:/")) {
			File file = new File(url.replace("file://", ""));

			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));

				ByteArrayOutputStream bOut = new ByteArrayOutputStream();

				byte[] buf = new byte[65536];

				int read;
				while ((read = in.read(buf)) != -1) {
					bOut.write(buf, 0, read);
				}
				NativeBinaryData data = new NativeBinaryData(bOut.toByteArray());
				callback.retrievedResource(data);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				callback.resourceFailed();
				// Failure is reported through the callback and the method returns null instead of
				// a Cancellable. The finally block still closes the stream.
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LOG.error(e.getMessage(), e);
					}
				}
			}

			// The file has already been read in full, so cancelling has nothing to stop.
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

		// A one-element array lets the anonymous Runnable and the Cancellable share a flag that
		// can be changed.
		final boolean[] cancelled = new boolean[]{false};

		try {
			final HttpGet get = new HttpGet(url);
			get.addHeader("user-agent",
					"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987" +
							".133 Safari/537.36");

			if (url.startsWith("https://testbed.example")) {
				get.addHeader("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
			}

			//The Apache HTTP client handles chunked encoding and redirects
			final Future<?> f = httpResourcePool.submit(new Runnable() {
				@Override
				public void run() {
					// The flag is checked before the request, after it returns, on each chunk and
					// before the callback, so a cancel stops the work at the next of these points.
					if (cancelled[0]) {
						return;
					}
					CloseableHttpResponse response = null;

					try {
						response = client.execute(get);
						if (cancelled[0]) {
							return;
						}

						int code = response.getStatusLine().getStatusCode();
						// Only status 200 counts as success; any other code, including other 2xx
						// codes, is reported as a failure.
						if (code != 200) {
							LOG.error("Received status code " + code + " from url: " + url);
							callback.resourceFailed();
							return;
						}

						HttpEntity entity = response.getEntity();
						if (entity == null) {
							LOG.error("Response did not contain any content: " + url);
							callback.resourceFailed();
							return;
						}

						InputStream in = entity.getContent();

						try {
							ByteArrayOutputStream bOut = new ByteArrayOutputStream();

							byte[] buf = new byte[65536];

							int read;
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
							Header header = response.getFirstHeader("Content-Type");
							if (header != null) {
								// The mime type is set only when the response carries a
								// Content-Type header.
								data.setMimeType(header.getValue());
							}

							callback.retrievedResource(data);
						} finally {
							if (in != null) {
								in.close();
							}
							// The entity is fully consumed so the pooled connection can be
							// released.
							EntityUtils.consumeQuietly(entity);
						}
					} catch (Throwable t) {
						// Errors caused by cancelling, such as those from get.abort, are not
						// logged, but resourceFailed is still called.
						if (!cancelled[0]) {
							LOG.error(t.getMessage(), t);
						}
						callback.resourceFailed();
					} finally {
						try {
							if (response != null) {
								response.close();
							}
						} catch (IOException e) {
							LOG.error(e.getMessage(), e);
						}
					}
				}
			});

			return new Cancellable() {
				@Override
				public void cancel() {
					// The flag is set first, then the task is cancelled without interrupting it,
					// then the request is aborted, which ends a blocking execute or read.
					cancelled[0] = true;
					f.cancel(false);
					get.abort();
				}

				@Override
				public boolean isCancelled() {
					return cancelled[0];
				}
			};
		} catch (Throwable t) {
			LOG.error(t.getMessage(), t);
			callback.resourceFailed();
		}
		return null;
	}



}
