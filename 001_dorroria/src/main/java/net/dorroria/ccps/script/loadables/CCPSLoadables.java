/*
 * Subclasses call addLoadable from initLoadables to record each class in CCPSLoadableFinder.
 */
package net.dorroria.ccps.script.loadables;

public abstract class CCPSLoadables {

	protected final void addLoadable(Class<? extends CCPSLoadable> loadbleClass) {
		CCPSLoadableFinder.classToPackageMap.put(loadbleClass.getSimpleName(), loadbleClass.getPackage().getName());
	}

	protected abstract void initLoadables();

}
