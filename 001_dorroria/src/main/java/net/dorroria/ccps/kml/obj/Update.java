/*
 * Holds the target href of an update, which is null until setTargetHref is called.
 */
package net.dorroria.ccps.kml.obj;

public class Update {

    private String targetHref = null;

    public Update() {
    }

    public String getTargetHref() {
        return targetHref;
    }

    public void setTargetHref(String targetHref) {
        this.targetHref = targetHref;
    }
}
