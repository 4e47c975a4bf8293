/*
 * Renders a text list item as an HBox with the base list-item content followed by the item's
 * delegate text field, which handleDelegate prepares during render. A focus request made while no
 * delegate exists is recorded in hasRequestedFocus and retried during the next render. destroy
 * copies the field's current value into textValue before discarding the delegate, so the text
 * survives a re-render.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.StyleRetriever;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiTextListItemRenderable extends JavaGuiListItemRenderable implements TextListItemRenderable {
    private Node view;

    public JavaGuiTextListItemRenderable(TextListItem listItem) {
        super(listItem);
    }

    private TextListItem getListItem() {
        return (TextListItem) listItem;
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        listItem.setParent(parent);
        if (view == null) {
            HBox textLiHBox = new HBox();
            textLiHBox.setAlignment(Pos.CENTER);
            textLiHBox.setPadding(new Insets(0, GraphicsFactory.convertDipsToPixels(5),
                    GraphicsFactory.convertDipsToPixels(10), 0));

            // The loading flag is true only while the base content is being rendered and is reset
            // right after.
            getListItem().loading = true;
            HBox listItemHBox = super.render(styles, this, false, renderState);
            getListItem().loading = false;
            Style style = StyleRetriever.retrieveStyle(getListItem().getId(),
                    getListItem().getStyleClass(), styles);
            // The width setting decides which child grows. With width "FILL", the text field takes
            // the spare space. With any other width or no style, the content box grows and the
            // text field keeps its natural width.
            if (style == null || style.getWidth() == null || !style.getWidth().equals("FILL")) {
                try {
                    HBox.setHgrow(listItemHBox, Priority.ALWAYS);
                } catch (NumberFormatException e) {
                }
            }
            textLiHBox.getChildren().add(listItemHBox);

            // The delegate is prepared before the pending focus request is retried. requestFocus
            // forwards to the delegate only when it exists; otherwise it sets the flag again.
            getListItem().handleDelegate(renderState);
            if (hasRequestedFocus) {
                hasRequestedFocus = false;
                requestFocus();
            }
            Node textFieldNode = (Node) getListItem().delegateTextfield
                    .render(styles, textLiHBox, getListItem(), renderState);

            if (style != null && style.getWidth() != null && style.getWidth().equals("FILL")) {
                HBox.setHgrow(textFieldNode, Priority.ALWAYS);
            }
            textLiHBox.getChildren().add(textFieldNode);

            view = textLiHBox;
        }
        return view;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (view != null) {
            view = null;
            if (getListItem().delegateTextfield != null) {
                // The typed value is saved before the delegate is destroyed and dropped, because
                // the delegate is the only holder of the edited text.
                getListItem().textValue = getListItem().delegateTextfield.getValue();
                getListItem().delegateTextfield.destroy();
                getListItem().delegateTextfield = null;
            }
        }
    }

    @Override
    public void requestFocus() {
        // Without a delegate, the request is remembered and served during the next render.
        if (getListItem().delegateTextfield != null) {
            getListItem().delegateTextfield.requestFocus();
        } else {
            hasRequestedFocus = true;
        }
    }
}
