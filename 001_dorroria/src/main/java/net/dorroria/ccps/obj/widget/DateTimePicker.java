/*
 * Abstract date and time picker that exchanges a Date with platform hooks through five cached
 * Integer fields. setDate splits a Date into year, zero-based month, day, hour and minute, then
 * pushes them with _setDate. Each string getter pulls its field from the platform, falls back to 0
 * on null, and formats it. getDate calls all five getters to refresh the fields before rebuilding
 * a Date, so it reflects the platform's current values.
 */
package net.dorroria.ccps.obj.widget;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.dorroria.ccps.ScriptCallable;

public abstract class DateTimePicker extends Widget {

    private boolean showDate;
    private boolean showTime;
    protected Integer year, month, day_of_month, hours, minutes;

    public DateTimePicker() {
        // Field initializers run before the constructor body, so twoDigitFormat is already set
        // even though it is declared later. A minimum of two digits turns 7 into "07".
        twoDigitFormat.setMinimumIntegerDigits(2);
    }

    @ScriptCallable
    public void setDate(Date date) {
        // The calendar uses the default time zone, so the fields hold local wall-clock values.
        GregorianCalendar cal = new GregorianCalendar();

        cal.setTime(date);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day_of_month = cal.get(Calendar.DAY_OF_MONTH);
        hours = cal.get(Calendar.HOUR_OF_DAY);
        minutes = cal.get(Calendar.MINUTE);
        _setDate();
    }

    protected abstract void _setDate();

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }
    /**
     * NumberFormat is not thread-safe, so each use below synchronizes on this shared instance.
     */
    private NumberFormat twoDigitFormat = NumberFormat.getIntegerInstance();

    public String getYear() {
    	Integer y=_getYear();
		if (y!=null)
        	year = y;
    	else
    		year=0;
        // This uses toString rather than the formatter, so a year such as 2024 gets no grouping
        // separator.
        return year.toString();
    }
    
    protected abstract Integer _getYear();

    public String getMonth() {
		Integer m = _getMonth();
		if (m != null)
        	month = m;
    	else
    		month = 0;
        String s;
        synchronized (twoDigitFormat) {
            // Calendar months start at 0, so a platform value of 0 is shown as "01".
            s = twoDigitFormat.format(month + 1);
        }
    	return s;
    }
    
    protected abstract Integer _getMonth();

    public String getDayOfMonth() {
    	Integer dom = _getDayOfMonth();
    	if (dom!=null)
        	day_of_month = dom;
    	else
    		day_of_month=0;
        String s;
        synchronized (twoDigitFormat) {
            s = twoDigitFormat.format(day_of_month);
        }
        return s;
    }
    
    protected abstract Integer _getDayOfMonth();

    public String getHour() {
		Integer h = _getHour();
		if (h != null)
        	hours = h;
    	else
    		hours = 0;
        String s;
        synchronized (twoDigitFormat) {
            s = twoDigitFormat.format(hours);
        }
        return s;
    }
    
    protected abstract Integer _getHour();

    public String getMinute() {
    	Integer m = _getMinute();
    	if (m!=null)
        	minutes = m;
    	else
    		minutes=0;
        String s;
        synchronized (twoDigitFormat) {
            s = twoDigitFormat.format(minutes);
        }
        return s;
    }
    
    protected abstract Integer _getMinute();

    @ScriptCallable
    public Date getDate() {
        getYear();
        getMonth();
        getDayOfMonth();
        getHour();
        getMinute();
        // GregorianCalendar is lenient by default, so a day of 0 from the null fallback rolls back
        // to the last day of the previous month.
        Calendar cal = new GregorianCalendar(year, month, day_of_month, hours, minutes, 0);
        return cal.getTime();
    }

    @SuppressWarnings("deprecation")
    @ScriptCallable
    public String getDateString() {
        Date date = getDate();
        // The result is formatted in the default locale's style by the deprecated
        // Date.toLocaleString.
        return date.toLocaleString();

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        DateTimePicker picker = WidgetFactory.getDateTimePicker();
        clonePopulate(picker);
        return picker;
    }

    protected void clonePopulate(DateTimePicker picker) {
        super.clonePopulate(picker);
        // The show flags are copied on top of the base Widget state.
        picker.setShowDate(this.showDate);
        picker.setShowTime(this.showTime);
    }
}
