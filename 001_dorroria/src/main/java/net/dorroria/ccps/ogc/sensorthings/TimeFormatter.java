/*
 * Formats dates as text for the sensor data model. `format` gives a GMT timestamp with
 * milliseconds in which the zero offset is written as Z. `readableFormat` gives a plain date and
 * time in the JVM's default zone.
 */
package net.dorroria.ccps.ogc.sensorthings;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class TimeFormatter {
    private static final FastDateFormat PRECISE_FORMATTER = FastDateFormat
            .getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", TimeZone.getTimeZone("GMT"));
    private static final FastDateFormat FORMATTER = FastDateFormat
            .getInstance("yyyy-MM-dd'T'HH:mm:ssZZ", TimeZone.getTimeZone("GMT"));

    private static final FastDateFormat READABLE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private static final String GMT_ZONE = "+00:00";
    private static final String GMT_REP = "Z";

    public static String format(Date date) {
        String formattedTime = PRECISE_FORMATTER.format(date);
        // ZZ prints the offset with a colon, and in GMT that is always +00:00, so a time such as
        // 12:30:00.250+00:00 comes out as 12:30:00.250Z.
        return formattedTime.replace(GMT_ZONE, GMT_REP);
    }

    public static String readableFormat(Date date) {
        return READABLE_FORMATTER.format(date);
    }
}
