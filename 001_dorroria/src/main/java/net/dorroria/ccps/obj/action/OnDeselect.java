/*
 * Action subtype; clone returns a new OnDeselect whose fields are copied by clonePopulate.
 */
package net.dorroria.ccps.obj.action;

public class OnDeselect extends Action {

	public OnDeselect() { }
	

	@Override
	public OnDeselect clone() throws CloneNotSupportedException {
		OnDeselect action = new OnDeselect();
		super.clonePopulate(action);
		
		return action;
	}

}
