package net.dorroria.ccps;

import net.dorroria.ccps.events.IncrementingIDThreadFactory;

/**
 * Names the threads of the framework's executors after their job, e.g. "Task Remove Timer-1".
 */
public class CCPSThreadFactory extends IncrementingIDThreadFactory {

	public CCPSThreadFactory(String name) {
		super(name + "-");
	}
}
