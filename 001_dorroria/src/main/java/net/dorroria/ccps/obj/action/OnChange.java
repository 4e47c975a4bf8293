/*
 * Action subtype; clone returns a new OnChange sharing the same script, condition and flag.
 */
package net.dorroria.ccps.obj.action;

public class OnChange extends Action {

	public OnChange() { }

    @Override
    public OnChange clone() throws CloneNotSupportedException {
        OnChange action = new OnChange();
        super.clonePopulate(action);

        return action;
    }
}
