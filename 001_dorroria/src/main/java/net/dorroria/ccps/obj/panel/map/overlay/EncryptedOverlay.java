/*
 * Loadable overlay that reports whether using it requires authentication.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

public interface EncryptedOverlay extends CCPSLoadable{
	public Boolean requiresAuthentication();
}
