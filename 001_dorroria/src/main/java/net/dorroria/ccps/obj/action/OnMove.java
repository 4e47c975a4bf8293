/*
 * Action subtype; clone returns a new OnMove populated by Action.clonePopulate.
 */
package net.dorroria.ccps.obj.action;

public class OnMove extends Action {

	public OnMove() { }
	

	@Override
	public OnMove clone() throws CloneNotSupportedException {

		OnMove action = new OnMove();
		super.clonePopulate(action);
		
		return action;
	}

}
