/*
 * Abstract slider widget that keeps range, step, default, tick and tick-label settings as plain
 * fields for subclasses to read, plus a cached value kept in step with the platform control
 * through _getValue. Boxed Integer and Double fields stay null until set.
 */
package net.dorroria.ccps.obj.widget;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;

public abstract class Slider extends Widget {
    /**
     * Last known value, protected so subclasses can read it; getValue overwrites it with the
     * control's reading whenever there is one.
     */
    protected Integer value;

    private Integer min;
    private Integer max;
    private Integer increment;
    private Integer defaultVal;
    private boolean displayTicks = false;
    private boolean snapToTicks = false;
    private boolean showTickLabels = false;
    private Double majorTickUnit;
    /**
     * Label lists held by the reference passed in; the element type is left open as Object.
     */
    private List<Object> majorLabels;
    private List<Object> minorLabels;

    public Slider() {
    }

    public Slider(Integer min, Integer max, Integer increment) {
        this.min = min;
        this.max = max;
        this.increment = increment;
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Integer getIncrement() {
        return increment;
    }

    public void setIncrement(Integer increment) {
        this.increment = increment;
    }

    public Integer getDefaultVal() {
        return defaultVal;
    }

    public void setDefaultVal(Integer defaultVal) {
        this.defaultVal = defaultVal;
    }

    @ScriptCallable
    public void setValue(Integer value) {
        this.value = value;
    }

    protected abstract void _setValue(Integer value);

    @ScriptCallable
    public Integer getValue() {
        // A null reading from the control leaves the cached value in place. Example: after
        // setValue(5), a null reading returns 5, while a reading of 7 stores and returns 7.
        Integer _getValue = _getValue();
        if (_getValue != null) {
            this.value = _getValue;
        }
        return value;
    }

    protected abstract Integer _getValue();

    public boolean isDisplayTicks() {
        return displayTicks;
    }

    public void setDisplayTicks(boolean displayTicks) {
        this.displayTicks = displayTicks;
    }

    public boolean isSnapToTicks() {
        return snapToTicks;
    }

    public void setSnapToTicks(boolean snapToTicks) {
        this.snapToTicks = snapToTicks;
    }

    public Double getMajorTickUnit() {
        return majorTickUnit;
    }

    public void setMajorTickUnit(Double majorTickUnit) {
        this.majorTickUnit = majorTickUnit;
    }

    public boolean isShowTickLabels() {
        return showTickLabels;
    }

    public void setShowTickLabels(boolean showTickLabels) {
        this.showTickLabels = showTickLabels;
    }

    public List<Object> getMajorLabels() {
        return this.majorLabels;
    }

    @ScriptCallable
    public void setMajorLabels(List<Object> majorLabels) {
        this.majorLabels = majorLabels;
    }

    public List<Object> getMinorLabels() {
        return this.minorLabels;
    }

    @ScriptCallable
    public void setMinorLabels(List<Object> minorLabels) {
        this.minorLabels = minorLabels;
    }
}
