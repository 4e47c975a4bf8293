/*
 * Loadable overlay offering several output formats, one of which is held as current, with a test
 * for whether a given format exists.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.Collection;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

public interface FormatOverlay extends CCPSLoadable {
	public Collection<String> getFormats();

	public boolean hasFormats();

	public String getCurrentFormat();

	public void setCurrentFormat(String format);

	public boolean hasFormat(String format);
}
