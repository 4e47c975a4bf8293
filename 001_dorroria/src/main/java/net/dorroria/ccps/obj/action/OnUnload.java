/*
 * Action subtype whose clone builds a new OnUnload filled in by clonePopulate.
 */
package net.dorroria.ccps.obj.action;

public class OnUnload extends Action {

    @Override
    public OnUnload clone() throws CloneNotSupportedException {

        OnUnload action = new OnUnload();
        super.clonePopulate(action);

        return action;
    }
}
