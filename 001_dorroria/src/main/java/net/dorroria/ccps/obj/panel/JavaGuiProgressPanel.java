/*
 * Shows running and finished progress tasks as rows in a JavaFX VBox. Task callbacks may arrive
 * from any thread, so each one posts its work to the UI thread and touches the task-to-row map
 * only while holding that map's monitor. render builds the view once, adds rows for tasks the
 * progress task manager already knows, and starts a timer that refreshes the elapsed-time text of
 * unfinished rows every half second. Rows exist only after render has created the panel view.
 * destroy drops the views, so the next timer tick cancels the timer.
 */
package net.dorroria.ccps.obj.panel;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.obj.LayoutHelper;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Text;
import net.dorroria.ccps.obj.panel.listpanel.ListItem;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.widget.JavaGuiLabel;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.tasks.progress.ProgressTask;
import net.dorroria.ccps.util.StringUtils;

public class JavaGuiProgressPanel extends ProgressPanel {
    /**
     * Maps each task to the nodes of its row; it is also the lock object for every read or write
     * of this map in the task callbacks, render and the refresh tick.
     */
    private HashMap<ProgressTask, ProgressViewWrapper> taskToViewMap = new HashMap<ProgressTask, ProgressViewWrapper>();
    /**
     * Kept from the latest render call so that rows added later by taskStarted can render their
     * list items with the same styles.
     */
    private StylesWrapper styles;
    /**
     * Stays null until the first render and is set back to null by destroy; code here checks this
     * field to tell whether the panel is live.
     */
    private Pane progressPanelView;
    /**
     * Holds the emptyText label, shown only while there are no rows.
     */
    private Pane emptyTaskView;

    /**
     * Replaced by a new Timer in render; both destroy and the tick that finds the panel gone
     * cancel it.
     */
    private Timer refreshTimer = new Timer();

    @Override
    public void taskStarted(final ProgressTask progressTask) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (taskToViewMap) {
                    renderProgressItem(progressTask);
                }
            }
        });
    }

    @Override
    public void taskUpdated(final ProgressTask progressTask) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (taskToViewMap) {
                    ProgressViewWrapper progressViewWrapper = taskToViewMap.get(progressTask);
                    if (progressViewWrapper != null) {
                        // getPercent is on a 0 to 100 scale and JavaFX progress is 0.0 to 1.0, so
                        // a task at 42 percent sets 0.42.
                        progressViewWrapper.getProgressBar().setProgress(progressTask.getPercent() / 100.0);
                    }
                }
            }
        });
    }

    @Override
    public void taskFinished(ProgressTask progressTask) {
        taskEnded(progressTask, false);
    }

    @Override
    public void taskFailed(ProgressTask progressTask) {
        taskEnded(progressTask, true);
    }

    /**
     * Shared by taskFinished and taskFailed. It turns a live row into a final one: the description
     * becomes "finished in" or "failed after" text, the bar or spinner is hidden and detached, and
     * the matching icon is shown.
     */
    private void taskEnded(final ProgressTask progressTask, final boolean failed) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (taskToViewMap) {
                    final ProgressViewWrapper progressViewWrapper = taskToViewMap.get(progressTask);
                    if (progressViewWrapper != null) {
                        // Passing finished as true makes generateTimeElapsed read the end time, so
                        // it must be non-null when this runs.
                        progressViewWrapper.getListItem().setDescription(generateTimeElapsed(progressTask, true, failed));
                        progressViewWrapper.getProgressBar().setVisible(false);
                        // The indicator sits either in the VBox under the list item or directly in
                        // the row, so it is removed from whichever parent it has.
                        if (progressViewWrapper.getProgressBar().getParent() != null) {
                            ((Pane) progressViewWrapper.getProgressBar().getParent()).getChildren().remove(progressViewWrapper.getProgressBar());
                        }

                        if (!failed) {
                            // Making the icon visible also makes it managed, because
                            // renderProgressItem bound managed to visible, so it now takes space
                            // in the row.
                            progressViewWrapper.getFinishedImageView().setVisible(true);
                        } else {
                            progressViewWrapper.getErrorImageView().setVisible(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public Object getView() {
        return progressPanelView;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        this.styles = styles;
        // Later render calls skip all building and return the same VBox, so the timer and the
        // initial rows are created only once.
        if (progressPanelView == null) {
            handleOnLoadAction(renderState);

            progressPanelView = new VBox();
            //Get the layout style and apply the required styles
            Style style = StyleRetriever.retrieveStyle(getId(), getStyleClass(), styles);
            if (style != null) {
                LayoutHelper.applyLayoutParams(style, progressPanelView, (Node) parentView);
            }

            emptyTaskView = new VBox();
            JavaGuiLabel text = new JavaGuiLabel();
            text.setTextString(emptyText);
            Node textview = (Node) text.render(styles, emptyTaskView, this, renderState);
            emptyTaskView.getChildren().add(textview);
            progressPanelView.getChildren().add(emptyTaskView);

            // Rows for tasks that existed before the first render are added here, under the same
            // lock the callbacks use.
            synchronized (taskToViewMap) {
                if (progressTaskManager != null) {
                    List<ProgressTask> progressTasks = progressTaskManager.getProgressTasks();
                    if (progressTasks != null) {
                        if (emptyTaskView != null) {
                            emptyTaskView.setVisible(progressTasks.size() == 0);
                            // The empty label gets a top padding of 20 only while it is visible;
                            // with tasks present it keeps zero insets.
                            emptyTaskView.setPadding(progressTasks.size() == 0 ? new Insets(20, 0, 5, 5) : new Insets(0, 0, 0, 0));
                        }
                        for (ProgressTask progressTask : progressTasks) {
                            renderProgressItem(progressTask);
                        }
                    }
                }
            }

            refreshTimer = new Timer();
            // Runs first after 500 ms and then every 500 ms on a timer thread; the real work is
            // posted to the UI thread because it changes JavaFX nodes.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ThreadDispatcher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressPanelView != null) {
                                synchronized (taskToViewMap) {
                                    Set<ProgressTask> keys = taskToViewMap.keySet();
                                    for (ProgressTask progressTask : keys) {
                                        // A task with no end time is still running, so only its
                                        // "elapsed time" text is rebuilt; finished rows keep the
                                        // text that taskEnded set.
                                        if (progressTask.getEndTime() == null) {
                                            ProgressViewWrapper progressViewWrapper = taskToViewMap.get(progressTask);
                                            progressViewWrapper.getListItem().setDescription(generateTimeElapsed(progressTask, false, false));
                                        }
                                    }
                                }
                            }else {
                                // progressPanelView is null only after destroy, so the first tick
                                // after that stops the timer.
                                refreshTimer.cancel();
                            }
                        }
                    });

                }
            }, 500, 500);
        }

        return progressPanelView;
    }

    /**
     * Called with the map lock held. Builds one row for a task: the status icons, then a VBox
     * holding the title and time text, plus a spinner or bar when the task is still running.
     */
    private void renderProgressItem(ProgressTask progressTask) {
        // Returning early when a row exists keeps a task from being shown twice, for example when
        // render and taskStarted both see it.
        if (taskToViewMap.containsKey(progressTask))
            return;
        if (progressPanelView != null) {
            Pane itemWrapper = new HBox();
            itemWrapper.setPadding(new Insets(3, 0, 0, 0));

            boolean finished = progressTask.getEndTime() != null;
            boolean failed = progressTask.isFailed();

            final Object progress;
            // Indeterminate tasks get a spinning ProgressIndicator; others get a ProgressBar
            // starting at 0.0. ProgressBar is a subclass of ProgressIndicator, so later code
            // handles both through that type.
            if (progressTask.isIndeterminate()) {
                progress = new ProgressIndicator();
            } else {
                progress = new ProgressBar(0.0);
            }
            // When the skin's loading style has a secondary text colour, it is applied through the
            // -fx-progress-color CSS property.
            Style loadingStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LOADING);
            if (loadingStyle != null && loadingStyle.getSecondaryTextColor() != null) {
                ((ProgressIndicator)progress).setStyle("-fx-progress-color: " + loadingStyle.getSecondaryTextColor() + ";");
            }
            ((ProgressIndicator)progress).setPadding(new Insets(0,0,5,5));


            ImageView finishedImageView = new ImageView();
            if (finished && !failed) {
                finishedImageView.setVisible(true);
            } else {
                // Binding managed to visible means the hidden icon takes no room in the HBox; an
                // icon shown from the start is not bound and stays managed.
                finishedImageView.managedProperty().bind(finishedImageView.visibleProperty());
                finishedImageView.setVisible(false);
            }

            // Both icons are loaded and attached whatever the task's state, so taskEnded only has
            // to change visibility.
            final JavaGuiBitmap finishBitmap = (JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("finished.png", true);
            finishedImageView.setImage(finishBitmap.getInnerImage());
            itemWrapper.getChildren().add(finishedImageView);

            ImageView errorImageView = new ImageView();
            if (finished && failed) {
                errorImageView.setVisible(true);
            } else {
                errorImageView.managedProperty().bind(errorImageView.visibleProperty());
                errorImageView.setVisible(false);
            }

            final JavaGuiBitmap errorBitmap = (JavaGuiBitmap) GraphicsFactory.loadBitmapFromResource("error.png", true);
            errorImageView.setImage(errorBitmap.getInnerImage());
            itemWrapper.getChildren().add(errorImageView);

            ListItem listItem = new ListItem();
            Text name = new Text();
            name.setValueInDefaultLocal(progressTask.getTitle());
            listItem.setName(name);
            // Holding the finished and failed flags here lets a task that is already done show its
            // final text at once instead of a running time.
            listItem.setDescription(generateTimeElapsed(progressTask, finished, failed));
            listItem.render(styles, progressPanelView, listItem, RenderState.NEW);

            VBox vbox = new VBox();
            vbox.getChildren().add((Node) listItem.getView());
            vbox.setPadding(new Insets(0, 0, 1, 0));

            // A finished or failed task gets no indicator. A running determinate bar goes under
            // the text in the VBox; a spinner goes beside it in the row.
            if (!finished && !failed) {
                if (!progressTask.isIndeterminate()) {
                    vbox.getChildren().add((Node) progress);
                } else {
                    itemWrapper.getChildren().add((Node) progress);
                }

            }
            itemWrapper.getChildren().add(vbox);

            // The indicator is stored even when it was not added to a parent, so taskUpdated and
            // taskEnded can always reach it.
            taskToViewMap.put(progressTask, new ProgressViewWrapper(itemWrapper, (ProgressIndicator) progress, finishedImageView, errorImageView, listItem));

            if (emptyTaskView != null) {
                emptyTaskView.setVisible(false);
                emptyTaskView.setPadding(new Insets(0, 0, 0, 0));
            }
            progressPanelView.getChildren().add(itemWrapper);
        }
    }

    /**
     * Chooses the prefix from the two flags, then adds the formatted duration. With start 1000 and
     * end 6500 and finished true, 5500 ms is formatted; while running, the current clock time
     * replaces the end time.
     */
    private Text generateTimeElapsed(ProgressTask progressTask, boolean finished, boolean failed) {
        Text timeElapsed = new Text();
        final String startStr;
        if (finished && failed) {
            startStr = I18N.getString("failed_after") + ": ";
        } else if (finished) {
            startStr = I18N.getString("finished_in") + ": ";
        } else {
            startStr = I18N.getString("elapsed_time") + ": ";
        }

        long duration = (finished ? progressTask.getEndTime() : System.currentTimeMillis()) - progressTask.getStartTime();
        timeElapsed.setValueInDefaultLocal(startStr + StringUtils.generateDurationString(duration, true, true));
        return timeElapsed;
    }

    @Override
    public void destroy() {
        // Clearing the view field is what lets the timer's next tick cancel itself; the map is
        // cleared so that later callbacks find no row.
        progressPanelView = null;
        emptyTaskView = null;
        taskToViewMap.clear();
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public void taskDeleted(final ProgressTask progressTask) {
        ThreadDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (taskToViewMap) {
                    // Removing first and then checking the size means deleting the last row shows
                    // the empty label again, with its top padding of 20.
                    ProgressViewWrapper progressViewWrapper = taskToViewMap.remove(progressTask);
                    boolean isEmpty = taskToViewMap.size() == 0;
                    if (progressViewWrapper != null) {

                        if (isEmpty && emptyTaskView != null) {
                            emptyTaskView.setVisible(true);
                            emptyTaskView.setPadding(new Insets(20, 0, 5, 5));
                        }

                        if (progressPanelView != null) {
                            // The row is taken out of the panel only while the panel is still
                            // live.
                            progressPanelView.getChildren().remove(progressViewWrapper.getView());
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps the nodes of one row together so the callbacks can change its text, indicator and
     * icons without searching the scene graph.
     */
    class ProgressViewWrapper {
        private Pane view;
        private ProgressIndicator progressBar;
        private ImageView finishedImageView;
        private ImageView errorImageView;
        private ListItem listItem;

        public ProgressViewWrapper(Pane view, ProgressIndicator progressBar, ImageView finishedImageView, ImageView errorImageView, ListItem listItem) {
            this.view = view;
            this.progressBar = progressBar;
            this.finishedImageView = finishedImageView;
            this.errorImageView = errorImageView;
            this.listItem = listItem;
        }

        public Pane getView() {
            return view;
        }

        public ProgressIndicator getProgressBar() {
            return progressBar;
        }

        public ImageView getFinishedImageView() {
            return finishedImageView;
        }

        public ImageView getErrorImageView() {
            return errorImageView;
        }

        public ListItem getListItem() {
            return listItem;
        }
    }

    @Override
    protected void reloadWidget() {
        //Not needed
    }
}
