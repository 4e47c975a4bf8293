/*
 * Abstract script-facing panel that runs a drawing session. It holds the current draw mode, a
 * DrawCanvasView that captures the active feature, and a DrawCanvasHost that keeps the finished
 * features. Most script methods forward to the view and do nothing, or return false or null, while
 * no view exists. Changing the draw mode runs the OnChange script action; the action objects are
 * looked up lazily and cached. On destroy, the view is kept as a snapshot. Once a view is set
 * again, render copies the snapshot into that view if it has no active feature, and fires
 * UndoStackChanged.
 */
package net.dorroria.ccps.obj.panel.draw;

import java.util.List;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.events.EventManager;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnAdd;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnDeselect;
import net.dorroria.ccps.obj.action.OnEdit;
import net.dorroria.ccps.obj.action.OnSelect;
import net.dorroria.ccps.obj.dialog.AlertDialog;
import net.dorroria.ccps.obj.dialog.DialogFactory;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.panel.draw.events.UndoStackChanged;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FeatureRenderer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

public abstract class DrawCanvasPanel extends Panel implements DrawCanvas {

	/**
	 * The mode names the shape being drawn, and None means no drawing is in progress.
	 */
	public enum DrawMode { Box, BufferedPoint, Circle, Free, None, Path, Point, Region, Text };

	/** The canvas used to draw features*/
	protected DrawCanvasView drawCanvasView = null;

	/* The backup of the canvas used to draw feautres, kept after the canvas is destroyed */
	private DrawCanvasView drawCanvasViewSnapshot = null;

	/**Boolean indicating if row selected for editing*/
	protected boolean currentlyEditing = false;

	/**Current draw mode used to determine what to do when drawing*/
	protected DrawMode drawMode = DrawMode.None;

	/**
	 * Given to features created here; getDefaultStyle may return a labelled variant of it instead.
	 */
	protected Style defaultStyle = null;
	/**
	 * When this is non-null, getDefaultStyle returns a style carrying this text as its label.
	 */
	private String featureText  = null;
	
	/**The host used to give connectivity to display the already drawn features*/
	protected DrawCanvasHost drawCanvasHost;
	
	/** The converter between the features drawn on the canvas and the give geometry type. */
	protected DrawCanvasConverter drawCanvasConverter;
	
	/**A wrapper for the currently selected/edited feature*/
	protected DisplayableFeature currentlySelectedFeature;

	protected FeatureRenderer featureRenderer;

	protected MapPanel mapPanel;

	public DrawCanvasPanel() {
		super();
		featureRenderer = new FeatureRenderer();
		// This default converter can be replaced through setDrawCanvasConverter.
		this.drawCanvasConverter = new DrawCanvasConverter();
	}
	
	@ScriptCallable
	public void setSRS(SRS srs) {
		// With no view, the SRS is dropped and is not remembered for a later view.
		if (drawCanvasView != null) {
			drawCanvasView.setSrs(srs);
		}
	}

	@ScriptCallable
	public DrawCanvasView getDrawCanvasView() {
		return drawCanvasView;
	}

	@Override
	@ScriptCallable
	public void setDrawCanvasHost(DrawCanvasHost drawCanvasHost) {
		this.drawCanvasHost = drawCanvasHost;
	}

	@ScriptCallable
	public void setDrawCanvasConverter(DrawCanvasConverter drawCanvasConverter) {
		this.drawCanvasConverter = drawCanvasConverter;
	}

	@ScriptCallable
	public void setDefaultStyle(Style defaultStyle) {
		this.defaultStyle = defaultStyle;
	}

	@ScriptCallable
	public Style getDefaultStyle() {
		// For example, with featureText "A", a new Style built from defaultStyle is returned with
		// label expression "A" and interior placement. The defaultStyle field itself is not
		// reassigned.
		if (featureText != null) {
			Style style = new Style(defaultStyle);
			style.setLabelExpression(featureText);
			style.setTextPlacement("interior");
			return style;
		}
		return defaultStyle;
	}

	@Override
	public Object render(StylesWrapper style, Object currentView, Renderable parent, RenderState renderState) {
		Object newView = getView();
		handleOnLoadAction(renderState);

		// The restore runs only when a view exists and a snapshot from destroy is still held.
		if (drawCanvasView != null && drawCanvasViewSnapshot != null) {
			if (drawCanvasView.getActiveFeature() == null) {
				// No active feature, so the backup needs to be copied
				drawCanvasView.copyFrom(drawCanvasViewSnapshot);
				// Clearing the snapshot makes the copy happen once. If the view already had an
				// active feature, the snapshot is kept, and UndoStackChanged fires again on each
				// render.
				drawCanvasViewSnapshot = null;
			}
			// Notify listeners that the undo stack may have changed
			EventManager.getInstance().fireEvent(new UndoStackChanged());			
		}
		return newView;
	}

	@Override
	protected void reloadWidget() {
	}

	@ScriptCallable
	public void reset() {
		if (drawCanvasView != null) {
			drawCanvasView.reset();
		}
	}
	
	@ScriptCallable
	public void cancelEditing() {
		if (drawCanvasView != null) {
			drawCanvasView.cancelEditing();
		}
	}
	
	@ScriptCallable
	public void flushAllFeatures(){
		// The mode change runs later on the UI thread, so isDrawing can still return true right
		// after this call returns.
		ThreadDispatcher.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DrawCanvasPanel.this.setNoDrawMode();
			}
		});
	}

	@ScriptCallable
	public boolean isDrawing() {
		// True for every mode except None, including Text while its dialog is open.
		return !drawMode.equals(DrawMode.None);
	}
	
	@ScriptCallable
	public void finishDrawing() {
		if( drawCanvasView != null) {
			drawCanvasView.finishDrawing();
		}
	}
	
	@ScriptCallable
	public void setNoDrawMode() {
		// The mode is set first, so the OnChange action runs before the active feature is
		// finalized.
		setDrawMode(DrawMode.None);
		//Clear any active feature
		if(drawCanvasView != null) {
			drawCanvasView.finalizeFeature(false);
		}
	}

	@ScriptCallable
	public void setBoxDrawMode() {
		setDrawMode(DrawMode.Box);
	}
	
	@ScriptCallable
	public void setPathDrawMode() {
		setDrawMode(DrawMode.Path);
	}
	
	@ScriptCallable
	public void setRegionDrawMode() {
		setDrawMode(DrawMode.Region);
	}
	
	@ScriptCallable
	public void setCircleDrawMode() {
		setDrawMode(DrawMode.Circle);
	}
	
	@ScriptCallable
	public void setBufferedPointDrawMode() {
		setDrawMode(DrawMode.BufferedPoint);
	}
	
	@ScriptCallable
	public void setFreeDrawMode() {
		setDrawMode(DrawMode.Free);
	}
	
	@ScriptCallable
	public void setPointDrawMode() {
		setDrawMode(DrawMode.Point);
	}
	
	@ScriptCallable
	public void setTextDrawMode() {
		// Text mode is set before the dialog opens. Ok hands the text to _handleText, and Cancel
		// sets the mode back to None.
		setDrawMode(DrawMode.Text);
		
		AlertDialog dlg = DialogFactory.createInputAlert("Text Entry", "Enter your text below:", "Cancel", "Ok", new DialogFactory.InputHandler() {
			
			@Override
			public void handleText(String text) {
				DrawCanvasPanel.this._handleText(text);
			}
		}, new DialogFactory.CancelHandler() {
			
			@Override
			public void cancelled() {
				DrawCanvasPanel.this.setNoDrawMode();
			}
		});
		
		dlg.show();
	}
	
	protected void _handleText(String text) {
		//Create feature with null geometry (used only for the text)
		DrawCanvasFeature feature = new DrawCanvasFeature(drawMode, defaultStyle);
		feature.setText(text);
		feature.setAllowRotation(false);
		drawCanvasView.setActiveFeature(feature);
	}

	@ScriptCallable
	public void setDrawFeatureText(String text) {
		this.featureText = text;
	}
	
	public String getFeatureText() {
		return this.featureText;
	}
	
	/**
	 * The steps run in a fixed order: store the mode, run the OnChange action, then request a
	 * repaint if a view exists.
	 */
	protected void setDrawMode(DrawMode drawMode) {
		this.drawMode = drawMode;
		handleOnChange();
		if(this.drawCanvasView != null) {
			this.drawCanvasView.postInvalidate();
		}
	}

	@ScriptCallable
	public String getDrawMode() {
		return drawMode.toString();
	}
	
	/**
	 * Cached by findActions on first use, together with the other action fields below.
	 */
	private OnChange onChangeAction = null;
	/**
	 * Handles the OnChange action when the draw mode changes
	 */
	private void handleOnChange() {
		findActions();
		if (onChangeAction != null) {
			ScriptRunner.runScript(onChangeAction.getScript(), this, onChangeAction.isAsynchronous());
		}
	}
	
	private OnSelect onSelectAction = null;
	/**
	 * Handles the OnSelect action when any individual feature is selected
	 */
	protected void handleOnSelect() {
		findActions();
		if (onSelectAction != null) {
			ScriptRunner.runScript(onSelectAction.getScript(), this, onSelectAction.isAsynchronous());
		}
	}
	
	private OnDeselect onDeselectAction = null;
	/**
	 * Handles the OnDeselect action when any individual feature is deselected
	 */
	protected void handleOnDeselect() {
		// Unlike the other handlers, this one does not call findActions, so onDeselectAction stays
		// null until another handler has run.
		if (onDeselectAction != null) {
			ScriptRunner.runScript(onDeselectAction.getScript(), this, onDeselectAction.isAsynchronous());
		}
	}
	
	private OnEdit onEditAction = null;
	/**
	 * Handles the OnEdit action when any individual feature is selected for editing
	 */
	protected void handleOnEdit() {
		findActions();
		if (onEditAction != null) {
			ScriptRunner.runScript(onEditAction.getScript(), this, onEditAction.isAsynchronous());
		}
	}
	
	private OnAdd onAddAction = null;
	/**
	 * Handles the OnAdd action when any individual feature is added
	 */
	protected void handleOnAdd() {
		findActions();
		if (onAddAction != null) {
			ScriptRunner.runScript(onAddAction.getScript(), this, onAddAction.isAsynchronous());
		}
	}

	/**
	 * Once set, later calls skip the lookup, so actions attached after the first lookup are not
	 * picked up.
	 */
	boolean actionsFound = false;
	private void findActions() {
		if (!actionsFound) {
			onChangeAction = findAction(OnChange.class);
			onSelectAction = findAction(OnSelect.class);
			onDeselectAction = findAction(OnDeselect.class);
			onEditAction = findAction(OnEdit.class);
			onAddAction = findAction(OnAdd.class);
			actionsFound = true;
		}		
	}
	
	@ScriptCallable
	public boolean isActiveFeatureAPath() {
		// Requires both a view and an active feature.
		return this.drawCanvasView.getActiveFeature().getDrawMode().equals(DrawMode.Path);
	}

	@ScriptCallable
	public boolean hasSelectedFeature() {
		// Both the editing flag and an active feature on the view are needed, and the view must
		// exist.
		return this.currentlyEditing && this.drawCanvasView.getActiveFeature() != null;
	}

	@ScriptCallable
	public DrawCanvasFeature getSelectedFeature() {
		return this.drawCanvasView.getActiveFeature();
	}

	@ScriptCallable
	public DrawCanvasFeature getActiveFeature() {
		if (drawCanvasView != null) {
			return drawCanvasView.getActiveFeature();
		}
		return null;
	}
	
	@ScriptCallable
	public void redrawFeatures() {
		this.drawCanvasView.postInvalidate();
	}
	
	@ScriptCallable
	public boolean hasFeatures() {
		// Requires a host to have been set.
		return this.drawCanvasHost.getDrawCanvasFeatures().size()>0;
	}
	
	@ScriptCallable
	public void deleteAllFeatures() {
		//Stops the current active feature from appearing
		deleteSelectedFeature();
		//Deletes the saved and selected features
		if(this.drawCanvasHost != null) {
			this.drawCanvasHost.clearAllDrawCanvasFeatures();
		}
	}
	
	@ScriptCallable
	public void deleteSelectedFeature() {
		if(this.drawCanvasView != null) {
			this.drawCanvasView.clearSelectedFeature();
			this.drawCanvasView.invalidate();
		}
	}

	@ScriptCallable
	public List<Point> getPoints() {
		return drawCanvasView.getPoints();
	}

	@ScriptCallable
	public Geometry getGeometry() {
		// A fresh feature is built from the active feature's mode and the view's current points,
		// so the returned geometry reflects the points on the view. An active feature is required.
		DrawCanvasFeature drawCanvasFeature = new DrawCanvasFeature(drawCanvasView.getActiveFeature().getDrawMode(), defaultStyle);
		drawCanvasFeature.setPoints(drawCanvasView.getPoints());
		return drawCanvasFeature.getGeometry();
	}

	@ScriptCallable
	public boolean canUndo() {
		// False while no view exists, such as between destroy and the next view.
		return (drawCanvasView != null && drawCanvasView.canUndo());
	}

	@ScriptCallable
	public void undo() {
		if (drawCanvasView != null) {
			drawCanvasView.undo();
		}
	}

	@ScriptCallable
	public boolean canRedo() {
		return (drawCanvasView != null && drawCanvasView.canRedo());
	}

	@ScriptCallable
	public void redo() {
		if (drawCanvasView != null) {
			drawCanvasView.redo();
		}
	}

	@ScriptCallable
	public void clearRedoStack() {
		if (drawCanvasView != null) {
			drawCanvasView.clearRedo();
		}
	}

	@ScriptCallable
	public boolean canDeleteNode() {
		if (drawCanvasView != null) {
			return drawCanvasView.canDeleteNode();
		}
		return false;
	}

	@ScriptCallable
	public void deleteNode() {
		if (drawCanvasView != null) {
			drawCanvasView.deleteNode();
		}
	}

	@ScriptCallable
	public boolean canFinish() {
		if (drawCanvasView != null) {
			return drawCanvasView.canFinish();
		}
		return false;
	}
	
	@Override
	public void destroy() {
		// The destroyed view is kept as a snapshot so that its last state
		// can be restored on the next render.
		if (drawCanvasView != null) {
			// The buffer is cleared before destroy, and the same object is then kept as the
			// snapshot.
			drawCanvasView.clearBuffer();
			drawCanvasView.destroy();
			drawCanvasViewSnapshot = drawCanvasView;
			// With the view null, the forwarding methods become no-ops until a view is set again
			// and render restores the snapshot.
			drawCanvasView = null;
		}
	}
}
