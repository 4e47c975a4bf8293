package net.dorroria.ccps.util;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.WordUtils;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.BooleanUtils;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Text helpers for display strings (sizes, durations, locations) and names.
 */
public class StringUtils implements CCPSLoadable {

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * A byte count in the largest fitting unit, e.g. 1536 gives "1.5 KB".
	 */
	@ScriptCallable
	public static String generateFileSizeString(long bytes) {
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " " + SIZE_UNITS[0] : String.format(Locale.US, "%.1f %s", size, SIZE_UNITS[unit]);
	}

	/**
	 * As generateFileSizeString(long); an unknown size gives "".
	 */
	@ScriptCallable
	public static String generateFileSizeString(Long bytes) {
		return bytes == null ? "" : generateFileSizeString(bytes.longValue());
	}

	/**
	 * The time passed since the given epoch milliseconds in its largest unit, e.g. "5 minutes"
	 * (callers add "ago").
	 */
	@ScriptCallable
	public static String generateDurationString(long timestamp) {
		return generateDurationString(timestamp, false);
	}

	/**
	 * isDuration false: the time passed since the given epoch milliseconds in its largest unit;
	 * isDuration true: the given milliseconds as a clock "hh:mm:ss".
	 */
	@ScriptCallable
	public static String generateDurationString(long time, boolean isDuration) {
		return generateDurationString(time, isDuration, false);
	}

	/**
	 * isDuration false: the time passed since the given epoch milliseconds in its largest unit.
	 * isDuration true: the given milliseconds spelled out ("1 hour, 2 minutes, 5 seconds") when
	 * longFormat, else as a clock "hh:mm:ss".
	 */
	@ScriptCallable
	public static String generateDurationString(long time, boolean isDuration, boolean longFormat) {
		if (!isDuration) {
			long elapsed = Math.max(0, System.currentTimeMillis() - time);
			if (elapsed >= DAY) {
				return plural(elapsed / DAY, "day");
			} else if (elapsed >= HOUR) {
				return plural(elapsed / HOUR, "hour");
			} else if (elapsed >= MINUTE) {
				return plural(elapsed / MINUTE, "minute");
			}
			return plural(elapsed / SECOND, "second");
		}
		long hours = time / HOUR;
		long minutes = (time % HOUR) / MINUTE;
		long seconds = (time % MINUTE) / SECOND;
		if (!longFormat) {
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		}
		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(plural(hours, "hour")).append(", ");
		}
		if (hours > 0 || minutes > 0) {
			sb.append(plural(minutes, "minute")).append(", ");
		}
		return sb.append(plural(seconds, "second")).toString();
	}

	private static String plural(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s");
	}

	/**
	 * "latitude, longitude" of a point whose x is the longitude and y the latitude.
	 */
	@ScriptCallable
	public static String generateLocationString(Point point) {
		return point.getY() + ", " + point.getX();
	}

	public static void clear(StringBuilder sb) {
		sb.setLength(0);
	}

	@ScriptCallable
	public static String asCommaSeperatedList(List<String> values) {
		return String.join(",", values);
	}

	/**
	 * Upper-cases the first character.
	 */
	@ScriptCallable
	public static String capitalize(String str) {
		return org.apache.commons.lang.StringUtils.capitalize(str);
	}

	/**
	 * Lower-cases the text and upper-cases the first letter of each whitespace separated word.
	 */
	@ScriptCallable
	public static String capitalizeFully(String str) {
		return WordUtils.capitalizeFully(str);
	}

	/**
	 * As capitalizeFully(String) with the given word delimiters (null means whitespace).
	 */
	public static String capitalizeFully(String str, char[] delimiters) {
		return WordUtils.capitalizeFully(str, delimiters);
	}

	/**
	 * Replaces every character that a file name may not hold with '_'.
	 */
	@ScriptCallable
	public static String sanitizeForFilename(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/**
	 * "true" (any case) and "1" give true, as BooleanUtils reads strings.
	 */
	@ScriptCallable
	public static boolean toBoolean(String value) {
		return BooleanUtils.getObjectAsBoolean(value);
	}
}
