package net.dorroria.ccps.obj.panel.map.overlay.feature;

/**
 * Represents a feature which has a piece of text.
 */
public interface TextFeature {

    /**
     * Gets the text itself.
     *
     * @return the text
     */
    String getText();

}
