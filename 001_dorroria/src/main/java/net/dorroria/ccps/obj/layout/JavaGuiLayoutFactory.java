/*
 * JavaFX implementation of LayoutFactory; it returns a fresh single-panel or left/right split
 * layout on each call.
 */
package net.dorroria.ccps.obj.layout;

public class JavaGuiLayoutFactory extends LayoutFactory {

	@Override
	protected LeftRightSplitPanelLayout _getLeftRightSplitPanelLayout() {
		return new JavaGuiLeftRightSplitPanelLayout();
	}

	@Override
	protected SinglePanelLayout _getSinglePanelLayout() {
		return new JavaGuiSinglePanelLayout();
	}
}
