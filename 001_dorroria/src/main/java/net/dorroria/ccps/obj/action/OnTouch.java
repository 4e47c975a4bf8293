/*
 * Action subtype; clone creates a fresh OnTouch that shares this instance's script references.
 */
package net.dorroria.ccps.obj.action;

public class OnTouch extends Action {

	public OnTouch() { }

    @Override
    public OnTouch clone() throws CloneNotSupportedException {

        OnTouch action = new OnTouch();
        super.clonePopulate(action);

        return action;
    }
}
