/*
 * Action subtype; clone returns a new OnOnline that references the same script and condition.
 */
package net.dorroria.ccps.obj.action;

public class OnOnline extends Action {

    public OnOnline() {}

    @Override
    public OnOnline clone() throws CloneNotSupportedException {
        OnOnline action = new OnOnline();
        super.clonePopulate(action);

        return action;
    }
}
