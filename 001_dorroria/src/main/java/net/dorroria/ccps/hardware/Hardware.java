package net.dorroria.ccps.hardware;

import java.util.List;

public abstract class Hardware {

	public abstract String toHtmlString();

	public abstract String toSmsString();

	/**
	 * Three non-breaking spaces and a space, used to indent HTML lines.
	 */
	public static String getHtmlTab() {
		return "&nbsp;&nbsp;&nbsp; ";
	}

	public abstract List<String> getCSVHeaders();

	public abstract List<String> getCSVValues();
}
