/*
 * Action subtype whose clone returns a fresh OnRotate sharing this one's scripts.
 */
package net.dorroria.ccps.obj.action;

public class OnRotate extends Action {

    @Override
    public OnRotate clone() throws CloneNotSupportedException {

        OnRotate action = new OnRotate();
        super.clonePopulate(action);

        return action;
    }
}
