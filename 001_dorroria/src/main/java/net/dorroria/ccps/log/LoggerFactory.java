/*
 * Holds one shared Logger in IMPL; getLogger returns it, or null until it is assigned.
 */
package net.dorroria.ccps.log;

public class LoggerFactory {
    public static Logger IMPL;
    
    public static Logger getLogger() { return IMPL; }
}
