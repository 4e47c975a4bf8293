package net.dorroria.ccps.obj.layout;

/**
 * Shows one screen at a time; screenId is the screen on show (null until set). Rendering is left to subclasses.
 */
public abstract class SinglePanelLayout extends AbstractLayout {

    private String screenId;

    public String getScreenId() {
        return screenId;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }
}
