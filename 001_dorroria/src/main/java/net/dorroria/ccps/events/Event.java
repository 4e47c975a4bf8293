/*
 * Common serializable base type for events that EventManager dispatches to listeners.
 */
package net.dorroria.ccps.events;

import java.io.Serializable;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class Event implements CCPSLoadable, Serializable {

    private static final long serialVersionUID = 723114286085527138L;

}
