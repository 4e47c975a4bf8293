/*
 * Holds constant build-wide boolean flags, with both debug switches set off.
 */
package net.dorroria.ccps;

/**
 * Various build options
 * 
 */
public class BuildConfiguration
{
	public final static Boolean DEBUG 						= false;
	public final static Boolean DEBUG_COLORS 				= false;	
}
