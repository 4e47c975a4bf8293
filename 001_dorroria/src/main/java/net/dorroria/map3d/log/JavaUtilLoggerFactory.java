/*
 * Adapts the project's Logger to java.util.logging by wrapping, for each requested class, a
 * java.util.logging logger named by that class's simple name.
 */
package net.dorroria.map3d.log;

public class JavaUtilLoggerFactory extends LoggerFactory {

	@Override
	protected Logger _getLogger(final Class<?> clazz) {
		return new Logger() {

			java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(
					clazz.getSimpleName());
			
			@Override
			protected void _log(Level level, String msg, Throwable t) {
				java.util.logging.Level _level = null;
				// TRACE maps to FINEST, DEBUG to FINE and ERROR to SEVERE; a level with no case
				// leaves _level null, and the message is dropped.
				switch (level) {
					case TRACE: _level = java.util.logging.Level.FINEST; break;
					case DEBUG: _level = java.util.logging.Level.FINE; break;
					case INFO: _level = java.util.logging.Level.INFO; break;
					case WARN: _level = java.util.logging.Level.WARNING; break;
					case ERROR: _level = java.util.logging.Level.SEVERE; break;
				}
				if (_level != null) LOG.log(_level, msg, t);
			}
		};
	}

}
