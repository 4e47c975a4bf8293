/*
 * Action subtype whose clone builds a new OnBackground and copies script, condition and
 * asynchronous flag.
 */
package net.dorroria.ccps.obj.action;

public class OnBackground extends Action {

	public OnBackground() { }

    @Override
    public OnBackground clone() throws CloneNotSupportedException {

        OnBackground action = new OnBackground();
        super.clonePopulate(action);

        return action;
    }
}
