/*
 * Action subtype; clone builds a new OnLoad and fills it from this instance via clonePopulate.
 */
package net.dorroria.ccps.obj.action;

public class OnLoad extends Action {

    public OnLoad() { }

    @Override
    public OnLoad clone() throws CloneNotSupportedException {

        OnLoad action = new OnLoad();
        super.clonePopulate(action);

        return action;
    }
}
