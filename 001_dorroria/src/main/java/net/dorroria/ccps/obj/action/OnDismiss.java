/*
 * Action subtype whose clone makes a fresh OnDismiss sharing this one's scripts.
 */
package net.dorroria.ccps.obj.action;

public class OnDismiss extends Action {

    @Override
    public OnDismiss clone() throws CloneNotSupportedException {
        OnDismiss action = new OnDismiss();
        super.clonePopulate(action);

        return action;
    }
}
