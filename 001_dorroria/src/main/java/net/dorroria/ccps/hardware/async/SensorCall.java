/*
 * Collects timestamped sensor readings for one sensor call, drops readings that come too soon
 * after the last kept one, and renders the result as HTML and CSV. Readings enter through
 * addSensorData and are stored in eventsThatOccured, and isSensorCallFinished compares that list
 * with sampleCount. Mean, median, min and max are computed column by column through getIthColumn
 * and Statistics. The subclass's getSensorString then formats them, and the text is cached in
 * string fields so each is built once. The alternate constructor presets those cached strings and
 * raises the matching send flags, so rendering can use supplied text instead of recomputing it.
 */
package net.dorroria.ccps.hardware.async;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.hardware.Hardware;
import net.dorroria.ccps.hardware.SensorData;
import net.dorroria.ccps.hardware.ToCSVAttachment;
import net.dorroria.ccps.i18n.I18NFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.math.Statistics;
import net.dorroria.ccps.obj.CCPSStringBuilder;

public abstract class SensorCall extends Hardware implements ToCSVAttachment {

    
    private static final Logger LOG = LoggerFactory.getLogger();

    public static final String DEGREE_SYMBOL_JAVA_STRING = "°";
    public static final String DEGREE_SYMBOL_HTML_STRING = "&deg;";

    public static final Integer MILLISECONDS_IN_SECONDS = 1000;
    public static final Integer NANOSECONDS_IN_MILLISECONDS = 1000000;

    /**
     * Kept readings in arrival order. Sample numbering follows this order, and the single-reading
     * shortcuts in the statistics use its first entry.
     */
    protected List<SensorData> eventsThatOccured;
    protected int sensorType;

    /**
     * Number of readings to collect. Null means the call counts as finished at once.
     */
    protected Integer sampleCount;
    /**
     * Minimum gap between kept readings, compared with the timestamp difference after it is
     * divided by MILLISECONDS_IN_SECONDS. A value of 0 keeps every reading.
     */
    protected float sampleDelay;
    /**
     * Timestamp of the last kept reading. It is null until the first reading, which addSensorData
     * always keeps.
     */
    protected Long lastTimeStamp;

    /**
     * sendSampleStats gates the whole statistics block in toHtmlString, and the four sendStat
     * flags choose which lines appear inside it.
     */
    protected boolean sendSampleStats;
    protected boolean sendSampleValues;
    protected boolean sendStatMean;
    protected boolean sendStatMedian;
    protected boolean sendStatMin;
    protected boolean sendStatMax;

    /**
     * Cached values and formatted strings, where null means not yet computed. Each string is built
     * with the newLine passed on the first call and returned unchanged afterwards, whatever
     * newLine later callers pass.
     */
    private float[] sensorValues;
    private String meanValues;
    private String medianValues;
    private String minValues;
    private String maxValues;
    private String sampleValueString;

    /**
     * A non-null string becomes the cached output and also turns on its flags, so the getters
     * return it as given. eventsThatOccured is not assigned here and stays null.
     */
    public SensorCall(float[] sensorValues, String meanValues, String medianValues, String minValues, String maxValues, String sampleValueString) {
        this.sensorValues = sensorValues;

        if (meanValues != null) {
            this.sendSampleStats = true;
            this.sendStatMean = true;
            this.meanValues = meanValues;
        }
        if (medianValues != null) {
            this.sendSampleStats = true;
            this.sendStatMedian = true;
            this.medianValues = medianValues;
        }
        if (minValues != null) {
            this.sendSampleStats = true;
            this.sendStatMin = true;
            this.minValues = minValues;
        }
        if (maxValues != null) {
            this.sendSampleStats = true;
            this.sendStatMax = true;
            this.maxValues = maxValues;
        }
        if (sampleValueString != null) {
            this.sendSampleValues = true;
            this.sampleValueString = sampleValueString;
        }
    }

    /**
     * Starts an empty collection with a delay of 0, so every reading passes the gap check until
     * setSampleFrequency raises it.
     */
    public SensorCall(int sensorType) {
        this.sensorType = sensorType;
        this.eventsThatOccured = new ArrayList<SensorData>();
        this.lastTimeStamp = null;
        this.sampleDelay = 0;
    }

    public void addSensorData(SensorData sensorData) {
        if (lastTimeStamp == null) {
            processSensorEvent(sensorData);
        } else {
            // The difference is integer-divided before the comparison. Timestamps 1000 and 3500
            // give 2500, which becomes 2, so the reading is kept when sampleDelay is at most 2.0.
            long diff = sensorData.timestamp - lastTimeStamp;
            diff /= MILLISECONDS_IN_SECONDS.longValue();
            if (diff >= sampleDelay) {
                processSensorEvent(sensorData);
            }
        }

    }

    /**
     * Keeping a reading moves lastTimeStamp forward, so the next gap is measured from the last
     * kept reading, not the last one offered.
     */
    private void processSensorEvent(SensorData sensorData) {
        this.lastTimeStamp = sensorData.timestamp;
        eventsThatOccured.add(sensorData);
    }

    /**
     * With a sampleCount of 3 this becomes true once three readings are kept, but addSensorData
     * still stores readings that arrive after that.
     */
    public boolean isSensorCallFinished() {
        if (sampleCount == null) { // Then we get 1 AND ONLY 1 data point
            return true;
        } else if (eventsThatOccured.size() >= sampleCount.intValue()) {
            return true;
        }
        return false;
    }

    public void setSampleCount(Integer sampleCount) {
        this.sampleCount = sampleCount;
    }

    /**
     * Stores the argument as sampleDelay unchanged. A null argument throws NullPointerException on
     * unboxing.
     */
    public void setSampleFrequency(Float sampleFreq) {
        this.sampleDelay = sampleFreq;
    }

    public boolean isSendSampleStats() {
        return sendSampleStats;
    }

    public void setSendSampleStats(boolean sendSampleStats) {
        this.sendSampleStats = sendSampleStats;
    }

    public boolean isSendSampleValues() {
        return sendSampleValues;
    }

    public void setSendSampleValues(boolean sendSampleValues) {
        this.sendSampleValues = sendSampleValues;
    }

    public boolean isSendStatMean() {
        return sendStatMean;
    }

    public void setSendStatMean(boolean sendStatMean) {
        this.sendStatMean = sendStatMean;
    }

    public boolean isSendStatMedian() {
        return sendStatMedian;
    }

    public void setSendStatMedian(boolean sendStatMedian) {
        this.sendStatMedian = sendStatMedian;
    }

    public boolean isSendStatMin() {
        return sendStatMin;
    }

    public void setSendStatMin(boolean sendStatMin) {
        this.sendStatMin = sendStatMin;
    }

    public boolean isSendStatMax() {
        return sendStatMax;
    }

    public void setSendStatMax(boolean sendStatMax) {
        this.sendStatMax = sendStatMax;
    }

    /**
     * Builds one column from the i-th value of every reading, in order, so every reading must have
     * at least i+1 values.
     */
    private List<Float> getIthColumn(int i) {
        ArrayList<Float> column = new ArrayList<Float>();
        for (SensorData sensorData : eventsThatOccured) {
            column.add(sensorData.values[i]);
        }

        return column;
    }

    /**
     * Needs at least one reading, because get(0) sizes the array. A single reading's own values
     * are used as they are; otherwise the minimum of each column is taken.
     */
    public String getMinString(String newLine) {
        if (minValues == null) {
            float[] values = new float[eventsThatOccured.get(0).values.length];

            if (eventsThatOccured.size() <= 1) {
                values = eventsThatOccured.get(0).values;
            } else {
                for (int i = 0; i < values.length; i++) {
                    values[i] = Statistics.minimum(getIthColumn(i));
                }
            }

            minValues = getSensorString(values, newLine);
        }
        return minValues;
    }

    /**
     * Works like getMinString but takes the maximum of each column.
     */
    public String getMaxString(String newLine) {
        if (maxValues == null) {
            float[] values = new float[eventsThatOccured.get(0).values.length];

            if (eventsThatOccured.size() <= 1) {
                values = eventsThatOccured.get(0).values;
            } else {
                for (int i = 0; i < values.length; i++) {
                    values[i] = Statistics.maximum(getIthColumn(i));
                }
            }

            maxValues = getSensorString(values, newLine);
        }
        return maxValues;
    }

    /**
     * Works like getMinString but takes the median of each column.
     */
    public String getMedianString(String newLine) {
        if (medianValues == null) {
            float[] values = new float[eventsThatOccured.get(0).values.length];

            if (eventsThatOccured.size() <= 1) {
                values = eventsThatOccured.get(0).values;
            } else {
                for (int i = 0; i < values.length; i++) {
                    values[i] = Statistics.median(getIthColumn(i));
                }
            }
            medianValues = getSensorString(values, newLine);
        }

        return medianValues;
    }

    /**
     * Gets the mean text from getSensorValues, so the averages are computed once and shared with
     * getCSVValues.
     */
    public String getAverageString(String newLine) {
        if (meanValues == null) {
            meanValues = getSensorString(getSensorValues(), newLine);
        }
        return meanValues;
    }

    public float[] getSensorValues() {
        if (sensorValues == null) {
            sensorValues = calculateAverageValues();
        }
        return sensorValues;
    }

    /**
     * With one reading, that reading's own values array is returned rather than a new array.
     */
    private float[] calculateAverageValues() {
        float[] values = new float[eventsThatOccured.get(0).values.length];

        if (eventsThatOccured.size() <= 1) {
            values = eventsThatOccured.get(0).values;
        } else {
            for (int i = 0; i < values.length; i++) {
                values[i] = Statistics.average(getIthColumn(i));
            }
        }
        return values;
    }

    public String getSampleValueString(String newLine) {
        if (sampleValueString == null) {
            buildSampleValueString(newLine);
        }
        return sampleValueString;
    }

    /**
     * Builds the current values first, then an italic statistics header with one indented line per
     * enabled statistic, then the samples block. Statistic values are indented two tabs. Any \n
     * left in the subclass output is turned into <br> at the end.
     */
    @Override
    public String toHtmlString() {
        CCPSStringBuilder builder = new CCPSStringBuilder();
        String newLinePlusTab = "<br>" + getHtmlTab();
        builder.append(getSensorString(sensorValues, newLinePlusTab));

        // The header appears only when sendSampleStats is set and at least one statistic is
        // enabled.
        if (sendSampleStats && (sendStatMean || sendStatMedian || sendStatMax || sendStatMin)) {
            builder.append(newLinePlusTab + "<i>" + I18NFactory.getI18NString("statistics") + "</i>");
            if (sendStatMean) {
                builder.append(newLinePlusTab + this.getHtmlTab() + "" + I18NFactory.getI18NString("average") + ": " + getAverageString(newLinePlusTab + this.getHtmlTab() + this.getHtmlTab()));
            }

            if (sendStatMin) {
                builder.append(newLinePlusTab + this.getHtmlTab() + "" + I18NFactory.getI18NString("min") + ": " + getMinString(newLinePlusTab + this.getHtmlTab() + this.getHtmlTab()));
            }

            if (sendStatMax) {
                builder.append(newLinePlusTab + this.getHtmlTab() + "" + I18NFactory.getI18NString("max") + ": " + getMaxString(newLinePlusTab + this.getHtmlTab() + this.getHtmlTab()));
            }

            if (sendStatMedian) {
                builder.append(newLinePlusTab + this.getHtmlTab() + "" + I18NFactory.getI18NString("median") + ": " + getMedianString(newLinePlusTab + this.getHtmlTab() + this.getHtmlTab()));
            }
        }

        if (sendSampleValues) {
            builder.append(newLinePlusTab + "<i>" + I18NFactory.getI18NString("samples") + "</i>");
            if (sampleValueString == null) {
                buildSampleValueString(newLinePlusTab);
            }
            builder.append(sampleValueString);
        }
        builder.append("<br>");
        return builder.toString().replaceAll("\n", "<br>");
    }

    /**
     * Numbers samples from 1 in list order, and each sample's values get one tab more than its
     * heading.
     */
    private void buildSampleValueString(String newLine) {
        CCPSStringBuilder builder = new CCPSStringBuilder();
        int i = 1;
        for (SensorData data : eventsThatOccured) {
            builder.append(newLine + I18NFactory.getI18NString("sample") + " " + i + ":");
            builder.append(getSensorString(data.values, newLine + this.getHtmlTab()));
            i++;
        }

        sampleValueString = builder.toString();
    }

    protected abstract String getSensorString(float[] values, String newLine);

    /**
     * Produces one CSV cell per header from the mean values. Extra values are dropped and missing
     * ones become a single space; for example, 3 headers and values {1.0, 2.0} give "1.0", "2.0",
     * " ".
     */
    @Override
    public List<String> getCSVValues() {

        ArrayList<String> valuesToReturn = new ArrayList<String>();

        float[] values = getSensorValues();

        if (values.length >= getCSVHeaders().size()) {
            for (int i = 0; i < getCSVHeaders().size(); i++) {
                valuesToReturn.add(String.valueOf(values[i]));
            }
        } else {
            LOG.warn(SensorCall.class, "Not enough values for CSV Headers, adding what is available");
            for (int i = 0; i < getCSVHeaders().size(); i++) {
                if (i < values.length) {
                    valuesToReturn.add(String.valueOf(values[i]));
                } else {
                    valuesToReturn.add(" ");
                }
            }

        }

        return valuesToReturn;
    }

    /**
     * Returns the first recorded sensor event.
     */
    public SensorData getSensorData() {
        return eventsThatOccured.get(0);
    }

}
