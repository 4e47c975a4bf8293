/*
 * Action subtype; clone builds a new OnSelect populated through Action.clonePopulate.
 */
package net.dorroria.ccps.obj.action;

public class OnSelect extends Action {

	public OnSelect() { }
	

	@Override
	public OnSelect clone() throws CloneNotSupportedException {

		OnSelect action = new OnSelect();
		super.clonePopulate(action);
		
		return action;
	}

}
