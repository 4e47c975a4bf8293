package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * AnimationFeature answers isCacheable with false while an animation is pending and true once it
 * has finished.
 */
public interface DisplayableFeature extends Feature {

    /**
     * @return Is the feature displayable
     */
    public boolean isDisplayable();

    /**
     * @return the Feature ID
     */
    public String getId();

    /**
     * @return the feature title
     */
    public CharSequence getTitle();

    /**
     * @return the feature description
     */
    public CharSequence getDescription();

    /**
     * displays the feature
     */
    public void displayFeature();

    /**
     * indicates if the feature is cacheable. Mainly relevant to feature that may update may move without the underlying
     * being refreshed in the cache (e.g. featured with animations)
     *
     * @return true if cacheable false if not
     */
    public boolean isCacheable();

    public CharSequence getSummary();

}
