/*
 * Static creators for containers and labels that delegate to the factory a UIManager subclass
 * installs, which must be set before they are called.
 */
package net.dorroria.map3d.ui;

import net.dorroria.map3d.ui.components.Container;
import net.dorroria.map3d.ui.components.Label;

public abstract class UIComponentFactory {

    protected static UIComponentFactory instance;

    public static Container createContainer() {
        return instance._createContainer();
    }

    public static Label createLabel() {
        return instance._createLabel();
    }

    protected abstract Label _createLabel();

    protected abstract Container _createContainer();
}
