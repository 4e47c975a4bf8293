package net.dorroria.ccps.script;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.script.loadables.CCPSLoadableFinder;
import net.dorroria.ccps.script.lua.LuaParser;
import net.dorroria.ccps.script.lua.ReflectionCache;

public class ObjectUtils implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * Keyed by the short class name as passed in. Entries are never removed. A class without a
     * usable constructor is cached too, so later calls keep returning the Class.
     */
    private static HashMap<String, ClassConstructor> CLASS_CONSTRUCTOR_CACHE = new HashMap<String, ClassConstructor>();


    /**
     * Compares two objects for equality; two nulls are considered equal.
     * @param first
     * @param second
     * @return true if both are null or first equals second
     */
    @ScriptCallable
    public static boolean isEqual(Object first, Object second) {
        if (first == null && second == null) {
            return true;
        } else if (first != null && first.equals(second)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if obj is of the type String.
     */
    @ScriptCallable
    public static boolean isString(Object obj) {
        if (obj instanceof String) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if obj is of the type String.
     */
    @ScriptCallable
    public static boolean stringToObject(Object obj) {
        // Performs no conversion and returns exactly what isString returns.
        if (obj instanceof String) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This function returns true if obj is of the type Date or SQL Date, or is a string that parses as an SQLite date.
     */
    @ScriptCallable
    public static boolean isDate(Object obj) {
        if (obj instanceof Date || obj instanceof java.sql.Date) {
            return true;
        }
        if (obj instanceof String) {
            // A string counts only when DateUtils.fromSQLiteString gives back a Date. A null
            // result fails the instanceof test.
            Date date = DateUtils.fromSQLiteString((String) obj);
            if (date instanceof Date || date instanceof java.sql.Date) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if obj is a Number and false otherwise.
     * @param obj: object to be tested
     * @param convert: true/false - if this parameter is true and obj is a string the method will attempt to convert it to a double.
     * @return boolean - true or false
     */
    @ScriptCallable
    public static boolean isNumber(Object obj, boolean convert) {
        try {
            // Double.valueOf never returns null; the comparison only forces the parse. With
            // convert false, a string is always false. Accepted text includes "NaN" and "1e3".
            if (obj instanceof Number || (convert && obj instanceof String && Double.valueOf((String) obj) != null)) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * returns true if obj is not nil and if obj is an instance of className. The package for the class
     * is located via CCPSLoadableFinder.
     */
    @ScriptCallable
    public static boolean instanceOf(Object obj, String className) {
        try {
            if(obj == null) return false;
            Class<?> clazz;
            String packageName;

            // The package is looked up on every call; nothing here is cached, unlike
            // createObjectOrClass.
            packageName = CCPSLoadableFinder.getPackage(className);
            if (className != null && packageName != null) {
                clazz = ReflectionCache.getClass(packageName + "." + className);
                return clazz.isInstance(obj);
            } else {
                return false;
            }
        } catch (Throwable t) {
            // Any failure, including an unknown class name, is logged and reported as false.
            LOG.error(ObjectUtils.class, t.getMessage(), t);
            return false;
        }
    }

    /**
     * Creates an object of the given class and returns it or nil if it does not exist. If a class is given to it then nil
     * will be returned.
     *
     * @param className - the name of the class. The package name of the class is located via CCPSLoadableFinder.
     * @return instantiated object
     */
    @ScriptCallable
    public static Object createObject(String className) {
        Object obj = createObjectOrClass(className);
        // A Class comes back when the class is abstract or has no public no-argument constructor.
        if(obj != null && obj instanceof Class<?>) {
            // The user wanted an instance but got a class instead.
            return null;
        } else {
            return obj;
        }
    }

    /**
     * Same as createObject() but will return a class of type className if it exists rather than just nil if there is no constructor.
     * @param className - the name of the class
     * @return instantiated object or class
     */
    public static Object createObjectOrClass(String className) {
        try {
            ClassConstructor classConstructor = null;
            // On a cache hit the package lookup and constructor search are skipped.
            classConstructor = CLASS_CONSTRUCTOR_CACHE.get(className);
            if (classConstructor == null) {
                Class<?> loadedClass;
                String packageName;
                packageName = CCPSLoadableFinder.getPackage(className);
                if (packageName == null) {
                    LOG.warn(LuaParser.class, "Failed to locate class package name, for class: " + className);
                }
                loadedClass = ReflectionCache.getClass(packageName + "." + className);
                classConstructor = new ClassConstructor(loadedClass);
                // Cached before the constructor search. The entry is filled in below, so later
                // hits see the same result.
                CLASS_CONSTRUCTOR_CACHE.put(className, classConstructor);
                if (!Modifier.isAbstract(loadedClass.getModifiers())) {
                    Constructor<?>[] constructors;
                    constructors = loadedClass.getConstructors();
                    for (Constructor<?> constructor : constructors) {
                        if (Modifier.isPublic(constructor.getModifiers()) && constructor.getParameterTypes().length == 0) {
                            classConstructor.setTheConstructor(constructor);
                            break;
                        }
                    }
                }
            }
            if (classConstructor == null) {
                return null;
            }
            // A new instance is created on every call. Exceptions thrown by the constructor are
            // caught below, logged with an alert, and give null.
            return classConstructor.getTheConstructor() != null ? classConstructor.getTheConstructor().newInstance() : classConstructor.getTheClass();
        } catch (Exception e) {
            LOG.errorShowAlert(ObjectUtils.class, "Failed to createObject to exception: ", e);
            return null;
        }
    }

}
