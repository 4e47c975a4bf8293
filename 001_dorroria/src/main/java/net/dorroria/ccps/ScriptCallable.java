package net.dorroria.ccps;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks methods that may be called from script.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ScriptCallable {
}
