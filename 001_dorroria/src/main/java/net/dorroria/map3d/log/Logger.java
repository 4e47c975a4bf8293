package net.dorroria.map3d.log;

/**
 * Logger of the globe engine; subclasses write a message at a level in _log.
 */
public abstract class Logger {
	public enum Level {
		TRACE, DEBUG, INFO, WARN, ERROR
	}

	protected abstract void _log(Level level, String msg, Throwable t);

	public void debug(String msg) {
		_log(Level.DEBUG, msg, null);
	}

	public void info(String msg) {
		_log(Level.INFO, msg, null);
	}

	public void warn(String msg) {
		_log(Level.WARN, msg, null);
	}

	public void warn(String msg, Throwable t) {
		_log(Level.WARN, msg, t);
	}

	public void error(String msg) {
		_log(Level.ERROR, msg, null);
	}

	public void error(String msg, Throwable t) {
		_log(Level.ERROR, msg, t);
	}
}
