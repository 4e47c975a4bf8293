/*
 * Turns script text such as CountStringList(name) into a Function instance. The whole text must
 * match funcPattern. The name before the bracket is loaded as a class from this same package. The
 * comma-separated argument names are trimmed and stored on the instance.
 */
package net.dorroria.ccps.geopackage.layers.valuechange;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionFactory
{

	private static final String packageName = FunctionFactory.class.getPackage().getName();
	/**
	 * Group 1 is the function name and group 2 the argument text. Inside the brackets only
	 * letters, digits, spaces, double quotes, underscores, commas and dots are accepted.
	 */
	private static final Pattern funcPattern = Pattern.compile("([a-zA-Z0-9]+)\\(([ \"_,.a-zA-Z0-9]+)\\)");

	public static Function getFunction(String script) throws InstantiationException, ClassNotFoundException, IllegalAccessException
	{
		Matcher m = funcPattern.matcher(script);

		if (m.matches() && m.group(1) != null)
		{
			String methodName = m.group(1).trim();
			String[] paramNames = sanitize(m.group(2).split(","));

			ClassLoader classLoader = FunctionFactory.class.getClassLoader();
			// An unknown name throws ClassNotFoundException; the class also needs an accessible
			// no-argument constructor.
			Class<?> clazz = classLoader.loadClass(packageName + "." + methodName);
			// A loaded class that does not implement Function fails here with ClassCastException.
			Function function = (Function) clazz.newInstance();
			Method[] methods = clazz.getDeclaredMethods();
			Method method = null;
			for (Method mt : methods)
			{
				// CountStringList declares call with one parameter, so for it only a single
				// argument name matches. Any other count ends in the InstantiationException below.
				if ("call".equals(mt.getName()) && mt.getParameterTypes().length == paramNames.length)
				{
					method = mt;
					function.setInputParamNames(paramNames);
				}

			}
			if (method == null)
			{
				throw new InstantiationException(methodName + " not found ");
			}
			return function;
		}
		throw new InstantiationException("Method call not found in : " + script);
	}

	private static String[] sanitize(String[] split)
	{
		if (split != null)
		{
			for (int i = 0; i < split.length; i++)
			{
				if (split[i] != null)
				{
					split[i] = split[i].trim();
				}
			}
		}
		return split;
	}

	/**
	 * Returns the first method declared on the Function interface with that name, or null.
	 */
	Method getMethod(String methodName)
	{
		for (Method m : Function.class.getDeclaredMethods())
		{
			if (m.getName().equals(methodName))
			{
				return m;
			}
		}
		return null;
	}
}
