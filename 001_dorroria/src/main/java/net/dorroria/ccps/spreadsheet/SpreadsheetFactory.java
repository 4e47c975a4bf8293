/*
 * Static entry point that scripts call to load a spreadsheet from media. It forwards to whichever
 * implementation is stored in IMPL.
 */
package net.dorroria.ccps.spreadsheet;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class SpreadsheetFactory implements CCPSLoadable {
    /**
     * IMPL must be assigned before getSpreadsheet is called; while it is null the call throws
     * NullPointerException.
     */
    public static SpreadsheetFactory IMPL = null;

    @ScriptCallable
    public static Spreadsheet getSpreadsheet(Media spreadsheet) {
        return IMPL._getSpreadsheet(spreadsheet);
    }

    protected abstract Spreadsheet _getSpreadsheet(Media spreadsheetMedia);
}
