package net.dorroria.ccps.hardware;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class ExternalStorageListener implements CCPSLoadable {

	public static ExternalStorageListener IMPL = null;

	private static volatile ExternalStorageListener instance;

	@ScriptCallable
	public static ExternalStorageListener getInstance() {
		// Double-checked locking on the volatile field runs init only once, even with concurrent
		// callers. IMPL must be assigned before the first call.
		if (null == instance) {
			synchronized (ExternalStorageListener.class) {
				if (null == instance) {
					instance = IMPL;
					instance.init();
				}
			}
		}
		return instance;
	}

	public abstract void init();

	public void driveMounted() {
		Functions.callFunction("DriveMounted", null, true);
	}

	public void driveUnMounted() {
		Functions.callFunction("DriveUnmounted", null, true);
	}
}
