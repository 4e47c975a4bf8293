/*
 * Reads the battery state on desktop Windows through the Kernel32 power-status call, and reports
 * nothing on other systems.
 */
package net.dorroria.productx.observations;

import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

public class JavaGuiBatterySensorObserver extends BatterySensorObserver {

	@Override
	public BatterySensorValue getSensorValue() {
		if(JavaGuiEnvironmentFactory.isWindows()){
			final Kernel32.SYSTEM_POWER_STATUS batteryStatus = new Kernel32.SYSTEM_POWER_STATUS();
			Kernel32.INSTANCE.GetSystemPowerStatus(batteryStatus);
			// Only the percentage and the flag text are filled in; the two middle fields are null.
			return new BatterySensorValue(batteryStatus.getBatteryLifePercent(), null, null, batteryStatus.getBatteryFlagString());
		}
		else {
			return null;
		}
	}

}
