/*
 * Base for search result rows that can also be drawn and selected on the map. Each instance gets
 * its own red pin style, builds its buffered geometry from the point a subclass supplies, and
 * takes its title from the row name. Selecting the row opens a balloon on the displayed map panel.
 * displayFeature runs the script function registered through setFeatureSelectedFunction and passes
 * it this result.
 */
package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.function.Functions;

public abstract class DisplayableFeatureSearchResult extends ResultRow implements DisplayableFeature, FunctionSelectFeature {
    private String featuredSelectedFunctionId;
    private Style style;

    public DisplayableFeatureSearchResult() {
        Image redPinImg = new Image(new Resource("red_pin.png"));
        // The hot spot offsets are converted from dips to pixels before they are set on the image.
        redPinImg.setHotSpotX(GraphicsFactory.convertDipsToPixels(8));
        redPinImg.setHotSpotY(GraphicsFactory.convertDipsToPixels(37));
        style = new Style(redPinImg);

    }
    @ScriptCallable
    @Override
    public BufferedGeometry getBufferedGeometry() {
        return new BufferedGeometry(getPointGeometry());
   }

    @ScriptCallable
    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public Style getFallbackStyle() {
        return null;
    }

    @Override
    public boolean isDisplayable() {
        return true;
    }

    @Override
    public String getId() {
        return null;
    }

    @ScriptCallable
    @Override
    public CharSequence getTitle() {
        return getName();
    }

    @ScriptCallable
    @Override
    public void displayFeature() {
        // With no function registered this does nothing; otherwise the feature itself is the
        // function's argument.
        if (featuredSelectedFunctionId != null) {
            Functions.callFunction(featuredSelectedFunctionId, this);
        }
    }

    @Override
    public void setFeatureSelectedFunction(String featuredSelectedFunctionId) {
        this.featuredSelectedFunctionId = featuredSelectedFunctionId;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @ScriptCallable
    @Override
    public void rowSelected() {
        // Goes to whichever map panel getDisplayedMapPanel returns at the moment of selection.
        MapPanel.getDisplayedMapPanel().showBalloonForFeature(this);
    }

    public abstract Point getPointGeometry();

    @Override
    public String getData(String dataName) {
        return null;
    }
}
