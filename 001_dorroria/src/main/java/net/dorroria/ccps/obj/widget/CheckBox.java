/*
 * Abstract check box that mirrors its checked and enabled state into platform hooks, and runs the
 * OnChange action when handleOnChangeAction is called.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.action.OnChange;

public abstract class CheckBox extends Widget {

    protected boolean checked = false;
    protected boolean enabled = true;

    @ScriptCallable
    public Boolean isChecked() {
        // The platform state takes priority when available and is cached; a null from _isChecked
        // falls back to the last cached value.
        Boolean _isChecked = _isChecked();
		if (_isChecked != null)
        	checked = _isChecked;

        return checked;
    }
    
    protected abstract Boolean _isChecked();

    @ScriptCallable
    public void setChecked(Boolean checked) {
        // Null counts as unchecked.
        this.checked = checked == null ? false : checked;
        _setChecked(this.checked);
    }
    
    protected abstract void _setChecked(boolean checked);
    
    @ScriptCallable
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled == null ? false : enabled;
        _setEnabled(this.enabled);
    }
    
    protected abstract void _setEnabled(boolean enabled);
    
    public void handleOnChangeAction() {
    	execAction(OnChange.class);
    }
}
