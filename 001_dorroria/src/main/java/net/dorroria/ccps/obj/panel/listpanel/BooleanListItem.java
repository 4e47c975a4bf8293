package net.dorroria.ccps.obj.panel.listpanel;

import net.dorroria.ccps.ScriptCallable;

/**
 * A boolean list item is the child list item for a list group with a item list of boolean types.
 * <p>
 * The control will render in-line next to the text as a checkbox or icon, the control can also be used as a transition to push the list item / list to a new page.
 * <p>
 * Boolean list items have a {@link BooleanListItem.ControlType} to determine the look of the in-line control.
 */
public class BooleanListItem extends ListItem {

    public static enum ControlType {
        /**
         * Defaults to checkmark.
         */
        inline,
        /**
         * Will render as checkmark surrounded with circle, pushing to the next screen.
         */
        transition,
        /**
         * In-line control that also transitions to the next screen.
         */
        inline_transition,
        /**
         * On/Off checkbox with themed image.
         */
        checkmark,
        /**
         * Off or blank for off with checkmark for on.
         */
        checkmark_transition
    }

    /**
     * Starts false, and setChecked ignores null, so isChecked never returns null.
     */
    private Boolean checked = false  ;
    /**
     * Null means the item has never been marked partial; isPartiallyChecked reads null as false.
     */
    private Boolean partiallyChecked;
    private ControlType controlType;
    private Boolean transitionOn;

    {
        // New items start enabled, with the automatic transition on.
        enabled = true;
        transitionOn = true;
    }

    
    /** {@inheritDoc} */
    @Override
    protected ListItemRenderable createListItemRenderable() {
        return ListPanelFactory.createBooleanListItemRenderable(this);
    }

    /**
     * Returns the control type for the list item, will default to in-line if not specified.
     *
     * @return - not null
     */
    public ControlType getControlType() {
        // An unset control type reads as inline, so callers never see null.
        return (controlType == null ) ? ControlType.inline : controlType;
    }

    /**
     * Sets the control type for the item.
     *
     * @param controlType - not null
     */
    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    /**
     * Returns true if the item is checked.
     *
     * @return - not null
     */
    @ScriptCallable
    public Boolean isChecked() {
        return checked;
    }

    /**
     * Sets the check on the list item. Null is ignored.
     *
     * @param checked - nullable
     */
    @ScriptCallable
    public void setChecked(Boolean checked) {
        if (checked != null) {
            // While partial, any non-null value clears the check instead of applying it. For
            // example, partial plus setChecked(true) gives checked false and partial false; only a
            // second setChecked(true) gives true.
            if (this.partiallyChecked != null && this.partiallyChecked)
                this.checked = false;
            else
                this.checked = checked;

            // Any explicit check ends the partial state, and the control is then refreshed to
            // match.
            this.partiallyChecked = false;
            ((BooleanListItemRenderable) this.listItemRenderable).checkedStatusUpdated();
        }
    }

    /**
     * Set the checkbox to the indeterminate state.
     * @param partiallyChecked - nullable.
     */
    @ScriptCallable
    public void setPartiallyChecked(Boolean partiallyChecked) {
        if (partiallyChecked != null) {
            this.partiallyChecked = partiallyChecked;
            ((BooleanListItemRenderable)this.listItemRenderable).checkedStatusUpdated();
        }
    }

    /**
     * Check if the checkbox is in the indeterminate state.
     * @return true if the field is in the indeterminate state.
     */
    @ScriptCallable
    public boolean isPartiallyChecked() {
        return partiallyChecked == null ? false : this.partiallyChecked.booleanValue();
    }

    /**
     * Allows check list item scripts to turn the automatic transition on or off.  This allows for scripts
     * to show dialogs or to show pins without affecting the item.
     *
     * @param on true to turn it on or false to turn it off
     */
    @ScriptCallable
    public void setTransitionOn(Boolean on) {
        // isTransitionOn unboxes this value, so pass a non-null value.
        this.transitionOn = on;
    }

    public boolean isTransitionOn() {
        return this.transitionOn;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The new item has no partial state, so setChecked applies the copied value directly. The
        // partial state and transitionOn are not copied; the copy starts with transitionOn true.
        BooleanListItem clone = new BooleanListItem();
        clone.setChecked(this.isChecked());
        clone.setControlType(this.getControlType());
        clone.setEnabled(this.isEnabled());
        clonePopulate(clone);
        return clone;
    }
}
