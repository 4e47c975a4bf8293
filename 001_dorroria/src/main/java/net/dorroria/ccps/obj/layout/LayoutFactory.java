/*
 * Static access point for platform layouts. IMPL must be assigned before either getter is called,
 * and each getter delegates to that instance's protected creation method.
 */
package net.dorroria.ccps.obj.layout;

public abstract class LayoutFactory {

    public static LayoutFactory IMPL;

    public static LeftRightSplitPanelLayout getLeftRightSplitPanelLayout() {
        return IMPL._getLeftRightSplitPanelLayout();
    }

    protected abstract LeftRightSplitPanelLayout _getLeftRightSplitPanelLayout();


    public static SinglePanelLayout getSinglePanelLayout() {
        return IMPL._getSinglePanelLayout();
    }

    protected abstract SinglePanelLayout _getSinglePanelLayout();
}
