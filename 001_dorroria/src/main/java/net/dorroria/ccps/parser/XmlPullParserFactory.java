/*
 * Hands out parsers through static methods that delegate to whichever subclass instance is stored
 * in IMPL, so IMPL must be assigned before either getXmlPullParser call. Subclasses supply the two
 * creation methods and can wrap an org.xmlpull parser with createdProxiedParser. That method
 * returns a dynamic proxy of the package's XmlPullParser interface: close goes to the given
 * Closeable, getName loses any namespace prefix, and every other call passes through to the
 * wrapped parser.
 */
package net.dorroria.ccps.parser;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlPullParserFactory {
	
	/**
	 * Stays null until a subclass instance is assigned; calling either static getter before then
	 * throws NullPointerException.
	 */
	public static XmlPullParserFactory IMPL = null;
	
	/*
	 * Wrapper Static Methods
	 */
	
	public static XmlPullParser getXmlPullParser(String xmlFile) throws FileNotFoundException, XmlPullParserException {
		return IMPL._getXmlPullParser(xmlFile);
	}
	
	public static XmlPullParser getXmlPullParser(Reader reader) throws XmlPullParserException {
		return IMPL._getXmlPullParser(reader);
	}
	
	/*
	 * Abstract Methods
	 */
	
	abstract protected XmlPullParser _getXmlPullParser(String xmlFile) throws FileNotFoundException, XmlPullParserException;
	
	abstract protected XmlPullParser _getXmlPullParser(Reader reader) throws XmlPullParserException;
	
	/*
	 * Default Methods
	 */
	
	protected XmlPullParser createdProxiedParser(final org.xmlpull.v1.XmlPullParser pullParser, final Closeable closable) {
		// Dispatch is by method name only, so any overload named close or getName gets the same
		// special handling.
		return (XmlPullParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { XmlPullParser.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// close never reaches the wrapped parser; with a null Closeable it does nothing
				// and returns null.
				if ("close".equals(method.getName())) {
					if (closable != null) {
						closable.close();
					}
					
					return null;
				} else if ("getName".equals(method.getName())) {
					Object ret = method.invoke(pullParser, args);
					
					if (ret != null) {
						String name = ret.toString();
						
						// Keeps only what follows the first colon, e.g. "android:text" becomes
						// "text".
						if (name.contains(":"))
							ret = name.substring(name.indexOf(":") + 1);
					}
					
					return ret;
				} else {
					try {
						return method.invoke(pullParser, args);
					}
					catch (InvocationTargetException e) {
						// Unwraps the reflection wrapper so callers see the parser's own
						// XmlPullParserException or IOException.
						throw e.getCause();
					}
				}
			}
		});
	}
	
}
