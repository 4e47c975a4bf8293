package net.dorroria.ccps.script.loadables;

/**
 * To make a class available as a CCPSLoadable, the class must:
 * <ul>
 * <li> implement CCPSLoadable;
 * <li> identify any methods that are script-accessible with the ScriptCallable annotation; and
 * <li> be registered in the CCPSLoadableFinder class.
 * </ul>
 */
public interface CCPSLoadable {
}
