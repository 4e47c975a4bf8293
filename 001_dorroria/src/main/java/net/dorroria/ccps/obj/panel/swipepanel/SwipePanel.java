/*
 * Holds the state shared by swipe panel renderers: the child widget list, the current page and
 * timed auto-paging. autoPage registers a repeating task that calls the subclass's _autoPage, and
 * destroy tears down the child widgets and removes that task.
 */
package net.dorroria.ccps.obj.panel.swipepanel;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.widget.RefWidget;
import net.dorroria.ccps.tasks.RepeatingTask;
import net.dorroria.ccps.tasks.TaskBoss;

public abstract class SwipePanel extends Panel {

    protected List<RefWidget> widgets;
    /**
     * Null until a page is chosen; the JavaFX renderer treats null as a start at page 0.
     */
    protected Integer currentPage;
    protected boolean showPaging = true;
    /**
     * Zero or less leaves auto-paging off.
     */
    protected Integer autoSwitchSpeedSeconds = 0;
    protected RepeatingTask switchTask;

    public SwipePanel() {
        widgets = new ArrayList<RefWidget>();
    }

    public List<RefWidget> getWidgets() {
        return widgets;
    }

    public void setShowPaging(boolean showPaging) {
        this.showPaging = showPaging;
    }

    public void setAutoSwitchSpeedSeconds(Integer autoSwitchSpeedSeconds) {
        this.autoSwitchSpeedSeconds = autoSwitchSpeedSeconds;
    }

    public void autoPage() {
        if (this.autoSwitchSpeedSeconds > 0) {
            // The period passed is the seconds value times 1000, e.g. 5 becomes 5000.
            switchTask = new RepeatingTask(getId(), this.autoSwitchSpeedSeconds * 1000) {
                @Override
                public boolean runInBackground() {
                    return false;
                }

                @Override
                public void executeTask() {
                    _autoPage();
                }

            };

            TaskBoss.getInstance().addTask(switchTask);
        }

    }

    protected abstract void _autoPage();

    @Override
    public void destroy() {
        if (widgets != null && widgets.size() > 0) {
            for (RefWidget refWidget : widgets) {
                refWidget.getWidget().destroy();
            }
        }
        // Only dynamic panels empty their list, since render appends dynamically produced widgets
        // to it.
        if (this.isDynamic()) {
            widgets.clear();
        }
        TaskBoss.getInstance().removeTask(switchTask);

    }

}
