/*
 * Declares the logging calls the rest of ccps uses. Each of five levels takes the source class and
 * a message, with an overload that adds a throwable. errorShowAlert's alert behaviour is left to
 * the implementation.
 */
package net.dorroria.ccps.log;

public interface Logger {
    void verbose(Class<?> clazz, String msg);
    void verbose(Class<?> clazz, String msg, Throwable tr);
    
    void debug(Class<?> clazz, String msg);
    void debug(Class<?> clazz, String msg, Throwable tr);
    
    void info(Class<?> clazz, String msg);
    void info(Class<?> clazz, String msg, Throwable tr);
    
    void warn(Class<?> clazz, String msg);
    void warn(Class<?> clazz, String msg, Throwable tr);
    
    void error(Class<?> clazz, String msg);
    void error(Class<?> clazz, String msg, Throwable tr);
    
    void errorShowAlert(Class<?> clazz, String msg, Throwable tr);
}
