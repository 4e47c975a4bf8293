/*
 * Action subtype whose clone returns a new OnForeground with script and condition references
 * copied.
 */
package net.dorroria.ccps.obj.action;

public class OnForeground extends Action {

    @Override
    public OnForeground clone() throws CloneNotSupportedException {
        OnForeground action = new OnForeground();
        super.clonePopulate(action);

        return action;
    }
}
