/*
 * A list group that also shows a progress panel obtained from PanelFactory, forwarding the task
 * manager and the empty-progress text to it. The text is also kept here and pushed to the panel
 * again on every render. The panel is rendered and appended to the group's output only while it
 * has no view yet.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.PanelFactory;
import net.dorroria.ccps.obj.panel.ProgressPanel;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.tasks.progress.ProgressTaskManager;

public class ProgressListGroup extends ListGroup {

    private ProgressPanel progressPanel = null;
    private String emptyText;

    public ProgressListGroup() {
        progressPanel = PanelFactory.getProgressPanel();
    }

    @ScriptCallable
    public void setProgressTaskManager(ProgressTaskManager progressTaskManager) {
        //Copies the Progress Task Manager to ProgressPanel
        if (progressPanel != null)
            progressPanel.setProgressTaskManager(progressTaskManager);
    }

    @ScriptCallable
    public void setEmptyProgressText(String text) {
        emptyText = text;
        //Copies the empty progress text to ProgressPanel
        if (progressPanel != null)
            progressPanel.setEmptyProgressText(text);
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        Object renderObj = super.render(styles, parentView, parent, renderState, true);
        if (progressPanel != null) {
            progressPanel.setEmptyProgressText(emptyText);
            // Once the panel has a view it is neither rendered nor appended again, so repeated
            // renders of the group add it at most once.
            if (progressPanel.getView() == null)
                addToRenderableObject(renderObj, progressPanel.render(styles, parentView, parent, renderState));
        }
        return renderObj;
    }

    @Override
    public void destroy() {
        super.destroy();
        progressPanel.destroy();
    }
}
