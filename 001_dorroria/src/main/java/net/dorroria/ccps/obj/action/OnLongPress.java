/*
 * Action subtype whose clone creates a new OnLongPress that shares this one's scripts and flag.
 */
package net.dorroria.ccps.obj.action;

public class OnLongPress extends Action {

	public OnLongPress() { }
	

	@Override
	public OnLongPress clone() throws CloneNotSupportedException {
		OnLongPress action = new OnLongPress();
		super.clonePopulate(action);
		
		return action;
	}

}
