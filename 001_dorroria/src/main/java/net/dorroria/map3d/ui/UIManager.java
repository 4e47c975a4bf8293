/*
 * Keeps the set of registered UI components and drives their deferred layout. Constructing a
 * subclass installs its component factory. Adding or removing a component updates the set and
 * notifies the subclass. A viewport refresh marks every component for revalidation, and render
 * validates each flagged component before handing off to the subclass drawing step.
 */
package net.dorroria.map3d.ui;

import java.util.HashSet;
import java.util.Set;

import net.dorroria.map3d.renderer.Renderer;
import net.dorroria.map3d.renderer.scene.SceneState;

public abstract class UIManager {

    private Set<Component> components = new HashSet<>();

    protected UIManager() {
        // This runs in the base constructor, so the subclass's createComponentFactory executes
        // before the subclass's own field initialisers.
        UIComponentFactory.instance = this.createComponentFactory();
    }

    protected abstract UIComponentFactory createComponentFactory();

    protected abstract void _refreshViewport();
    protected abstract void componentAdded(Component component);
    protected abstract void componentRemoved(Component component);
    protected abstract void _render(Renderer renderer, SceneState sceneState);

    public void addComponent(Component component) {
        components.add(component);
        this.componentAdded(component);
    }

    public void removeComponent(Component component) {
        components.remove(component);
        this.componentRemoved(component);
    }

    public void refreshViewport() {
        this._refreshViewport();
        for (Component component : components) {
            component.invalidate();
        }
    }

    public void render(Renderer renderer, SceneState sceneState) {
        for (Component component : components) {
            if (component.needsValidation) {
                component.validate();
                component.needsValidation = false;
            }
        }

        this._render(renderer, sceneState);
    }
}
