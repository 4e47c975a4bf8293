/*
 * Action subtype whose clone builds a fresh OnDelete through clonePopulate in Action.
 */
package net.dorroria.ccps.obj.action;

public class OnDelete extends Action {

    @Override
    public OnDelete clone() throws CloneNotSupportedException {

        OnDelete action = new OnDelete();
        super.clonePopulate(action);

        return action;
    }
}
