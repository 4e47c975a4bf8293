package net.dorroria.ccps.util;

import java.util.UUID;

/**
 * Builds IN / NOT IN clauses with the values written into the SQL (strings quoted, quotes
 * doubled), for statements whose bind arguments are used for other values.
 */
public class DBHelper {

	public static String generateInClause(String[] values, String column) {
		StringBuilder sb = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sb.append(i > 0 ? "," : "").append('\'').append(values[i].replace("'", "''")).append('\'');
		}
		return sb.append(')').toString();
	}

	public static String generateInClause(UUID[] values, String column) {
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = values[i].toString();
		}
		return generateInClause(strings, column);
	}

	public static String generateNotInClause(Long[] values, String column) {
		StringBuilder sb = new StringBuilder(column).append(" NOT IN (");
		for (int i = 0; i < values.length; i++) {
			sb.append(i > 0 ? "," : "").append(values[i].longValue());
		}
		return sb.append(')').toString();
	}
}
