/*
 * Evaluates script syntax nodes and, through executeMethod, calls a Java method by reflection for
 * a script. The receiver node resolves to a class or an object, each argument node is executed
 * once, and ReflectionCache supplies candidate methods by name. Candidates are tried in order. A
 * process-wide static argument may be prepended, and mismatched arguments are coerced to Boolean,
 * String or a boxed number. The first candidate whose arguments all fit is invoked, and any
 * failure is logged and yields null.
 */
package net.dorroria.ccps.script.lua;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.NumberUtils;
import net.dorroria.ccps.script.ObjectUtils;

public abstract class Statement {
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Shared by every Statement and set through setStaticArgument; it is injected as a hidden
     * first argument into any candidate whose first parameter type is exactly this object's class.
     */
    private static Object staticArgument = null;

    public static void setStaticArgument(Object obj) {
        staticArgument = obj;
    }

    public abstract Object execute( Object self, HashMap<String, Object> localVariables );
    
    /**
     * Execute a java method
     */
    public Object executeMethod( Object self, Statement receiver, String methodName, List<Statement> arguments, HashMap<String, Object> localVariables ) {
        try {
            Class<?> loadedClass = null;
            Object instance = null;
            // A string literal receiver names a class. If ObjectUtils.createObjectOrClass yields a
            // Class, the call is static with a null instance; if it yields an object, that
            // object's class is searched; if it yields null, loadedClass stays null and the method
            // returns null without logging.
            if( receiver instanceof StringConstant ) {
                StringConstant constant = (StringConstant) receiver;
                String className = constant.execute(self, localVariables);
                Object obj = ObjectUtils.createObjectOrClass( className );
                if ( obj != null ) {
                    if ( obj instanceof Class ) {
                        loadedClass = (Class<?>) obj;
                    } else {
                        instance = obj;
                        loadedClass = instance.getClass();
                    }
                }
            } else {
                Object returnedObject = receiver.execute(self, localVariables);
                if( returnedObject != null) {
                    loadedClass = returnedObject.getClass();
                    instance = returnedObject;
                } else {
                    LOG.warn(Statement.class, "Returned object is null for " + receiver.toString() + " in " + receiver.toString() + ":" + methodName);
                }
            }
            ArrayList<String> warnings = null;
            if( loadedClass != null ) {
                Object[] objects = new Object[arguments.size()];
                Class<?>[] parameterTypes = new Class<?>[arguments.size()];
                boolean attemptMethodLookup = true;
                // Arguments are evaluated once, before any candidate is examined, and the same
                // values are reused for every candidate.
                for(int i = 0; i < objects.length; i++) {
                    objects[i] = arguments.get(i).execute(self, localVariables);
                    // A null argument has no class, so its slot in parameterTypes stays null and
                    // the lookup below is not narrowed by type.
                    if( objects[i] == null ) {
                        attemptMethodLookup = false;
                    } else {
                        parameterTypes[i] = objects[i].getClass();
                    }
                }
                List<MethodWrapper> methods = ReflectionCache.getMethods(loadedClass, methodName, attemptMethodLookup ? parameterTypes : null);
                if( methods != null ) {
                    for(MethodWrapper methodWrapper : methods) {
                        boolean foundMethod = true;
                        Method method = methodWrapper.getMethod();
                        Class<?>[] paramTypes = methodWrapper.getParameterTypes();
                        Object staticArg = null;
                        // The match uses exact class equality, not assignability. Example: with a
                        // static argument of class C, a candidate m(C, String) called from a
                        // script with one argument counts as taking two and receives the static
                        // argument first.
                        if( paramTypes.length > 0 && staticArgument != null && paramTypes[0].equals(staticArgument.getClass()) ) {
                            staticArg = staticArgument;
                        }
                        // Candidates whose parameter count differs from the argument count (plus
                        // one when the static argument applies) are skipped without a warning.
                        if( paramTypes.length == (staticArg != null ? arguments.size() + 1 : arguments.size()) ) {
                            // The call still proceeds after this error is logged.
                            if( methodWrapper.isNotScriptCallable() ) {
                                LOG.error(ScriptCallable.class, "Calling non ScriptCallable method from script: " + method);
                            }
                            Object[] curObjects = objects;
                            // A new array is built so that objects, which is shared with the
                            // following candidates, keeps its original layout.
                            if( staticArg != null && curObjects.length == arguments.size() ) {
                                Object[] originalObjects = curObjects;
                                curObjects = new Object[arguments.size() + 1];
                                curObjects[0] = staticArg;
                                for(int i = 1; i < curObjects.length; i++) {
                                    curObjects[i] = originalObjects[i-1];
                                }
                            }
                            for( int i = 0; i < paramTypes.length; i++ ) {
                                // Nulls and already assignable values pass unchanged. Without a
                                // static argument, curObjects is the same array as objects, so any
                                // coerced value written here is also what later candidates see.
                                if( curObjects[i] != null && !paramTypes[i].isAssignableFrom( curObjects[i].getClass() ) ) {
                                    boolean showWarning = true;
                                    // The value becomes true only when its text is exactly "true"
                                    // or "1"; Integer 0 or "yes" becomes false, and no warning is
                                    // raised.
                                    if( paramTypes[i].isAssignableFrom( Boolean.class) ) {
                                        String s = curObjects[i].toString();
                                        if( "true".equals(s) || "1".equals(s)) {
                                            curObjects[i] = true;
                                        } else {
                                            curObjects[i] = false;
                                        }
                                        showWarning = false;
                                    } else if( paramTypes[i].isAssignableFrom( String.class) ) {
                                        String s = curObjects[i].toString();
                                        curObjects[i] = s;
                                        showWarning = false;
                                    } else {
                                        // Numeric text is parsed into the first of Integer, Double
                                        // or Long that the parameter accepts, and a parse failure
                                        // leaves the warning pending. Example: "42" for an Integer
                                        // parameter becomes Integer 42. A primitive parameter
                                        // accepts none of these boxed classes, so such a value is
                                        // left as it was.
                                        String objStr = curObjects[i].toString();
                                        if( NumberUtils.isParsable( objStr ) ) {
                                            Integer integer;
                                            if( showWarning && paramTypes[i].isAssignableFrom( Integer.class) ) {
                                                try {
                                                    integer = Integer.parseInt(objStr);
                                                    curObjects[i] = integer;
                                                    showWarning = false;
                                                } catch( Exception exc ) {}
                                            }
                                            if( showWarning && paramTypes[i].isAssignableFrom( Double.class) ) {
                                                try {
                                                    Double doub = Double.parseDouble(objStr);
                                                    curObjects[i] = doub;
                                                    showWarning = false;
                                                } catch( Exception exc ) {}
                                            }
                                            if( showWarning && paramTypes[i].isAssignableFrom( Long.class) ) {
                                                try {
                                                    Long longVal = Long.parseLong(objStr);
                                                    curObjects[i] = longVal;
                                                    showWarning = false;
                                                } catch( Exception exc ) {}
                                            }
                                        }
                                    }
                                    // With a boxed value, isAssignableFrom fails for primitive
                                    // parameters. Integer to int or long, Long to long, Double to
                                    // double and Boolean to boolean are therefore let through for
                                    // Method.invoke to unbox. Any other mismatch records a warning
                                    // and rejects this candidate.
                                    if( showWarning && !( (curObjects[i].getClass().equals(Integer.class) && (paramTypes[i].getName().equals("int") || paramTypes[i].getName().equals("long"))) || 
                                            (curObjects[i].getClass().equals(Long.class) && paramTypes[i].getName().equals("long")) || 
                                            (curObjects[i].getClass().equals(Double.class) && (paramTypes[i].getName().equals("double"))) || 
                                            (curObjects[i].getClass().equals(Boolean.class) && (paramTypes[i].getName().equals("boolean"))) 
                                            ) ) {
                                        if( warnings == null ) {
                                            warnings = new ArrayList<String>();
                                        }
                                        warnings.add( "Wrong parameter type. Found: "+curObjects[i].getClass()+" Needed: "+paramTypes[i]+" ["+toString()+"]" );
                                        foundMethod = false;
                                    }
                                }
                            }
                            if( foundMethod ) {
                                // Suppresses Java language access checks, so the invocation does
                                // not fail on access grounds.
                                if( !method.isAccessible() ) {
                                    method.setAccessible(true);
                                }
                                // When the receiver named a class, instance is null, so only a
                                // static method can succeed. The first successful invocation ends
                                // the search, and its result, possibly null, is returned.
                                Object returnVal = method.invoke( instance, curObjects );
                                return returnVal;
                            }
                        }
                    }
                }
            } else {
                return null;
            }
            // Warnings are logged only when no candidate was invoked, so a type mismatch on one
            // overload stays silent if a later overload succeeds.
            if( warnings != null && warnings.size() > 0  ) {
                for(String warning : warnings) {
                    LOG.warn(Statement.class, warning);
                }
            }
            // Reached when no candidate exists and also when every candidate was rejected by count
            // or type.
            LOG.warn(Statement.class, "Failed to run function because it could not be located. ["+toString()+"] Class: "+loadedClass.toString());
        } catch(Exception e) {
            // An exception thrown by the invoked method arrives wrapped, so its cause is reported
            // instead.
            if( e instanceof InvocationTargetException) {
                // Unwrap the exception
                LOG.errorShowAlert(Statement.class, "Failed to run function due to exception: "+toString(), ((InvocationTargetException)e).getCause());
            } else {
                 LOG.errorShowAlert(Statement.class, "Failed to run function due to exception: "+toString(), e);
            }
        }
        return null;
    }
}
