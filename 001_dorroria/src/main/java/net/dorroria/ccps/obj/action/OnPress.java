/*
 * Action subtype whose clone makes a new OnPress filled in by clonePopulate.
 */
package net.dorroria.ccps.obj.action;

public class OnPress extends Action {

	public OnPress() {}
	

	@Override
	public OnPress clone() throws CloneNotSupportedException {
		OnPress action = new OnPress();
		super.clonePopulate(action);
		
		return action;
	}

}
