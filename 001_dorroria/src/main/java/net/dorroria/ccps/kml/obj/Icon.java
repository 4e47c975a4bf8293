/*
 * Holds an icon's href, which is null until setHREF is called.
 */
package net.dorroria.ccps.kml.obj;

public class Icon {

    private String href;

    public Icon() {
    }

    public String getHREF() {
        return href;
    }

    public void setHREF(String HREF) {
        this.href = HREF;
    }
}
