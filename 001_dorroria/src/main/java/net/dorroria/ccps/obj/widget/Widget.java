/*
 * Base for script-driven UI elements. It holds action scripts, an optional display-condition
 * script, and the data that expands a dynamic widget into clones of its template widgets. Loading
 * calls handleOnLoadAction and handleDynamic with a RenderState, and together with
 * isOnLoadExecuted that state decides whether scripts rerun. reload forces a NEW pass on the UI
 * thread and then has the subclass redraw. Actions added by scripts wait in a side list until the
 * next load pass appends them.
 */
package net.dorroria.ccps.obj.widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.Component;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.Action;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.action.OnRotate;
import net.dorroria.ccps.obj.action.OnSubmit;
import net.dorroria.ccps.obj.action.OnUnload;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.script.BooleanUtils;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.script.lua.CacheableScript;

public abstract class Widget extends Component implements Renderable, CCPSLoadable {
	
	private static final Logger LOG = LoggerFactory.getLogger();

	private List<Action> actions;
	private CacheableScript displayCondition;
	protected Renderable parent;
	private Boolean isFocusable;
	private Object dynamicData;
	/**
	 * Shared by handleOnLoadAction and handleDynamic: whichever runs first sets it, which changes
	 * what the other does on later calls.
	 */
	protected boolean isOnLoadExecuted;
	private boolean isDynamic = false;
	private List<RefWidget> template;
	private Collection<Object> dynamicTemplateData;
	private OnLoad dynamicOnLoad;
	/**
	 * Actions from addAction are kept apart from actions until handleOnLoadAction appends them.
	 */
	private List<Action> addedActions;

	public Widget() {
		actions = new ArrayList<Action>();
		isFocusable = true;
		isOnLoadExecuted = false;
	}

	public List<Action> getActions() {
		return actions;
	}

	public <T extends Action> T findAction(Class<T> clazz) {
		// Matches the exact runtime class, not subclasses. The first match decides, so if it is
		// unavailable for this widget the result is null even when a later action of that class
		// would be available.
		for (Action action: actions) {
			if (action.getClass() == clazz) {
				// Apply the availability filter
				if (action.isAvailable(this)) {
					return (T) action;
				}
				else {
					return null;
				}
			}
		}
		return null;
	}

	public void execAction(Class<? extends Action> clazz) {
		Action action = findAction(clazz);
		if (action != null) {
			ScriptRunner.runScript(action.getScript(),this, action.isAsynchronous());
		}
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public CacheableScript getDisplayCondition() {
		return displayCondition;
	}
	
	public Boolean shouldDisplay(){
		// Without a condition the widget is shown. A script returning null is logged and also
		// treated as shown; any other result is converted with BooleanUtils.
		Boolean displayCondition = true;
		
		if(getDisplayCondition() != null){
			//Check if display condition
			Object returnedDisplayCondition = ScriptRunner.runReturnableScript(getDisplayCondition(),this);
			
			if(returnedDisplayCondition == null){
				LOG.warn(Widget.class, "Display condition returned null: " + getDisplayCondition().getScript());
			}else{
				displayCondition = BooleanUtils.getObjectAsBoolean(returnedDisplayCondition);
			}
		}
		return displayCondition;
	}

	public void setDisplayCondition(String displayCondition) {
		// Null clears the condition; otherwise the text is wrapped as a cacheable script.
		if(displayCondition != null){
			this.displayCondition = new CacheableScript(displayCondition);
		}else{
			this.displayCondition = null;
		}
	}
	
	@ScriptCallable
	public Object getDynamicData() {
		return dynamicData;
	}

	@ScriptCallable
	public void setDynamicData(Object dynamicData){
		this.dynamicData = dynamicData;
	}

	public Boolean isFocusable() {
		return isFocusable;
	}

	public void setIsFocusable(Boolean isFocusable) {
		this.isFocusable = isFocusable;
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public void setDynamic(boolean isDynamic) {
		this.isDynamic = isDynamic;
	}

	public List<RefWidget> getTemplate() {
		return template;
	}

	public void setTemplate(List<RefWidget> template) {
		this.template = template;
	}

	@ScriptCallable
	public Collection<Object> getDynamicTemplateData() {
		return dynamicTemplateData;
	}
	
	@ScriptCallable
	public void setDynamicTemplateData(Collection<Object> dynamicTemplateData) {
		this.dynamicTemplateData = dynamicTemplateData;
	}

	public OnLoad getDynamicOnLoad() {
		return dynamicOnLoad;
	}

	public void setDynamicOnLoad(OnLoad dynamicOnLoad) {
		this.dynamicOnLoad = dynamicOnLoad;
	}

	public Renderable getParent() {
		return parent;
	}

	public void setParent(Renderable parent) {
		this.parent = parent;
	}
	
	public enum ActionType{OnSubmit}; //Add other actions as needed
	
	@ScriptCallable
	public void addAction(String type, String script, boolean asynchronous){
		Action action = null;
		// type must be an ActionType constant name such as "OnSubmit", or valueOf throws
		// IllegalArgumentException. The action is only queued, so it takes effect after the next
		// handleOnLoadAction.
		switch(ActionType.valueOf(type)){
			case OnSubmit: action = new OnSubmit(); break;
		}
		
		if(action != null){
			action.setScript(new CacheableScript(script));
			action.setAsynchronous(asynchronous);
			if(addedActions == null){
				addedActions = new ArrayList<Action>();
			}
			addedActions.add(action);
		}
	}
	
	// Gets called when page is loaded, so we can run OnLoad scripts and set
	// events
	public void handleOnLoadAction(RenderState renderState) {
		// OnLoad reruns unless the state is SAME and it already ran, while OnRotate runs on every
		// call. Queued script actions are appended after the loop, so the list is not modified
		// while it is iterated, and findAction sees them from then on.
		List<Action> actions = getActions();
		if (actions != null) {
			for (Action action : actions) {
				if (action instanceof OnLoad) {
					// Only run on 1st load
					if (!(renderState.equals(RenderState.SAME) && isOnLoadExecuted)) {
						isOnLoadExecuted = true;
						ScriptRunner.runScript(action.getScript(),this, action.isAsynchronous()); 
					}
				}
				else if (action instanceof OnRotate) {
					ScriptRunner.runScript(action.getScript(),this, action.isAsynchronous());
				}
			}
			// Actions added from scripts are appended after the loop
			if(addedActions != null && addedActions.size() > 0){
				actions.addAll(addedActions);
			}
		}
	}

	public void handleOnUnloadAction() {
		execAction(OnUnload.class);
	}

	/**
	 * Result of the last expansion. handleDynamic returns it unchanged when it does not expand
	 * again, and it is null before the first expansion.
	 */
	List<Widget> dynamicWidgets = null;
	
	// Gets called when panel is loaded.
	public List<Widget> handleDynamic(RenderState renderState) {
		// Expands when the widget is dynamic and the state is not SAME, or when no load has
		// happened yet. Each data item yields one clone per template widget in template order, so
		// 3 items and 2 template widgets give 6 widgets, each carrying its item as dynamic data.
		if ((isDynamic && !renderState.equals(RenderState.SAME)) || !isOnLoadExecuted) {
			isOnLoadExecuted = true;
			// Execute dynamic onLoad script
			if (dynamicOnLoad != null && dynamicOnLoad.getScript() != null) {
				ScriptRunner.runScript(dynamicOnLoad.getScript(),this, dynamicOnLoad.isAsynchronous());
			}
			
			// Clone and return Widgets.
			if (dynamicTemplateData != null) {
				dynamicWidgets = new ArrayList<Widget>(dynamicTemplateData.size());
				for (Object object : dynamicTemplateData) {
					try {
						if (getTemplate() != null) {
							for (RefWidget templateWidget : getTemplate()) {
								Widget clonedItem = (Widget) templateWidget.getWidget().clone();
								clonedItem.setDynamicData(object);
								dynamicWidgets.add(clonedItem);
							}
						}
					} catch (CloneNotSupportedException e) {
						LOG.errorShowAlert(Widget.class,"Could not clone widget: ", e);
					}
				}
			}
		}
		return dynamicWidgets;
	}

	@Override
	@ScriptCallable
	public void reload() {
		// Both the load scripts and the redraw run on the UI thread, whatever thread called
		// reload.
		ThreadDispatcher.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				handleOnLoadAction(RenderState.NEW);
				reloadWidget();
			}
		});
	}

	protected void clonePopulate(Widget widget) {
		super.clonePopulate(widget);
		// Actions and the dynamic OnLoad are copied with clone, and an action that fails to clone
		// is logged and left out. The display condition, dynamic data and template list are shared
		// by reference with the copy.
		if (actions != null) {
			List<Action> clonedActions = new ArrayList<Action>();
			for (Action action : actions) {
				try {
					clonedActions.add((Action)action.clone());
				} catch (CloneNotSupportedException e) {
					LOG.errorShowAlert(Widget.class,"Failed to clone action:", e);
				}
			}
			widget.setActions(clonedActions);
		}
		widget.setDynamicData(dynamicData);
		widget.displayCondition = displayCondition;
		widget.setDynamic(isDynamic());
		if (getDynamicOnLoad() != null) {
			try {
				OnLoad dynamicOnLoad = (OnLoad) getDynamicOnLoad().clone();
				widget.setDynamicOnLoad(dynamicOnLoad);
			} catch (CloneNotSupportedException e) {
				LOG.errorShowAlert(Widget.class,"Failed to clone dynamicOnLoad:", e);
			}
		}
		widget.setDynamicData(getDynamicData());
		widget.setTemplate(getTemplate());
	}

	protected abstract void reloadWidget();

	protected Style getSkinStyle() {

		// Allow first checking for override. These should be named like this:
		// WidgetView-override or Button-override, etc. This allows us to override
		// style info in Skins without interfering with underlying styles for components
		if (AppContext.getCurrentSkin().getStyle(SkinStyles.fromString(getStyleClass() + "-override")) != null) {
			return AppContext.getCurrentSkin().getStyle(SkinStyles.fromString(getStyleClass() + "-override"));
		} else {
			return AppContext.getCurrentSkin().getStyle(SkinStyles.fromClass(this.getClass()));
		}
	}
	
	public Object cloneWidget() throws CloneNotSupportedException {
		// Public entry to the protected clone, so outside code gets the subclass's copy logic.
		return clone();
	}
	
}
