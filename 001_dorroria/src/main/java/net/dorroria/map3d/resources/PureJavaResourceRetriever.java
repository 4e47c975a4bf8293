/*
 * Downloads a URL's bytes on a fixed pool of ten worker threads and passes them to the callback as
 * binary data tagged with the response's Content-Type. Each load call submits one task and returns
 * a handle whose cancel sets a flag shared with that task. The task checks the flag at each stage,
 * so a cancelled download ends without calling either callback method. Any error while connecting
 * or reading is logged and reported through resourceFailed.
 */
package net.dorroria.map3d.resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.dorroria.map3d.core.ResourceRetriever;
import net.dorroria.map3d.core.binary.BinaryData;
import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;
import net.dorroria.map3d.models.gltf.data.NativeBinaryData;

public class PureJavaResourceRetriever implements ResourceRetriever {

    private static final Logger LOG = LoggerFactory.getLogger(PureJavaResourceRetriever.class);

    private ExecutorService httpResourcePool = Executors.newFixedThreadPool(10);

    @Override
    public Cancellable load(final String url, final ResourceCallback<BinaryData> callback) {
        // A one-element array lets the anonymous task and the returned handle share a flag that
        // can still be written after capture.
        final boolean[] cancelled = {false};
        Future<?> f = httpResourcePool.submit(new Runnable() {
            @Override
            public void run() {
                if (cancelled[0]) {
                    return;
                }
                HttpURLConnection urlConnection = null;
                try {
                    URL parsedUrl = new URL(url);
                    urlConnection = (HttpURLConnection) parsedUrl.openConnection();
                    try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                        if (cancelled[0]) {
                            return;
                        }
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Reads in 64 KiB chunks and checks the flag between chunks, so a cancel
                        // can stop a large download partway through.
                        byte[] buf = new byte[65536];
                        int read;
                        while ((read = in.read(buf)) != -1) {
                            if (cancelled[0]) {
                                return;
                            }
                            bytes.write(buf, 0, read);
                        }

                        if (cancelled[0]) {
                            return;
                        }

                        NativeBinaryData data = new NativeBinaryData(bytes.toByteArray());
                        data.setMimeType(urlConnection.getHeaderField("Content-Type"));
                        callback.retrievedResource(data);
                    }
                } catch (Throwable t) {
                    // Catching Throwable turns every failure in this task into resourceFailed.
                    // That includes a malformed URL, a failed cast to HttpURLConnection, and an
                    // exception thrown by retrievedResource itself.
                    LOG.error(t.getMessage(), t);
                    callback.resourceFailed();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        return new Cancellable() {
            @Override
            public void cancel() {
                // cancel(false) drops a task that is still queued but does not interrupt one that
                // is running, so the flag set next is what stops a download already in progress.
                f.cancel(false);
                cancelled[0] = true;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };
    }
}
