/*
 * Gives scripts static date helpers: reading the clock, simple arithmetic and comparisons, and
 * converting between Date objects and text. Free-form text is parsed by trying a fixed list of
 * patterns in order and keeping the first that succeeds. ISO and SQLite text goes through shared
 * formatters fixed to UTC. SimpleDateFormat keeps internal state, so parsing with a shared
 * instance locks on it and formatting works on a clone, while per-call patterns get a fresh
 * formatter each time.
 */
package net.dorroria.ccps.script;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class DateUtils implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Milliseconds per minute (60,000), used to turn minute durations into millisecond spans.
     */
    private static final Long MINUTES_IN_MS = 1000L * 60;

    private static final String SQL_LITE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String BASE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat(BASE_DATE_FORMAT + "'Z'");
    private static final DateFormat SQLITE_DATE_FORMAT = new SimpleDateFormat(SQL_LITE_DATE_FORMAT);

    static {
        // Both shared formatters read and write in UTC whatever the JVM default zone is, and
        // clones made from them keep this zone.
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        SQLITE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @ScriptCallable
    public static Date currentDate() {
        return new Date();
    }

    @ScriptCallable
    public static String currentYear() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    @ScriptCallable
    public static String currentDateString() {
        // Uses the twelve-hour pattern from toString, which is also in the parse list, so
        // getDateForString can read the result back.
        return toString(currentDate());
    }

    @ScriptCallable
    public static long currentTimeInMillis() {
        return System.currentTimeMillis();
    }

    @ScriptCallable
    public static Date currentTimeFromMillis(Double millis) {
        if (millis == null) {
            return null;
        } else {
            return new Date(millis.longValue());
        }
    }

    @ScriptCallable
    public static long timeInMillis(Date date) {
        return date.getTime();
    }

    @ScriptCallable
    public static Date addSeconds(Date date, int seconds) {
        // Changes the caller's Date in place and returns that same object, so anyone else holding
        // it sees the shift; the long multiply keeps large second counts from overflowing int.
        date.setTime(date.getTime() + seconds * 1000L);
        return date;
    }

    @ScriptCallable
    public static Boolean isBefore(Date firstDate, Date secondDate) {
        // A missing date on either side counts as not before, instead of throwing.
        if (firstDate == null || secondDate == null) {
            return false;
        }
        return firstDate.before(secondDate);
    }

    /**
     * Returns true once at least durationMinutes whole minutes have elapsed since startTime; e.g.
     * 5 minutes is 300,000 ms, so 299,999 ms elapsed gives false and 300,000 gives true. Both
     * arguments must be non-null, since one is unboxed and the other dereferenced.
     */
    public static Boolean hasTimePassed(Date startTime, Integer durationMinutes) {
        Long currentTime = new Date().getTime();
        if ((currentTime - startTime.getTime()) < (durationMinutes * MINUTES_IN_MS)) {
            return false;
        }
        return true;
    }

    public static String timeRemainingString(Date startTime, Integer durationMinutes) {

        // Remaining milliseconds are truncated to whole seconds, then split into mm:ss; e.g. 5
        // minutes with 90,500 ms elapsed leaves 209,500 ms, then 209 s, then "03:29".
        Long remaining = (durationMinutes * MINUTES_IN_MS) - ((new Date().getTime() - startTime.getTime()));
        remaining = remaining / 1000;
        Long minutes = remaining / 60;
        Long seconds = remaining % 60;

        return (minutes < 10 ? "0" : "") + minutes.toString() + ":" + (seconds < 10 ? "0" : "") + seconds.toString();

    }

    /**
     * Patterns tried in order by the parse methods. Order matters because SimpleDateFormat.parse
     * accepts a match on just the leading part of the text, so the date-only pattern must come
     * after those with a time or it would drop the time. The quoted T and Z are literals, so the
     * zone comes from the timeZone argument or the JVM default.
     */
    private static String[] formats = new String[]{
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd hh:mm:ss a",
            SQL_LITE_DATE_FORMAT,
            "yyyy-MM-dd",
            "dd-MM-yyy",
            "yyyy MM dd"
    };

    @ScriptCallable
    public static boolean isStringDate(String dateString) {
        if (dateString != null) {
            for (String format: formats) {
                Date date = getDateForStringUsingFormat(dateString, null, format);
                if (date == null) {
                    continue;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @ScriptCallable
    public static Date getDateForString(String dateString) {
        Date date = null;
        if (dateString != null) {
            for (String format: formats) {
                date = getDateForStringUsingFormat(dateString, null, format);
                if (date == null) {
                    continue;
                } else {
                    break;
                }
            }
        }
        if (date == null) {
            // Logs only when the input was null or every pattern failed; the caller still gets
            // null.
            LOG.warn(DateUtils.class, "Failed to getDateFromString: " + dateString);
        }
        return date;
    }

    /**
     * Same search as the one-argument form, but each pattern reads the text in the given zone.
     */
    @ScriptCallable
    public static Date getDateForString(String dateString, String timeZone) {
        Date date = null;
        if (dateString != null) {
            for (String format: formats) {
                date = getDateForStringUsingFormat(dateString, timeZone, format);
                if (date == null) {
                    continue;
                } else {
                    break;
                }
            }
        }
        if (date == null) {
            LOG.warn(DateUtils.class, "Failed to getDateFromString: " + dateString);
        }
        return date;
    }

    public static Date getDateForStringUsingFormat(String dateString, String timeZone, String format) {
        Date date = null;
        // A null format falls back to the full pattern search in the default zone, ignoring
        // timeZone.
        if (format == null) {
            date = getDateForString(dateString);
        } else if (dateString != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                if (timeZone != null) {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a
                    // misspelt zone parses as GMT rather than failing.
                    sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
                }
                date = sdf.parse(dateString);
            } catch (ParseException ignored) {
                date = null;
            }
        }
        return date;
    }

    /**
     * Created with no zone set; formatIsoDateString sets it to UTC, and from then on
     * getIsoDateString also formats in UTC.
     */
    private final static SimpleDateFormat isoDateFormat = new SimpleDateFormat(BASE_DATE_FORMAT + "'Z'");
    @ScriptCallable
    public static String getIsoDateString(Date date) {
        // Calls sharing this instance are serialised on it, since SimpleDateFormat is not
        // thread-safe.
        synchronized (isoDateFormat) {
            return isoDateFormat.format(date);
        }
    }


    @ScriptCallable
    public static String formatIsoDateString(String isoDateString) {
        try {
            synchronized (isoDateFormat) {
                isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = isoDateFormat.parse(isoDateString);
                return date.toLocaleString();
            }
        } catch (ParseException pe) {
            // Bad input raises an alert through the logger and yields an empty string, not null.
            LOG.errorShowAlert(DateUtils.class, "Failed to format iso string:", pe);
            return "";
        }
    }


    @ScriptCallable
    public static String formatDateAsString(Date date, String format) {
        String rval = null;
        if (date != null && format != null) {
            // A fresh formatter per call needs no lock, but it uses the default zone, unlike the
            // SQLite and ISO helpers.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            rval = sdf.format(date);
        }
        return rval;
    }


    @ScriptCallable
    public static String formatSQLiteDateString(String sqlLiteDateString) {
        return sqlLiteDateString;
    }


    @ScriptCallable
    public static Date fromSQLiteString(String sqlLiteDateString) {
        try {
            synchronized (SQLITE_DATE_FORMAT) {
                return SQLITE_DATE_FORMAT.parse(sqlLiteDateString);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

    @ScriptCallable
    public static String toString(Date date) {
        if (date == null) {
            return null;
        } else {
            return simpleDateFormat.format(date);
        }
    }

    public static DateFormat getIsoDateTimeFormatter() {
        // The clone lets callers format without taking the lock and keeps the UTC zone of the
        // shared instance.
        return (DateFormat)ISO_DATE_FORMAT.clone();
    }

    @ScriptCallable
    public static String toIsoDateString(Date date) {
        String rval = null;
        if (date != null) {
            rval = getIsoDateTimeFormatter().format(date);
        }
        return rval;
    }

    @ScriptCallable
    public static Date fromIsoDateString(String isoDateString) {
        try {
            synchronized (DateUtils.ISO_DATE_FORMAT) {
                // Parsing locks the shared instance; text that does not match gives null.
                return DateUtils.ISO_DATE_FORMAT.parse(isoDateString);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public static DateFormat getSQLiteDateTimeFormatter() {
        return (DateFormat)SQLITE_DATE_FORMAT.clone();
    }

    @ScriptCallable
    public static String toSQLiteDateString(Date date) {
        String rval = null;
        if (date != null) {
            rval = getSQLiteDateTimeFormatter().format(date);
        }
        return rval;
    }

}
