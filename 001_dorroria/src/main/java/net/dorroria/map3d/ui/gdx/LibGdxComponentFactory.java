/*
 * Supplies the UI component factory with libGDX-backed labels and containers, so components
 * created through it can give scene2d actors to the stage.
 */
package net.dorroria.map3d.ui.gdx;

import net.dorroria.map3d.ui.UIComponentFactory;
import net.dorroria.map3d.ui.components.Container;
import net.dorroria.map3d.ui.components.Label;

/**
 * Implementation of the ComponentFactory that produces LibGdx-supported components
 */
class LibGdxComponentFactory extends UIComponentFactory {

    @Override
    protected Label _createLabel() {
        return new LibGdxLabel();
    }

    @Override
    protected Container _createContainer() {
        return new LibGdxContainer();
    }

}
