/*
 * Caches reflective lookups of public methods, and of classes by name, in static maps. getMethods
 * tries the exact entry for class, name and parameter types, then the class-wide entry, and only
 * then reflects. An exact getMethod hit is stored as a one-element list; otherwise all public
 * methods are grouped by name under the class-wide key.
 */
package net.dorroria.ccps.script.lua;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ReflectionCache {
	private static final HashMap<MethodCacheKey, HashMap<String, List<MethodWrapper>>> CLASS_METHOD_CACHE = new HashMap<MethodCacheKey, HashMap<String,List<MethodWrapper>>>(); 
	private static final HashMap<String, Class<?>> CLASS_CACHE = new HashMap<String, Class<?>>();
	
	public static List<MethodWrapper> getMethods(Class<?> theClass, String methodName, Class<?>[] parameterTypes){
		MethodCacheKey cacheKey = new MethodCacheKey(theClass, methodName, parameterTypes);
		HashMap<String, List<MethodWrapper>> methodCache = CLASS_METHOD_CACHE.get(cacheKey);
		if(methodCache != null)
			return methodCache.get(methodName);
		// On a miss the same key object becomes class-wide; if that misses too, a fresh exact key
		// is made, so a found method is stored under its exact signature.
		if(cacheKey.fallback()){
			methodCache = CLASS_METHOD_CACHE.get(cacheKey);
			if(methodCache == null){
				cacheKey = new MethodCacheKey(theClass, methodName, parameterTypes);
			}
		}
		if(methodCache == null){
			methodCache = new HashMap<String, List<MethodWrapper>>();
			if(parameterTypes != null){
				try{
					Method method = theClass.getMethod(methodName, parameterTypes);
					List<MethodWrapper> list = new LinkedList<MethodWrapper>();
					list.add(new MethodWrapper(method));
					methodCache.put(methodName, list);
				} catch (Throwable e){
					
				}
				if(methodCache.size() == 0){
					// The exact key maps to null, so later exact lookups still miss and reach the
					// class-wide entry.
					CLASS_METHOD_CACHE.put(cacheKey, null);
					cacheKey = new MethodCacheKey(theClass, null, null);
				}
			}
			if(methodCache.size() == 0){
				Method[] methods = theClass.getMethods();
				for(Method method :methods){
					List<MethodWrapper> list = methodCache.get(method.getName());
					if(list == null){
						list = new LinkedList<MethodWrapper>();
						methodCache.put(method.getName(), list);
					}
					list.add(new MethodWrapper(method));
				}
			}
			CLASS_METHOD_CACHE.put(cacheKey, methodCache);
			
		}
		// Null when the class has no public method of that name; overloads share one list.
		return methodCache.get(methodName);
	}
	
	public static Class<?> getClass(String theClass) throws ClassNotFoundException{
		Class<?> curClass = CLASS_CACHE.get(theClass);
		if(curClass == null){
			curClass = ReflectionCache.class.getClassLoader().loadClass(theClass);
			CLASS_CACHE.put(theClass, curClass);
		}
		return curClass;
	}

}
