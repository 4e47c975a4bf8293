/*
 * Holds settings and a reusable buffer for periodic log reports of frame rate and Java heap size,
 * with a helper that formats byte counts in readable units.
 */
package net.dorroria.map3d.core;

import com.badlogic.gdx.Gdx;

import net.dorroria.map3d.log.Logger;
import net.dorroria.map3d.log.LoggerFactory;

/**
 * Collect metrics during program execution
 */
public class Metrics {

    private static final Logger LOG = LoggerFactory.getLogger(Metrics.class);

    public static final boolean METRICS_ENABLED = false;

    private long logFrequencyMillis;
    private long lastLogTime = -1;
    private long frameCount = 0;

    /**
     * Reused for every report and cleared at the start of each message.
     */
    private StringBuilder sb = new StringBuilder();

    public Metrics(long logFrequencyMillis) {
        this.logFrequencyMillis = logFrequencyMillis;
    }

    public void update() {
    }

    /*====== Private Methods ======*/
    private String generateLogMessage(long curTime) {
        sb.setLength(0);
        sb.append("\n");
        sb.append("===== METRICS =========\n");

        // FPS
        double fps = frameCount / ((curTime - lastLogTime) / 1_000_000_000.);
        sb.append("FPS: ").append(fps).append("\n");

        // Java Heap
        long heap = Gdx.app.getJavaHeap();
        sb.append("Java Heap: ").append(humanReadableByteCount(heap, true)).append("\n");

        sb.append("===== END METRICS =====\n");
        return sb.toString();

    }

    private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // The unit exponent comes from the logarithm: 1,500,000 bytes in SI mode gives exp 2,
        // prefix M and "1.5 MB", while 2048 in binary mode gives "2.0 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return "" + bytes / Math.pow(unit, exp) + " " + pre + "B";
    }
}
