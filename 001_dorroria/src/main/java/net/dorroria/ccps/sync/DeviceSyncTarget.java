/*
 * Wraps a portable media Device as a SyncTarget, so it can be listed by title and description.
 */
package net.dorroria.ccps.sync;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.portablemedia.Device;

class DeviceSyncTarget implements SyncTarget
{
	private Device device;

	public DeviceSyncTarget(Device device)
	{
		this.device = device;
	}

	public Device getDevice()
	{
		return device;
	}

	@Override @ScriptCallable public String getTitle()
	{
		// A friendly name Phone with description Phone gives Phone; with description Tablet it
		// gives Phone - Tablet.
		return device.getFriendlyName() + (!device.getFriendlyName().equals(device.getDescription()) ? " - " + device.getDescription() : "");
	}

	@Override @ScriptCallable public String getDescription()
	{
		return "Manufactured By: " + device.getManufacturer();
	}
}
