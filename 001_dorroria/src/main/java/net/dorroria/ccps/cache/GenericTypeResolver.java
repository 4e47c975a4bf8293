/*
 * Extracts the Class arguments of a parameterized type, which the serializer uses to find element,
 * key and value classes of collections and maps. For a Class it inspects only the first generic
 * interface the class declares. For a Type it keeps only arguments that are plain classes and
 * returns null when none are left.
 */
package net.dorroria.ccps.cache;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GenericTypeResolver {

    public static Class<?> getTypeClass(Class<?> clazz) {
        Class<?>[] classes = getTypeClasses(clazz);
        return classes != null && classes.length > 0 ? classes[0] : null;
    }

    public static Class<?>[] getTypeClasses(Class<?> clazz) {
        Type[] types = clazz.getGenericInterfaces();
        if (types == null || types.length == 0) {
            return null;
        }
        Type type = types[0];
        return getTypeClasses(type);
    }

    public static Class<?> getTypeClass(Type type) {
        Class<?>[] classes = getTypeClasses(type);
        return classes != null && classes.length > 0 ? classes[0] : null;
    }

    public static Class<?>[] getTypeClasses(Type type) {
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            if (types == null || types.length == 0) {
                return null;
            }
            List<Class<?>> classes = new ArrayList<Class<?>>();
            // Example: Map<String, Integer> gives [String, Integer], while List<T> gives null
            // because T is a type variable, not a Class.
            for (Type t : types) {
                if (t instanceof Class<?>) {
                    classes.add((Class<?>) t);
                }
            }
            if (!classes.isEmpty()) {
                return classes.toArray(new Class<?>[classes.size()]);
            }
        }
        return null;
    }
}
