/*
 * Action subtype; clone makes a new OnAdd and copies the shared fields.
 */
package net.dorroria.ccps.obj.action;

public class OnAdd extends Action {

	@Override
	public OnAdd clone() throws CloneNotSupportedException {

		OnAdd action = new OnAdd();
		super.clonePopulate(action);
		
		return action;
	}
}
