/*
 * Renders a radio list item as an HBox that holds the base list-item content followed by a
 * RadioButton, and caches it until destroy. A click anywhere in the row either toggles the button
 * or only selects it, depending on isAllowUnselect. The item's OnChange and OnPress actions are
 * attached to the button itself. Because OnChange listens to the selected property, row clicks and
 * setChecked calls that change the selection also fire it.
 */
package net.dorroria.ccps.obj.panel.listpanel;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.action.OnPress;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiRadioListItemRenderable extends JavaGuiListItemRenderable implements RadioListItemRenderable {
    /**
     * Both are created in render. destroy clears only view, so radioButton still refers to the
     * last button that was built.
     */
    private Node view;
    private RadioButton radioButton;

    public JavaGuiRadioListItemRenderable(RadioListItem listItem) {
        super(listItem);
    }

    private RadioListItem getListItem() {
        return (RadioListItem) listItem;
    }

    @Override
    public void setChecked(boolean checked) {
        // Before the first render there is no button and the call is ignored; the initial state
        // then comes from isChecked during render.
        if (radioButton != null) {
            radioButton.setSelected(checked);
        }
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public Node render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        listItem.setParent(parent);
        if (view == null) {
            HBox radioLiHBox = new HBox();
            radioLiHBox.setAlignment(Pos.CENTER);

            // The content box is given Hgrow ALWAYS, so it takes the spare width and the radio
            // button sits at the right end of the row.
            HBox listItemHBox = super.render(styles, parent, false, renderState);
            HBox.setHgrow(listItemHBox, Priority.ALWAYS);
            radioLiHBox.getChildren().add(listItemHBox);

            radioButton = new RadioButton();
            radioButton.setAlignment(Pos.CENTER);

            String styleClass = null;
            Style skinStyle;
            if ((skinStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LISTITEM_RADIO)) != null)
                styleClass = skinStyle.getStyleClass();

            if (styleClass != null) {
                radioButton.getStyleClass().add(styleClass);
            }

            // isChecked is a Boolean. A null value leaves the button unselected and avoids
            // unboxing null.
            if (((RadioListItem) listItem).isChecked() != null) {
                radioButton.setSelected(((RadioListItem) listItem).isChecked());
            }
            radioLiHBox.getChildren().add(radioButton);

            // Row clicks do nothing while editing. With allowUnselect, a click on a selected row
            // clears it. Without allowUnselect, the same click leaves the row selected.
            radioLiHBox = handleClicks(radioLiHBox, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (!getListItem().isEditing() && radioButton != null) {
                        if (getListItem().isAllowUnselect()) {
                            radioButton.setSelected(!radioButton.isSelected());
                        } else {
                            radioButton.setSelected(true);
                        }
                    }
                }
            });

            // A bottom padding of 10 dips, converted to pixels, separates consecutive radio rows.
            radioLiHBox.setPadding(new Insets(0, 0, GraphicsFactory.convertDipsToPixels(10), 0));
            handleActions(radioButton);
            // The content box's style classes are copied to the outer row, so skin rules written
            // for list items also match the radio row.
            radioLiHBox.getStyleClass().addAll(listItemHBox.getStyleClass());
            view = radioLiHBox;
        }
        return view;
    }

    private void handleActions(final RadioButton radioButton) {
        if (radioButton != null) {

            final OnChange onChange = getListItem().findAction(OnChange.class);
            if (onChange != null) {
                // The listener receives the new selection state, and it fires for every change of
                // selectedProperty, not only for clicks on the button.
                radioButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
                        getListItem().handleOnChange(newValue, onChange);
                    }
                });
            }

            final OnPress onPress = getListItem().findAction(OnPress.class);
            if (onPress != null) {
                final EventHandler<Event> eh = new EventHandler<Event>() {
                    @Override
                    public void handle(Event event) {
                        getListItem().handleOnPress(onPress);
                    }
                };
                // OnPress is bound to mouse and touch presses on the button only; presses
                // elsewhere in the row go to the row click handler instead.
                radioButton.setOnMousePressed(eh);
                radioButton.setOnTouchPressed(eh);
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (view != null) {
            view = null;
        }
    }
}
