/*
 * Forwards loadFonts to the implementation held in IMPL, which must be assigned first; while IMPL
 * is null the call throws NullPointerException.
 */
package net.dorroria.ccps.graphics;

import java.util.List;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class FontFactory implements CCPSLoadable {
    public static FontFactory IMPL = null;

    public FontFactory() {
    }

    public static void loadFonts(List<CustomFont> fonts) {
        IMPL._loadFonts(fonts);
    }

    protected abstract void _loadFonts(List<CustomFont> fonts);
}
