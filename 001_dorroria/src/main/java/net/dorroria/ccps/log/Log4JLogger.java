/*
 * Sends both of the program's logging APIs to log4j. As a ccps Logger, each call goes to the log4j
 * logger named after the given class. As a map3d LoggerFactory, it hands out adapters that send
 * map3d log calls back through those same methods. Each call looks up the log4j logger again, so
 * log4j's configuration at that moment decides levels and output. The class keeps no state of its
 * own.
 */
package net.dorroria.ccps.log;

/**
 * Extending the map3d factory while implementing the ccps Logger lets one object serve both
 * logging APIs.
 */
public class Log4JLogger extends net.dorroria.map3d.log.LoggerFactory implements Logger {
    /**
     * log4j has no verbose level, so verbose is written at log4j's TRACE level.
     */
    public void verbose(Class<?> clazz, String msg) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.trace(msg);
    }
    
    public void verbose(final Class<?> clazz, String msg, Throwable tr) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.trace(msg, tr);
    }

    public void debug(Class<?> clazz, String msg) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.debug(msg);
    }
    
    public void debug(final Class<?> clazz, String msg, Throwable tr) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.debug(msg, tr);
    }

    public void info(Class<?> clazz, String msg) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.info(msg);
    }
    
    public void info(final Class<?> clazz, String msg, Throwable tr) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.info(msg, tr);
    }

    public void warn(Class<?> clazz, String msg) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.warn(msg);
    }
    
    public void warn(final Class<?> clazz, String msg, Throwable tr) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.warn(msg, tr);
    }

    public void error(Class<?> clazz, String msg) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.error(msg);
    }
    
    public void error(final Class<?> clazz, String msg, Throwable tr) {
        @SuppressWarnings("rawtypes")
        final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(clazz);
        logger.error(msg, tr);
    }
    
    /**
     * No alert is raised here; the message and throwable are only logged at error level, the same
     * as error.
     */
    public void errorShowAlert(final Class<?> clazz, String msg, Throwable tr) {
        error(clazz, msg, tr);
    }
    
    /**
     * Each call returns a new anonymous adapter bound to clazz, and its _log chooses one of this
     * class's methods by level.
     */
    protected net.dorroria.map3d.log.Logger _getLogger(final Class<?> clazz) {
        return new net.dorroria.map3d.log.Logger() {
            @Override
            protected void _log(net.dorroria.map3d.log.Logger.Level level, String msg, final Throwable t) {
                // A level that matches none of the cases falls through the switch, and nothing is
                // logged.
                switch (level) {
                // TRACE goes through debug, not verbose, so it lands at log4j's DEBUG level, the
                // same as DEBUG.
                case TRACE:
                    Log4JLogger.this.debug(clazz, msg, t);
                    break;
                case DEBUG: 
                    Log4JLogger.this.debug(clazz, msg, t);
                    break;
                case INFO:
                    Log4JLogger.this.info(clazz, msg, t);
                    break;
                case WARN:
                    Log4JLogger.this.warn(clazz, msg, t);
                    break;
                case ERROR:
                    Log4JLogger.this.error(clazz, msg, t);
                    break;
                }
            }
        };
    }
}
