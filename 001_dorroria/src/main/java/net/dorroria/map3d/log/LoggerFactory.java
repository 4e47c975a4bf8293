package net.dorroria.map3d.log;

public abstract class LoggerFactory {

	/* By default, we'll use the stdout logger; someone else can override this */
	public static LoggerFactory IMPL = new SystemOutLoggerFactory();
	
	/**
	 * Every call goes through IMPL when it is made. Replacing IMPL affects only loggers created
	 * after the change.
	 */
	public static Logger getLogger(Class<?> clazz) {
		return IMPL._getLogger(clazz);
	}
		
	protected abstract Logger _getLogger(Class<?> clazz);
}
