package net.dorroria.ccps.obj.action;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.script.BooleanUtils;
import net.dorroria.ccps.script.ScriptRunner;
import net.dorroria.ccps.script.lua.CacheableScript;

/**
 * Base for event actions. It holds a script, an asynchronous flag and an optional condition;
 * subclasses differ only in type.
 */
public abstract class Action {
	
	private static final Logger LOG = LoggerFactory.getLogger();
	
	private CacheableScript script;
	private boolean asynchronous;
	private CacheableScript condition;
	
	public Action() {}

	/**
	 * Gets the script attached to this action. Could be null.
	 * @return a {@link net.dorroria.ccps.script.lua.CacheableScript} or null
	 */
	public CacheableScript getScript() {
		return script;
	}
	
	public void setScript(CacheableScript script) {
		this.script = script;
		
	}

	/**
	 * Whether this action's script should be executed asynchronously.
	 * @return Asynchronous should the action be executed asynchronously.
	 */
	public boolean isAsynchronous() {
		return asynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}
	
	/**
	 * 
	 * @return whether the action is available or not
	 */
	public boolean isAvailable(Object self) { 
		// With no condition, or a condition that returns null, the action counts as available. A
		// null result only logs a warning.
		boolean available = true;
		
		if (condition != null) {
			Object ret = ScriptRunner.runReturnableScript(condition, self);

			if (ret == null) {
				LOG.warn(Widget.class, "Display condition returned null: " + condition);
			} else {
				available = BooleanUtils.getObjectAsBoolean(ret);
			}
			
		}
		
		return available;
	}
	
	/**
	 * Passing null clears the condition, so isAvailable goes back to returning true.
	 */
	public void setCondition(String condition) {
		if (condition != null) {
			this.condition = new CacheableScript(condition);
		} else {
			this.condition = null;
		}
		
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();
	}
	
	/**
	 * Copies the fields by reference, so the copy shares the same CacheableScript instances as
	 * this action.
	 */
	public void clonePopulate(Action action)  {

		action.asynchronous = asynchronous;
		action.condition = condition;
		action.script = this.script;
		
		
	}
	
}
