package net.dorroria.map3d.log;

/**
 * Writes log lines to standard output, with the stack trace of a throwable if one is given; the
 * default LoggerFactory.
 */
public class SystemOutLoggerFactory extends LoggerFactory {

	@Override
	protected Logger _getLogger(final Class<?> clazz) {
		return new Logger() {
			@Override
			protected void _log(Level level, String msg, Throwable t) {
				System.out.println(level + " [" + clazz.getSimpleName() + "] " + msg);
				if (t != null)
					t.printStackTrace(System.out);
			}
		};
	}
}
