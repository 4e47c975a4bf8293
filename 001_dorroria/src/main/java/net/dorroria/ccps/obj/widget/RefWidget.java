/*
 * Holds a widget either directly or as a Ref whose id is resolved through Display on first use;
 * the resolved component is copied with cloneWidget and the copy cached for later calls.
 */
package net.dorroria.ccps.obj.widget;

import net.dorroria.ccps.obj.Ref;
import net.dorroria.ccps.script.Display;

public class RefWidget {
    private Widget widget;
    private Ref ref;

    public RefWidget(Widget widget) {
        this.widget = widget;
    }

    public RefWidget(Ref ref) {
        this.ref = ref;
    }

    public Widget getWidget() {
        if (widget == null && ref != null) {
            Widget component;
            try {
                component = (Widget) Display.getComponent(ref.getId());
                widget = (Widget) component.cloneWidget();
            } catch (CloneNotSupportedException e) {
                widget = (Widget) Display.getComponent(ref.getId());
                widget.destroy();
            }
        }
        return widget;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A held widget is copied with cloneWidget; a ref is shared, so the new RefWidget resolves
        // and clones its own widget later.
        if (widget != null) {
            return new RefWidget((Widget) widget.cloneWidget());
        }
        if (ref != null) {
            return new RefWidget(ref);
        }
        return null;
    }
}
