/*
 * Pairs a channel name, given at construction and changeable later, with a source channel name
 * held as a parameter value.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer.components;

import net.dorroria.ccps.geopackage.style.se.ParameterValue;

public class Channel 
{
	private String channelName;
	
	private ParameterValue sourceChannelName;

	/**
	 * The source channel name stays null until setSourceChannelName is called.
	 */
	public Channel(String channelName)
	{
		this.channelName = channelName;
	}
	
	public ParameterValue getSourceChannelName() {
		return sourceChannelName;
	}


	public void setSourceChannelName(ParameterValue sourceChannelName) {
		this.sourceChannelName = sourceChannelName;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	
	
}
