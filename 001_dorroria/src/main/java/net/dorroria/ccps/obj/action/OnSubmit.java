/*
 * Action subtype whose clone returns a new OnSubmit with the same script, condition and flag.
 */
package net.dorroria.ccps.obj.action;

public class OnSubmit extends Action {

	public OnSubmit() { }

    @Override
    public OnSubmit clone() throws CloneNotSupportedException {

        OnSubmit action = new OnSubmit();
        super.clonePopulate(action);

        return action;
    }
}
