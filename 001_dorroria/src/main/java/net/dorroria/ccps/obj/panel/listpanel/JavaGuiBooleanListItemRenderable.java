/*
 * Renders a boolean list item in JavaFX as the base list item row next to a CheckBox in one
 * horizontal box, which is built once and cached until destroy. A click anywhere on the row
 * toggles the checkbox. The checkbox's selected listener writes the new value back through
 * setChecked and runs any OnChange script. Code-side changes through setChecked and
 * setPartiallyChecked come back in through checkedStatusUpdated, which copies the item's state
 * into the checkbox.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

class JavaGuiBooleanListItemRenderable extends JavaGuiListItemRenderable implements BooleanListItemRenderable {

    private Node view;
    private CheckBox checkBox;

    JavaGuiBooleanListItemRenderable(BooleanListItem listItem) {
        super(listItem);
    }

    /**
     * Does nothing until render has created the checkbox.
     */
    @Override
    public void checkedStatusUpdated() {
        // Update the state of the checkbox.
        if (this.checkBox != null) {
            if (getListItem().isPartiallyChecked()) {
                this.checkBox.setAllowIndeterminate(true);
                this.checkBox.setIndeterminate(true);
            } else {
                // setSelected fires the selected listener only when the value changes, so the
                // listener's call back into setChecked leads here with the same value and the
                // round trip stops.
                this.checkBox.setIndeterminate(false);
                this.checkBox.setAllowIndeterminate(false);
                this.checkBox.setSelected(getListItem().isChecked());
            }
        }
    }

    private BooleanListItem getListItem() {
        return (BooleanListItem) this.listItem;
    }

    @Override
    public Node getView() {
        return this.view;
    }


    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // The parent is updated on every call, even when the cached view is returned.
        this.listItem.setParent(parent);
        if (this.view == null) {
            HBox boolLiHBox = new HBox();
            boolLiHBox.setAlignment(Pos.CENTER);

            HBox listItemHBox = (HBox) super.render(styles, parent, false, renderState);
            // The text row takes all spare width, which pushes the checkbox to the right end.
            HBox.setHgrow(listItemHBox, Priority.ALWAYS);
            boolLiHBox.getChildren().add(listItemHBox);

            this.checkBox = new CheckBox();
            if (getListItem().isPartiallyChecked()) {
                this.checkBox.setAllowIndeterminate(true);
            }

            checkBox.setAlignment(Pos.CENTER);
            Style skinStyle;
            if ((skinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM_BOOLEAN)) != null) {
                this.checkBox.getStyleClass().add(skinStyle.getStyleClass());
            }

            // A partial state takes precedence over the checked value, and a null checked value
            // leaves the box unselected.
            if (getListItem().isPartiallyChecked()) {
                this.checkBox.setIndeterminate(true);
            } else {
                // sets the initial state for the check.
                if (getListItem().isChecked() != null) {
                    this.checkBox.setSelected(getListItem().isChecked());
                }
            }

            boolLiHBox.getChildren().add(checkBox);
            // make the actual entire list item toggle the checkbox's state
            boolLiHBox = handleClicks(boolLiHBox, (event -> {
                // Clicks are ignored while the item is being edited. A partially checked box
                // always goes to unchecked instead of flipping.
                if (!getListItem().isEditing() && this.checkBox != null) {
                    if (this.checkBox.isIndeterminate()) {
                        this.checkBox.setSelected(false);
                    } else {
                        this.checkBox.setSelected(!this.checkBox.isSelected());
                    }
                }
            }));

            boolLiHBox.setPadding(new Insets(0, 0, GraphicsFactory.convertDipsToPixels(10), 0));
            // The listener is attached after the initial state is seeded, so building the view
            // neither calls setChecked nor runs the OnChange script.
            handleActions(this.checkBox);
            boolLiHBox.getStyleClass().addAll(listItemHBox.getStyleClass());
            this.view = boolLiHBox;
        }
        return this.view;
    }

    private void handleActions(CheckBox check) {
        if (check != null) {
            // The OnChange action is looked up once, when the view is built.
            OnChange onChange = this.getListItem().findAction(OnChange.class);
            check.selectedProperty().addListener((observable, oldValue, newValue) -> {
                // setChecked clears the partial flag and stores false if the item was partially
                // checked. For example, a partial item set to true ends up unchecked.
                this.getListItem().setChecked(newValue);
                if (onChange != null) {
                    ScriptRunner.runScript(onChange.getScript(), this.getListItem(), onChange.isAsynchronous());
                }
            });
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only the view reference is cleared, so the next render builds a new row and a new
        // checkbox.
        if (this.view != null) {
            this.view = null;
        }
    }
}
