package net.dorroria.ccps.util;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Times script work: created (or restarted) at the start, log(label) writes the milliseconds
 * passed since then to the debug log.
 */
public class DebugTimer implements CCPSLoadable {
	private static final Logger LOG = LoggerFactory.getLogger();

	private long start = System.currentTimeMillis();

	@ScriptCallable
	public void start() {
		start = System.currentTimeMillis();
	}

	@ScriptCallable
	public long log(String label) {
		long elapsed = System.currentTimeMillis() - start;
		LOG.debug(DebugTimer.class, label + ": " + elapsed + " ms");
		return elapsed;
	}
}
