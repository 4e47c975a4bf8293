package net.dorroria.ccps.script.lua;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.dorroria.ccps.ScriptCallable;

/**
 * Wrapper for a method found on an object. Used for caching purposes.
 *
 */
class MethodWrapper {
    private Method method;
    /**
     * Null until first asked, then cached.
     */
    private Boolean isNotScriptCallable = null;
    private Class<?>[] parameterTypes = null;

    public MethodWrapper(Method method) {
        this.method = method;
        parameterTypes = method.getParameterTypes();
    }

    public Method getMethod() {
        return method;
    }
    
    public Class<?>[] getParameterTypes() {
    	return parameterTypes;
    }

    /**
     * True only with no ScriptCallable annotation, a signature string containing "net.dorroria."
     * (return or parameter types count), and a non-proxy declaring class.
     */
    public boolean isNotScriptCallable() {
        if (isNotScriptCallable == null) {
            // have not run pre conditions yet.
            // If there is an annotation or not a CCPS method then can call
            isNotScriptCallable = (method.getAnnotation(ScriptCallable.class) == null
                    && method.toString().contains("net.dorroria."));
            // the method could still be a Proxy method which is in net.dorroria but can still be called
            if (isNotScriptCallable) {
                isNotScriptCallable &= !Proxy.isProxyClass(method.getDeclaringClass());
            }
        }
        return isNotScriptCallable;
    }
}
