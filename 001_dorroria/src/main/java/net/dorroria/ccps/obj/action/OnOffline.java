/*
 * Action subtype whose clone builds a fresh OnOffline carrying the same script, condition and
 * asynchronous flag.
 */
package net.dorroria.ccps.obj.action;

public class OnOffline extends Action {

    public OnOffline() {}

    @Override
    public OnOffline clone() throws CloneNotSupportedException {
        OnOffline action = new OnOffline();
        super.clonePopulate(action);

        return action;
    }
}
