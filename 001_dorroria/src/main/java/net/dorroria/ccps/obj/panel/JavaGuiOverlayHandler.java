/*
 * Wraps a rendered node in a StackPane with its overlay panels stacked above it, then takes over
 * input routing for that stack. An event filter on the stack intercepts each input event before
 * the children see it. It dispatches the event by hand to the nodes under the pointer in a fixed
 * priority order, stopping at the first node that consumes it. Because this bypasses JavaFX
 * picking, the class synthesizes mouse entered and exited events itself. It tracks hovered nodes
 * in one static set shared by every stack it builds.
 */
package net.dorroria.ccps.obj.panel;

import com.sun.javafx.event.EventDispatchChainImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.StackPane;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiOverlayHandler
{

    /**
     * Nodes that have received a synthetic MOUSE_ENTERED and no MOUSE_EXITED since; shared across
     * every stack this class builds.
     */
    private static final Set<Node> mouseOverNodes = new HashSet<>();

    public static StackPane handleOverlays(Node node, ArrayList<Overlay> panelOverlays, StylesWrapper styles, Renderable parent)
    {
        // With no overlays this returns null, and the caller keeps its node as it is.
        if (panelOverlays != null && panelOverlays.size() > 0)
        {
            final StackPane stackPane = new StackPane();
            stackPane.getChildren().add(node);

            // Turning off pick-on-bounds throughout the owner lets JavaFX picking hit only painted
            // content instead of whole pane rectangles.
            disablePickBounds(node);

            handleOverlays(stackPane, node, panelOverlays, styles, parent);

            return stackPane;
        }
        return null;
    }

    private static void handleOverlays(StackPane stackPane, Node ownerNode, ArrayList<Overlay> panelOverlays, StylesWrapper styles, Renderable parent)
    {
        // Overlays with a positive zIndex go into topNodes and are tried before the owner. Those
        // with zero or negative zIndex go into bottomNodes and are tried after it.
        List<Node> topNodes = new LinkedList<>();
        List<Node> bottomNodes = new LinkedList<>();

        if (panelOverlays != null && panelOverlays.size() > 0)
        {
            for (Overlay overlay : panelOverlays)
            {
                Panel panel = overlay.getPanel();
                // Each overlay is rendered fresh with the stack as its parent view. An overlay
                // that yields no node is left out of both lists.
                Node node = (Node) panel.render(styles, stackPane, parent, RenderState.NEW);
                if (node != null)
                {
                    disablePickBounds(node);

                    // Added after the owner, so every overlay is drawn above it regardless of
                    // zIndex; zIndex only affects event order.
                    stackPane.getChildren().add(node);

                    if (overlay.getzIndex() > 0)
                    {
                        // Inserting at the front reverses declaration order. Overlays A then B,
                        // both with positive zIndex, give [B, A], so B is tried first; the zIndex
                        // values themselves do not sort them.
                        topNodes.add(0, node);
                    }
                    else
                    {
                        bottomNodes.add(0, node);
                    }
                }
            }

            // A filter on the stack runs in the capture phase, before any child handler, so the
            // routing below decides who gets the event.
            stackPane.addEventFilter(InputEvent.ANY, new EventHandler<Event>() {
                // For this stack, the node that last consumed a mouse event, kept so it can be
                // sent an exit when another node takes over.
                private Node lastNodeToHandle;

                @Override
                public void handle(Event event)
                {
                    // Children are reversed so the topmost-drawn node comes first. This pass tries
                    // only children that this method did not add, meaning nodes put into the stack
                    // by other code.
                    List<Node> children = new ArrayList<>(stackPane.getChildrenUnmodifiable());
                    Collections.reverse(children);

                    if (children != null && !children.isEmpty())
                    {
                        for (Node n : children)
                        {
                            if (n != ownerNode && !topNodes.contains(n) && !bottomNodes.contains(n))
                            {
                                Event _event = dispatch(event, n);
                                // A null or consumed result means some handler on the route took
                                // the event. Any other result, including an unchanged event when
                                // nothing in the node is under the pointer, means the next node is
                                // tried.
                                if (_event != null && !_event.isConsumed())
                                {
                                    continue;
                                }
                                event.consume();
                                updateLastNodeToHandle(event, n);
                                return;
                            }
                        }
                    }

                    // After the extra children, the order is top overlays, then the owner, then
                    // bottom overlays.
                    for (Node n : topNodes)
                    {
                        Event _event = dispatch(event, n);
                        if (_event != null && !_event.isConsumed())
                        {
                            continue;
                        }
                        event.consume();
                        updateLastNodeToHandle(event, n);
                        return;
                    }

                    Event _event = dispatch(event, ownerNode);
                    if (_event != null && !_event.isConsumed())
                    {
                        // If nothing consumes the event, it is left unconsumed and continues its
                        // normal route through the stack.
                        for (Node n : bottomNodes)
                        {
                            _event = dispatch(event, n);
                            if (_event != null && !_event.isConsumed())
                            {
                                continue;
                            }
                            event.consume();
                            updateLastNodeToHandle(event, n);
                            return;
                        }
                    }
                    else
                    {
                        event.consume();
                        updateLastNodeToHandle(event, ownerNode);
                        return;
                    }
                }

                // Only mouse events change the handling node. When a different node takes over
                // while the previous one is still marked hovered, the previous one gets a
                // synthetic MOUSE_EXITED.
                private void updateLastNodeToHandle(Event event, Node newNodeToHandle)
                {
                    boolean isMouseEvent = event instanceof MouseEvent;
                    if (isMouseEvent)
                    {
                        if (lastNodeToHandle != null && lastNodeToHandle != newNodeToHandle && mouseOverNodes.contains(lastNodeToHandle))
                        {
                            MouseEvent e = createMouseEvent(MouseEvent.MOUSE_EXITED, (MouseEvent) event, lastNodeToHandle);
                            fireDirectEvent(e, lastNodeToHandle);
                        }
                        lastNodeToHandle = newNodeToHandle;
                    }
                }
            });
        }
    }

    /**
     * First retires hover state for nodes the pointer has left. It then sends the event along the
     * route from n down to the deepest node under the pointer, and the result is null or consumed
     * when the event was handled.
     */
    private static Event dispatch(Event event, Node n)
    {
        EventDispatchChain chain = new EventDispatchChainImpl();

        // Input events without a screen position, such as key events, keep 0,0 and are hit-tested
        // at that point.
        double screenX = 0;
        double screenY = 0;
        if (event instanceof MouseEvent)
        {
            screenX = ((MouseEvent) event).getScreenX();
            screenY = ((MouseEvent) event).getScreenY();
        }
        else if (event instanceof ScrollEvent)
        {
            screenX = ((ScrollEvent) event).getScreenX();
            screenY = ((ScrollEvent) event).getScreenY();
        }
        else if (event instanceof GestureEvent)
        {
            screenX = ((GestureEvent) event).getScreenX();
            screenY = ((GestureEvent) event).getScreenY();
        }
        else if (event instanceof TouchEvent)
        {
            TouchEvent touchEvent = (TouchEvent) event;
            // Touch events are positioned by their main touch point.
            screenX = touchEvent.getTouchPoint().getScreenX();
            screenY = touchEvent.getTouchPoint().getScreenY();
        }

        boolean isMouseEvent = event instanceof MouseEvent;

        if (isMouseEvent)
        {
            // Each hovered node the pointer has left gets a synthetic MOUSE_EXITED. It is removed
            // through the iterator, which avoids ConcurrentModificationException during the loop.
            Iterator<Node> it = mouseOverNodes.iterator();
            while (it.hasNext())
            {
                Node _n = it.next();
                Point2D p = _n.screenToLocal(screenX, screenY);
                boolean contained = _n.getBoundsInLocal().contains(p);
                if (!contained)
                {
                    MouseEvent e = createMouseEvent(MouseEvent.MOUSE_EXITED, (MouseEvent) event, _n);
                    fireDirectEvent(e, _n);
                    it.remove();
                }
            }
        }

        Node startNode = buildChain(chain, n, event, screenX, screenY);

        // With no node under the pointer, the event is returned unchanged, and the caller treats n
        // as not having handled it.
        if (startNode == null || event == null || chain == null)
        {
            return event;
        }

        event = startNode.getEventDispatcher().dispatchEvent(event, chain);

        return event;
    }

    /**
     * Walks n's subtree depth first and returns the last visited visible node whose local bounds
     * contain the point, so later siblings, drawn on top, win; it returns null if none does. Along
     * the way it appends each containing node's dispatcher to the chain and fires MOUSE_ENTERED on
     * newly hovered nodes.
     */
    private static Node buildChain(EventDispatchChain chain, Node n, Event event, double screenX, double screenY)
    {
        Node ret = null;

        boolean isMouseEvent = event instanceof MouseEvent;

        // An invisible node hides its whole subtree from hit-testing.
        if (n.isVisible())
        {
            // The screen point is converted into n's own coordinates. A node whose local bounds
            // span 0 to 100 on both axes contains it only if the converted x and y both fall in
            // that range.
            Point2D p = n.screenToLocal(screenX, screenY);
            boolean contained = n.getBoundsInLocal().contains(p);
            if (contained)
            {
                if (chain != null)
                {
                    chain.append(n.getEventDispatcher());
                }

                if (isMouseEvent && !mouseOverNodes.contains(n))
                {
                    MouseEvent e = createMouseEvent(MouseEvent.MOUSE_ENTERED, (MouseEvent) event, n);
                    fireDirectEvent(e, n);
                    mouseOverNodes.add(n);
                }

                ret = n;
            }

            if (n instanceof Parent)
            {
                Parent parent = (Parent) n;
                List<Node> childNodes = parent.getChildrenUnmodifiable();
                if (childNodes != null && !childNodes.isEmpty())
                {
                    for (Node childNode : childNodes)
                    {
                        // Once a node misses the point, its descendants get a null chain. They are
                        // still hit-tested, can still get enter events and can still be returned,
                        // but they add nothing to the route.
                        Node _n = buildChain(contained ? chain : null, childNode, event, screenX, screenY);
                        if (_n != null)
                        {
                            ret = _n;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Delivers the event to n alone. A recording chain captures the dispatchers that n's chain
     * building prepends, and only the first of them becomes the tail, so the event does not travel
     * the full ancestor route.
     */
    private static void fireDirectEvent(Event event, Node n)
    {
        LinkedList<EventDispatcher> dispList = new LinkedList<>();
        n.buildEventDispatchChain(new EventDispatchChain()
        {
            @Override
            public EventDispatchChain prepend(EventDispatcher eventDispatcher)
            {
                dispList.add(eventDispatcher);
                return this;
            }

            @Override
            public EventDispatchChain append(EventDispatcher eventDispatcher)
            {
                return this;
            }

            @Override
            public Event dispatchEvent(Event event)
            {
                return event;
            }
        });
        EventDispatchChainImpl chain1 = new EventDispatchChainImpl();
        chain1.prepend(dispList.getFirst());
        n.getEventDispatcher().dispatchEvent(event, chain1);
    }

    private static MouseEvent createMouseEvent(EventType<MouseEvent> type, MouseEvent origEvent, Node n)
    {
        // Copies every field of the original but retargets it to n with the given type. The x and
        // y values stay in the original event's coordinates.
        MouseEvent e = new MouseEvent(n, n, type, origEvent.getX(), origEvent.getY(), origEvent.getScreenX(), origEvent.getScreenY(),
                                      origEvent.getButton(), origEvent.getClickCount(), origEvent.isShiftDown(),
                                      origEvent.isControlDown(), origEvent.isAltDown(), origEvent.isMetaDown(),
                                      origEvent.isPrimaryButtonDown(), origEvent.isMiddleButtonDown(), origEvent.isSecondaryButtonDown(),
                                      origEvent.isSynthesized(), origEvent.isPopupTrigger(), origEvent.isStillSincePress(),
                                      origEvent.getPickResult());
        return e;
    }

    /**
     * Recurses through every Parent in the subtree, while leaf nodes keep their setting. Nodes
     * added after this call are not affected.
     */
    public static void disablePickBounds(Node node)
    {
        if (node instanceof Parent)
        {
            Parent parent = (Parent) node;
            parent.setPickOnBounds(false);
            for (Node childNode : parent.getChildrenUnmodifiable())
            {
                disablePickBounds(childNode);
            }
        }
    }
}
