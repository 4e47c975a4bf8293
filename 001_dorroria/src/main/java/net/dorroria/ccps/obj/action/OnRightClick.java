/*
 * Action subtype; clone creates a new OnRightClick and copies the script, condition and flag.
 */
package net.dorroria.ccps.obj.action;

public class OnRightClick extends Action{

	public OnRightClick() { }
	

	@Override
	public OnRightClick clone() throws CloneNotSupportedException {
		OnRightClick action = new OnRightClick();
		super.clonePopulate(action);
		
		return action;
	}

}
