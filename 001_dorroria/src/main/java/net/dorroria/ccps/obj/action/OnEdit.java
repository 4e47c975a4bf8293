/*
 * Action subtype; clone copies script, condition and flag into a new OnEdit.
 */
package net.dorroria.ccps.obj.action;

public class OnEdit extends Action {

	@Override
	public OnEdit clone() throws CloneNotSupportedException {
		OnEdit action = new OnEdit();
		super.clonePopulate(action);
		
		return action;
	}

}
