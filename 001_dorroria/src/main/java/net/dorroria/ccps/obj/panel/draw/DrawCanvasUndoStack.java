/*
 * Keeps the undo and redo history of a drawing as stacks of DrawCanvasState snapshots, plus one
 * working state, currentState, that every getter and setter here reads and writes. The bottom
 * entry of undoStack is the initial state and undo never pops it, which is why canUndo needs at
 * least two entries. pushState records a clone of the working state after each change. undo and
 * redo replace the working state with a clone of the new top, so later edits never touch stored
 * snapshots. Changes are announced through EventManager with UndoStackChanged and
 * EditPointFeatureChanged events.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.events.EventManager;
import net.dorroria.ccps.obj.panel.draw.events.EditPointFeatureChanged;
import net.dorroria.ccps.obj.panel.draw.events.UndoStackChanged;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class DrawCanvasUndoStack {

    private DrawCanvasState currentState;
    private final Deque<DrawCanvasState> undoStack;
    private final Deque<DrawCanvasState> redoStack;
    private DrawCanvasPanel panel;

    @SuppressWarnings("Convert2Diamond")
    DrawCanvasUndoStack(DrawCanvasPanel panel) {
        this.panel = panel;
        undoStack = new LinkedList<DrawCanvasState>();
        redoStack = new LinkedList<DrawCanvasState>();
        // Starts with one empty initial state, so peek never meets an empty stack.
        clearStack();
    }

    /**
     * Creates a {@link DrawCanvasUndoStack} for the new {@link DrawCanvasView} that takes over the
     * states of the old view's stack, with their reticles re-created for the new view.
     */
    public DrawCanvasUndoStack(DrawCanvasView oldView, DrawCanvasView newView) {
        // The old stack's deques and current state are taken over as the same objects, not copied.
        // fixState replaces each reticle in place, so the old stack sees the new reticles too.
        panel = oldView.panel;
        this.undoStack = oldView.undoStack.undoStack;
        for (DrawCanvasState state : undoStack) {
            fixState(state, newView);
        }
        this.redoStack = oldView.undoStack.redoStack;
        for (DrawCanvasState state : redoStack) {
            fixState(state, newView);
        }
        this.currentState = oldView.undoStack.currentState;
        if (currentState != null) {
            fixState(currentState, newView);
        }
    }

    /**
     * Rebuilds a state's reticle through the new view; a state without a reticle is left
     * unchanged.
     */
    private void fixState(DrawCanvasState state, DrawCanvasView newView) {
        DrawCanvasView.Reticle reticle = state.getReticle();
        if (reticle != null) {
            state.setReticle(newView.createClonedReticle(reticle));
        }
    }

    /**
     * Records a new undo step, dropping any redo history first because it no longer follows from
     * the new state. Example: an undoStack of [S0] with working state W becomes [W1, S0], where W1
     * is a clone, and W itself is replaced by another clone, so the pushed snapshot and the
     * working state share no points.
     */
    void pushState() {
        synchronized (this) {
            redoStack.clear();

            // When only the initial state is present, it receives the working reticle (if it has
            // none yet) and the panel's current draw mode, so undoing back to it restores both.
            if (undoStack.size() == 1) {
                // Special case: give the initial state the current reticle and draw mode
                if (currentState.getReticle() != null && undoStack.peek().getReticle() == null) {
                    undoStack.peek().setReticle(currentState.getReticle().clone());
                }
                undoStack.peek().setDrawMode(panel.drawMode);
            }
            currentState = currentState.cloneState();
            currentState.setDrawMode(panel.drawMode);
            undoStack.push(currentState.cloneState());
        }
        // The event is fired after the synchronized block has been left.
        EventManager.getInstance().fireEvent(new UndoStackChanged());
    }

    boolean canUndo() {
        return undoStack.size() > 1;
    }

    /**
     * Moves the top snapshot onto the redo stack, continues on a clone of the snapshot beneath it,
     * and restores the panel's draw mode from that clone. Example: an undo stack of [S2, S1, S0]
     * becomes [S1, S0], with [S2] on the redo stack.
     */
    void undo() {
        if (canUndo()) {
            redoStack.push(undoStack.pop());
            currentState = undoStack.peek().cloneState();
            panel.drawMode = currentState.getDrawMode();
            EventManager.getInstance().fireEvent(new UndoStackChanged());
            EventManager.getInstance().fireEvent(new EditPointFeatureChanged());
        }
    }

    boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Reverses undo: the top of the redo stack goes back onto the undo stack and becomes the
     * source of the working clone.
     */
    void redo() {
        if (canRedo()) {
            undoStack.push(redoStack.pop());
            currentState = undoStack.peek().cloneState();
            panel.drawMode = currentState.getDrawMode();
            EventManager.getInstance().fireEvent(new UndoStackChanged());
            EventManager.getInstance().fireEvent(new EditPointFeatureChanged());
        }
    }

    int size() {
        return undoStack.size();
    }

    void resetReticle() {
        currentState.setReticle(null);
    }

    DrawCanvasView.Reticle getReticle() {
        return currentState.getReticle();
    }

    void setReticle(DrawCanvasView.Reticle reticle) {
        currentState.setReticle(reticle);
    }

    List<Point> getPoints() {
        return currentState.getPoints();
    }

    void setPoints(List<Point> points) {
        currentState.setPoints(points);
    }

    DrawCanvasFeature getActiveFeature() {
        return currentState.getActiveFeature();
    }

    void setActiveFeature(DrawCanvasFeature activeFeature) {
        currentState.setActiveFeature(activeFeature);
    }

    EditPointFeature getEditPointFeature() {
        return currentState.getEditPointFeature();
    }

    void setEditPointFeature(EditPointFeature editPointFeature) {
        currentState.setEditPointFeature(editPointFeature);
        // Only this setter fires an event; the other setters change the working state without
        // notice.
        EventManager.getInstance().fireEvent(new EditPointFeatureChanged());
    }

    int getSelectedIndex() {
        return currentState.getSelectedIndex();
    }

    void setSelectedIndex(int selectedIndex) {
        currentState.setSelectedIndex(selectedIndex);
    }

    boolean isScrollPointAdded() {
        return currentState.isScrollPointAdded();
    }

    void setScrollPointAdded(boolean scrollPointAdded) {
        currentState.setScrollPointAdded(scrollPointAdded);
    }

    /**
     * Resets the history, then fills the initial state's point list from the geometry, so the
     * working state starts as a clone of that filled state.
     */
    void initWithFeature(DrawCanvasFeature activeFeature, Geometry geom) {
        clearStack();
        undoStack.peek().setActiveFeature(activeFeature);
        List<Point> points = undoStack.peek().getPoints();
        DrawCanvasState.populatePoints(points, geom, activeFeature);
        currentState = undoStack.peek().cloneState();
    }

    /**
     * Drops every step above the initial state and continues from a clone of it; the redo stack is
     * left as it is.
     */
    void revertStack() {
        while (undoStack.size() > 1) {
            undoStack.pop();
        }
        currentState = undoStack.peek().cloneState();
    }

    void clearStack() {
        undoStack.clear();
        undoStack.push(new DrawCanvasState());
        currentState = new DrawCanvasState();
    }

    void clearRedoStack() {
        redoStack.clear();
    }

    /**
     * Makes the working state object itself the single initial entry, then continues on a clone so
     * that later edits do not change that entry; the redo stack is not cleared.
     */
    void useCurrentStateAsInitital() {
        undoStack.clear();
        undoStack.push(currentState);
        currentState = currentState.cloneState();
    }
}
