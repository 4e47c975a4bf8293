package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * This class is used to convey locales that are available in the Capture Station
 *
 */
public class CCPSLocale implements CCPSLoadable {

    /**
     * Name and title are fixed at construction; scripts can only read them.
     */
    private String name;
    private String title;

    public CCPSLocale(String name, String title) {
        this.name = name;
        this.title = title;
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }
}
