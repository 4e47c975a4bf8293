package net.dorroria.ccps.obj;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.Display;

/**
 * Represents a GUI component
 */
public abstract class Component {

	/**
	 * Unique component id
	 */
	private String id;

	/**
	 * Component class, used by the css in the style file
	 */
	private String styleClass;

	/**
	 * @return the unique identifier
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		setId(id, false);
	}

	/**
	 * @param id component id
	 * @param isClone whether the component is a clone or the original
	 */
	protected void setId(String id, boolean isClone) {
		// Only non-clone ids are registered with Display, so a clone sharing an id does not
		// replace the original there.
		this.id = id;
		if(!isClone) {
			Display.putComponent(this);
		}
	}

	/**
	 * @return getStyleClass
	 */
	public String getStyleClass() {
		return this.styleClass;
	}

	/**
	 * @param styleClass the styleClass to set
	 */
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}
	
	/**
	 * Sets the style class string value
	 * @param styleClass style class value
	 */
	@ScriptCallable
	public void setClass(String styleClass) {
		setStyleClass(styleClass);
	}
	
	/**
	 * Adds a style class string
	 * @param styleClass class to add to existing styleClass
	 */
	@ScriptCallable
	public void addClass(String styleClass) {
		String currentStyleClass = this.getStyleClass();
		if(currentStyleClass == null) {
			this.setClass(styleClass);
		} else {
			// Classes are space-separated and not checked for duplicates: "a" plus "a" gives "a
			// a".
			currentStyleClass = currentStyleClass + " " + styleClass;
			this.setClass(currentStyleClass);
		}
	}

	/**
	 * @param component
	 *			the component to populate
	 */
	protected void clonePopulate(Component component){
		// isClone is true so the copy keeps the id without being registered with Display.
		component.setId(this.id, true);
		component.setStyleClass(this.styleClass);
	}

	/**
	 * Determines if we contain a component of the specified type within our hierarchy
	 * @param type the component type to look for
	 * @return whether component of that type was found
	 */
	public boolean containsComponentOfType(Class<?> type) {
		// Check our type
		if (type.isAssignableFrom(getClass())) {
			// isAssignableFrom also matches subclasses of type, not just the exact class.
			return true;
		}
		
		// If not, check inner components, if we have any
		if (this instanceof HasInnerComponents) {
			List<Component> innerComponents = ((HasInnerComponents) this).getInnerComponents();
			if (innerComponents != null && !innerComponents.isEmpty()) {
				// This is a depth-first search that returns at the first match. A null or empty
				// child list counts as no match.
				for (Component c : innerComponents) {
					if (c.containsComponentOfType(type)) {
						return true;
					}
				}
			}
		}
		
		// If we are here, nothing was found
		return false;
	}
	
	/**
	 * Anything that inherits from Component must implement reload, to update the
	 * content from data model
	 */
	@ScriptCallable
	public abstract void reload();
}
