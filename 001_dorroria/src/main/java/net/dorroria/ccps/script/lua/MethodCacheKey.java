/*
 * Acts as the HashMap key in ReflectionCache, either exact (class, method name and parameter
 * types) or class-wide (class only). A key built with null parameter types, or one changed by
 * fallback, ignores the method name in hashCode and equals, so every lookup for that class shares
 * one entry. main times repeated ReflectionCache lookups over the public methods of three classes.
 */
package net.dorroria.ccps.script.lua;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.obj.screen.Screen;

class MethodCacheKey {
	private Class<?> theClass;
	private String method;
	private Class<?>[] parameterTypes;
	
	public MethodCacheKey(Class<?> theClass, String method, Class<?>[] parameterTypes){
		this.theClass = theClass;
		if(parameterTypes != null){
			this.method = method;
			this.parameterTypes= parameterTypes;
		}
	}
	
	/**
	 * Turns an exact key into the class-wide key in place and reports whether it changed; a key
	 * already stored in a map would no longer be found after this, because its hash changes.
	 */
	public boolean fallback(){
		if(parameterTypes != null){
			this.method = null;
			this.parameterTypes= null;
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 31+theClass.hashCode();
		if(parameterTypes != null){
			result = prime * result + method.hashCode();
			result = prime * result + Arrays.hashCode(parameterTypes);
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj){
		MethodCacheKey other = (MethodCacheKey) obj;
		if(parameterTypes != null){
			if (other.parameterTypes == null)
				return false;
			if(parameterTypes.length != other.parameterTypes.length)
				return false;
			// Class objects are compared by identity, the same as Class.equals.
			for(int i = 0;i < parameterTypes.length; i++){
				if(parameterTypes[i] != other.parameterTypes[i])
					return false;
			}
			if(!method.equals(other.method))
				return false;
		} else if(other.parameterTypes != null)
			return false;
		if(theClass != other.theClass)
			return false;
		return true;
	}
	
	public static void main(String[] args) throws Exception{
		List<MethodCacheKey> keys = new LinkedList<MethodCacheKey>();
		for(Class<?> clazz :new Class[]{ListItem.class,Screen.class,GeoPackageManager.class}){
			Method[] methods = clazz.getMethods();
			for(Method method:methods){
				keys.add(new MethodCacheKey(clazz,method.getName(),method.getParameterTypes()));
			}
		}
		for(MethodCacheKey key: keys){
			ReflectionCache.getMethods(key.theClass, key.method, key.parameterTypes);
		}
		long start = System.currentTimeMillis();
		for(int i = 0;i < 500000;i++){
			for(MethodCacheKey key: keys){
				ReflectionCache.getMethods(key.theClass, key.method, key.parameterTypes);
			}
		}
		System.out.println(System.currentTimeMillis() - start+"ms");
		
	}
}
