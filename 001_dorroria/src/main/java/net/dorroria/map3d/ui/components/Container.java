/*
 * Abstract component holding one inner component; setting a new one replaces the previous
 * reference.
 */
package net.dorroria.map3d.ui.components;

import net.dorroria.map3d.ui.Component;

public abstract class Container extends Component {
    private Component innerComponent;

    public void setComponent(Component component) {
        this.innerComponent = component;
    }

    public Component getComponent() {
        return this.innerComponent;
    }
}
