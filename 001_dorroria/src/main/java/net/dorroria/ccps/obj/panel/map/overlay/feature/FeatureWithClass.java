package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * For features that may carry an optional class string.
 */
public interface FeatureWithClass {

    /**
     * Gets the (optional) class of the feature.
     * <p/>
     * This method will be overridden by specific implementations.
     *
     * @return the class or <code>null</code> if no class is defined
     */
    public String getFeatureClass();

}
