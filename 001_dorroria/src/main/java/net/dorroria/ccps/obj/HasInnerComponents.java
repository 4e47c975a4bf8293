package net.dorroria.ccps.obj;

import java.util.List;

/**
 * All components that may contain other components will implement the
 * HasInnerComponents interface
 */
public interface HasInnerComponents {
	/**
	 * Returning the list of children components that can be contained by the
	 * particular component
	 * 
	 * @return list of inner components
	 */
	public List<Component> getInnerComponents();
}
