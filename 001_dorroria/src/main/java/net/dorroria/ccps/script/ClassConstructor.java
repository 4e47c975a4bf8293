package net.dorroria.ccps.script;

import java.lang.reflect.Constructor;

/**
 * Pairs a class with the constructor chosen for it; theConstructor is null until setTheConstructor
 * is called.
 */
class ClassConstructor {

	/**
	 * the class object that this holds
	 */
	private Class<?> theClass;
	/**
	 * the constructor that will be used for instantiation
	 */
	private Constructor<?> theConstructor;

	/**
	 * constructor
	 * 
	 * @param theClass
	 */
	public ClassConstructor(Class<?> theClass) {
		this.theClass = theClass;
	}

	/**
	 * @return the theConstructor
	 */
	public Constructor<?> getTheConstructor() {
		return theConstructor;
	}

	/**
	 * @param theConstructor
	 *            the theConstructor to set
	 */
	public void setTheConstructor(Constructor<?> theConstructor) {
		this.theConstructor = theConstructor;
	}

	/**
	 * @return the theClass
	 */
	public Class<?> getTheClass() {
		return theClass;
	}
}
