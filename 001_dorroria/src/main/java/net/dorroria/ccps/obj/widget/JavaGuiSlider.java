/*
 * Builds a JavaFX slider inside a centred HBox the first time render runs, and returns the same
 * box on later calls. The slider takes its min, max, increment, tick settings, skin text colour
 * and stored or default value from the widget. When tick labels are shown, a converter maps tick
 * positions to entries of the major-labels list and back. Padding on each side leaves room for
 * half the width of an end label. An OnChange action, if present, runs its script on every value
 * change. _setValue and _getValue work only while the slider exists.
 */
package net.dorroria.ccps.obj.widget;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.action.OnChange;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.ScriptRunner;

public class JavaGuiSlider extends Slider {

    private javafx.scene.control.Slider slideBar;
    private Pane view;

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // The parent is recorded on every call, even when the cached view is returned.
        this.parent = parent;
        if (view == null){
            slideBar = new javafx.scene.control.Slider();
            slideBar.setPadding(new Insets(10.0, 0, 3.0, 0));
            // Bounds go through intValue, so fractional limits are truncated, e.g. 10.7 becomes
            // 10.
            slideBar.setMax(getMax().intValue());
            slideBar.setMin(getMin().intValue());
            // The skin's SLIDER style supplies the tick label colour; with no such style the
            // labels are white.
            Style style = AppContext.getCurrentSkin().getStyle(SkinStyles.SLIDER);
            if (style == null) {
                slideBar.setStyle("-fx-text-background-color : white;");
            }else{
                String color = style.getTextColor();
                slideBar.setStyle("-fx-text-background-color : " + color + ";");
            }

            slideBar.setBlockIncrement(getIncrement().intValue());
            handleOnLoadAction(renderState);
            // The change listener is attached before the initial value is set below, so an initial
            // value that differs from the slider's current one fires the OnChange script once
            // during render.
            handleActions(slideBar);
            if (isShowTickLabels()){
                slideBar.setLabelFormatter(new StringConverter<Double>() {

                    @Override
                    public String toString(Double n) {
                        return getLabelString(n);
                    }

                    private String getLabelString(Double n) {
                        // Position is the value divided by the tick unit, rounded: with a unit of
                        // 25, the tick at 50 gives position 2 and shows the third label; a
                        // position past the end of the list shows an empty label.
                        int position = Double.valueOf(Math.round(n / getMajorTickUnit())).intValue();
                        if (getMajorLabels() != null && getMajorLabels().size() >= (position + 1)){
                            return getMajorLabels().get(position).toString();
                        }else{
                            return "";
                        }
                    }

                    @Override
                    public Double fromString(String s) {
                        return getPosition(s);
                    }

                    private Double getPosition(String s) {
                        if (getMajorLabels() != null){
                            for (int i = 0; i < getMajorLabels().size(); i++){
                                if (s.equals(getMajorLabels().get(i).toString())){
                                    // This is the reverse of the label mapping: the label at index
                                    // 2 with a unit of 25 converts back to 50.0.
                                    return Integer.valueOf(i).doubleValue() * getMajorTickUnit();
                                }
                            }
                        }
                        // Text that matches no label yields the fixed value 3.0.
                        return 3.0;
                    }
                });
            }
            // A stored value takes priority over the default; if neither is set, the slider keeps
            // its own initial value.
            if (this.value != null) {
                slideBar.setValue(value);
            } else if (this.getDefaultVal() != null) {
                slideBar.setValue(getDefaultVal());
            }
            slideBar.setShowTickLabels(isShowTickLabels());
            // If the unit is null, the slider keeps its built-in major tick unit.
            if (getMajorTickUnit() != null){
                slideBar.setMajorTickUnit(getMajorTickUnit());
            }
            slideBar.setShowTickMarks(isDisplayTicks());
            slideBar.setSnapToTicks(isSnapToTicks());
            int paddingRight = getLabelRightPadding();
            int paddingLeft = getLabelLeftPadding();
            // This replaces the padding set when the slider was created: top and bottom become 3,
            // and the sides get the label room computed above.
            slideBar.setPadding(new Insets(3.0, paddingRight, 3.0, paddingLeft));

            if (view == null) {
                view = new HBox();
                view.getChildren().add(slideBar);
                view.setStyle("-fx-alignment: center;");
                HBox.setHgrow(slideBar, Priority.SOMETIMES);
            }
        }
        return view;
    }

    private int getLabelLeftPadding(){
        if (isShowTickLabels() && getMajorLabels() != null && !getMajorLabels().isEmpty()){
            String label = getMajorLabels().get(getMajorLabels().size() - 1).toString();
            Text txt = new Text(label);
            // Half of the label's rendered width, rounded: a label 37 pixels wide gives 19, since
            // Math.round rounds 18.5 up.
            return Double.valueOf(Math.round(txt.getLayoutBounds().getWidth()/2.0)).intValue();
        }
        return 0;
    }

    private int getLabelRightPadding(){
        if (isShowTickLabels() && getMajorLabels() != null && !getMajorLabels().isEmpty()){
            // The right-hand room is sized from the first label, whereas the left-hand room above
            // uses the last label.
            String label = getMajorLabels().get(0).toString();
            Text txt = new Text(label);
            return Double.valueOf(Math.round(txt.getLayoutBounds().getWidth()/2.0)).intValue();
        }
        return 0;
    }

    private void handleActions(javafx.scene.control.Slider slideBar) {
        final OnChange onChange = findAction(OnChange.class);
        if (onChange != null) {
            slideBar.valueProperty().addListener(new ChangeListener<Number>() {
                public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                    // The script receives this slider widget and runs synchronously or
                    // asynchronously as the action specifies.
                    ScriptRunner.runScript(onChange.getScript(), JavaGuiSlider.this, onChange.isAsynchronous());
                }
            });
        }
    }

    @Override
    public void destroy() {
        // Dropping both references makes the next render rebuild the slider and box from scratch.
        slideBar = null;
        view = null;
    }

    @Override
    protected void reloadWidget() {
        // do nothing here
    }

    @Override
    protected void _setValue(Integer value) {
        if (slideBar != null) {
            slideBar.setValue(value);
        }
    }

    @Override
    protected Integer _getValue() {
        // The double value is rounded to the nearest integer (4.5 gives 5); the result is null
        // when no slider exists.
        return slideBar != null ? (int) Math.round(slideBar.getValue()) : null;
    }

}
