/*
 * Base for layouts that hold two screens, storing the left and right screen ids for subclasses to
 * use; both are null until set.
 */
package net.dorroria.ccps.obj.layout;

public abstract class LeftRightSplitPanelLayout extends AbstractLayout {

    private String leftScreenId;
    private String rightScreenId;

    public String getLeftScreenId() {
        return leftScreenId;
    }

    public void setLeftScreenId(String screenId) {
        this.leftScreenId = screenId;
    }

    public String getRightScreenId() {
        return rightScreenId;
    }

    public void setRightScreenId(String screenId) {
        this.rightScreenId = screenId;
    }

}
