package net.dorroria.map3d.ui.widgets;

/**
 * Interface common to all widgets that can be used to provide user interaction with the map context
 */
public interface Widget {

    /**
     * Is the widget enabled? (i.e. currently providing interactivity to the map)
     *
     * @return true, if widget is enabled
     */
    boolean isEnabled();

    /**
     * Set whether the widget is enabled or not
     *
     * @param enabled is the widget enabled?
     */
    void setEnabled(boolean enabled);

}
