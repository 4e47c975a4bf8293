/*
 * Builds a date and 12-hour time editor from a JavaFX DatePicker and three text fields, and
 * converts between it and the inherited fields year, month, day_of_month, hours and minutes.
 * render assembles the tree once: a date picker when isShowDate, and a row of hour, minute and
 * AM/PM columns when isShowTime, each column with up and down arrow buttons. _setDate pushes the
 * inherited fields into the controls, turning 24-hour hours into 12-hour text plus AM/PM, and the
 * _get methods read them back as a zero-based month and a 0–23 hour. Each getter returns null when
 * its control was never built or its text does not parse.
 */
package net.dorroria.ccps.obj.widget;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.obj.validation.Validator;
import net.dorroria.ccps.obj.validation.ValidatorResult;

public class JavaGuiDateTimePicker extends DateTimePicker {

    private HBox view;
    private DatePicker datePicker;
    private TextField hField, mField, ampmField;
    private ImageButton ampmUpButton,ampmDownButton;

    @Override
    public Object getView() {
        return view;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // The tree is built only once; later calls return the same HBox.
        if (view == null) {
            view = new HBox(10);
            view.setAlignment(Pos.CENTER);
            view.setPadding(new Insets(15,2,2,2));
            Font f = new Font(20);
            VBox vertView = new VBox();
            vertView.setAlignment(Pos.CENTER);
            vertView.setPadding(new Insets(2,2,2,2));
            if (isShowDate()) {
                datePicker = new DatePicker();
                datePicker.getEditor().setFont(f);
                // Starts at today's date until _setDate replaces it.
                datePicker.setValue(LocalDate.now());
                datePicker.setPrefWidth(GraphicsFactory.convertDipsToPixels(300));
                vertView.getChildren().add(datePicker);
            }
            if (isShowTime()) {
                HBox timeView = new HBox(10);
                timeView.setAlignment(Pos.CENTER);
                timeView.setPadding(new Insets(10,10,10,10));
                hField = new JavaGuiTextField();
                // The initial "12", "00" and "AM" are midnight in 12-hour form, which _getHour
                // reads back as 0.
                hField.setValue("12");
                // The message is set up front and validity starts true, so only a parse failure or
                // a value outside 1..12 (such as "0" or "13") marks the text invalid.
                Validator hVal = new Validator() {
                    @Override
                    public ValidatorResult validate(String value) {
                        ValidatorResult res = new ValidatorResult();
                        res.setMessage("Value must be between 1 and 12");
                        res.setValid(true);
                        int i;
                        try {
                            i = Integer.parseInt(value);
                        } catch (Exception e) {
                            res.setValid(false);
                            return res;
                        }
                        if (i < 1 || i > 12) {
                            res.setValid(false);
                        }
                        return res;
                    }

                    @Override
                    public void init(Object self) {

                    }
                };
                List<Validator> hVals = new LinkedList<>();
                hVals.add(hVal);
                hField.setValidators(hVals);
                ImageButton hUpButton = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource(
                        AppContext.getCurrentSkin().usesDarkButtons() ? "time_up_arrow_dark.png" : "time_up_arrow.png")));
                // Adds one hour and wraps any value of 12 or more to 1, so 12 and a typed 15 both
                // become 1; text that does not parse is left as it is because the exception is
                // swallowed.
                hUpButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            int i = Integer.parseInt(hField.getValue());
                            if (i >= 12) {
                                i = 1;
                            } else {
                                i++;
                            }
                            hField.setValue(Integer.toString(i));
                        } catch (Exception e) {
                            // Do nothing.
                        }
                    }
                });
                ImageButton hDownButton = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource(
                        AppContext.getCurrentSkin().usesDarkButtons() ? "time_down_arrow_dark.png" : "time_down_arrow.png")));
                // Subtracts one hour and wraps any value of 1 or less to 12, so 1 and a typed 0
                // both become 12.
                hDownButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            int i = Integer.parseInt(hField.getValue());
                            if (i <= 1) {
                                i = 12;
                            } else {
                                i--;
                            }
                            hField.setValue(Integer.toString(i));
                        } catch (Exception e) {
                            // Do nothing.
                        }
                    }
                });
                VBox hourBox = new VBox(10);
                // Width is capped at 80 dips converted to pixels, and setFillWidth(false) keeps
                // the arrows and field at their preferred widths instead of stretching them to the
                // column.
                hourBox.setMaxWidth(GraphicsFactory.convertDipsToPixels(80));
                hourBox.setFillWidth(false);
                hourBox.setAlignment(Pos.CENTER);
                hourBox.getChildren().add(hUpButton);
                // The text field renders its own node with the outer render arguments, and that
                // node goes between the arrows.
                hourBox.getChildren().add((Node)hField.render(styles, parentView, parent, renderState));
                hourBox.getChildren().add(hDownButton);
                timeView.getChildren().add(hourBox);
                mField = new JavaGuiTextField();
                mField.setValue("00");
                // Same pattern as the hour validator with the range 0..59, so "60" or "-1" is
                // invalid.
                Validator mVal = new Validator() {
                    @Override
                    public ValidatorResult validate(String value) {
                        ValidatorResult res = new ValidatorResult();
                        res.setMessage("Value must be between 0 and 59");
                        res.setValid(true);
                        int i;
                        try {
                            i = Integer.parseInt(value);
                        } catch (Exception e) {
                            res.setValid(false);
                            return res;
                        }
                        if (i < 0 || i > 59) {
                            res.setValid(false);
                        }
                        return res;
                    }

                    @Override
                    public void init(Object self) {

                    }
                };
                List<Validator> mVals = new LinkedList<>();
                mVals.add(mVal);
                mField.setValidators(mVals);
                ImageButton mUpButton = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource(
                        AppContext.getCurrentSkin().usesDarkButtons() ? "time_up_arrow_dark.png" : "time_up_arrow.png")));
                // Minutes of 59 or more wrap to 0, otherwise they go up by one.
                mUpButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            int i = Integer.parseInt(mField.getValue());
                            if (i >= 59) {
                                i = 0;
                            } else {
                                i++;
                            }
                            mField.setValue(Integer.toString(i));
                        } catch (Exception e) {
                            // Do nothing.
                        }
                    }
                });
                ImageButton mDownButton = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource(
                        AppContext.getCurrentSkin().usesDarkButtons() ? "time_down_arrow_dark.png" : "time_down_arrow.png")));
                // Minutes of 0 or less wrap to 59, otherwise they go down by one.
                mDownButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            int i = Integer.parseInt(mField.getValue());
                            if (i <= 0) {
                                i = 59;
                            } else {
                                i--;
                            }
                            mField.setValue(Integer.toString(i));
                        } catch (Exception e) {
                            // Do nothing.
                        }
                    }
                });
                VBox minBox = new VBox(10);
                minBox.setMaxWidth(GraphicsFactory.convertDipsToPixels(80));
                minBox.setAlignment(Pos.CENTER);
                minBox.getChildren().add(mUpButton);
                minBox.getChildren().add((Node)mField.render(styles, parentView, parent, renderState));
                minBox.getChildren().add(mDownButton);
                timeView.getChildren().add(minBox);
                ampmField = new JavaGuiTextField();
                ampmField.setValue("AM");
                // The AM/PM text is read-only and changes only through the two arrow buttons
                // below.
                ampmField.setEditable(false);

                ampmUpButton = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource(
                        AppContext.getCurrentSkin().usesDarkButtons() ? "time_up_arrow_dark.png" : "time_up_arrow.png")));
                ampmDownButton = new ImageButton(new net.dorroria.ccps.obj.image.Image(new Resource(
                        AppContext.getCurrentSkin().usesDarkButtons() ? "time_down_arrow_dark.png" : "time_down_arrow.png")));
                // Up selects AM: the disabled button marks the current choice, and focus moves to
                // the other button because this one has just been disabled.
                ampmUpButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        ampmUpButton.setDisable(true);
                        ampmDownButton.setDisable(false);
                        ampmDownButton.requestFocus();
                        ampmField.setValue("AM");
                    }
                });
                // Down selects PM, mirroring the up handler.
                ampmDownButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        ampmUpButton.setDisable(false);
                        ampmUpButton.requestFocus();
                        ampmDownButton.setDisable(true);
                        ampmField.setValue("PM");
                        }
                });
                // Starts disabled to match the initial "AM".
                ampmUpButton.setDisable(true);
                VBox amBox = new VBox(10);
                amBox.setMaxWidth(GraphicsFactory.convertDipsToPixels(65));
                amBox.setAlignment(Pos.CENTER);
                amBox.getChildren().add(ampmUpButton);
                amBox.getChildren().add((Node)ampmField.render(styles, parentView, parent, renderState));
                amBox.getChildren().add(ampmDownButton);

                timeView.getChildren().add(amBox);
                vertView.getChildren().add(timeView);
            }
            view.getChildren().add(vertView);
            // The load action runs only after the whole tree is assembled.
            handleOnLoadAction(renderState);
        }
        return view;
    }

    @Override
    public void destroy() {
        // Clearing view makes the next render build a new tree; with hField and mField null,
        // _getHour and _getMinute return null and _setDate skips the time part.
        view = null;
        hField = null;
        mField = null;
        ampmField = null;
    }

    @Override
    protected void _setDate() {
        if (datePicker != null) {
            // The inherited month is zero-based, so month 0 with day 5 becomes January 5.
            datePicker.setValue(LocalDate.of(year, month+1, day_of_month));
        }
        // Converts the 24-hour value and overwrites the inherited hours field with its 12-hour
        // form: 15 fires PM and becomes 3, 12 fires PM and stays 12, 0 fires AM and becomes 12, 9
        // fires AM and stays 9. Firing the buttons reuses their handlers, so the AM/PM text and
        // disabled states change together.
        if (hField != null) {
            if (hours > 11) {
                ampmDownButton.fire();
                if(hours > 12) {
                    hours = hours-12;
                }
            } else {
                ampmUpButton.fire();
                hours = (hours == 0) ? (12) : (hours);
            }
            hField.setValue(Integer.toString(hours));
            // Minutes are written unpadded, so 5 shows as "5" rather than "05".
            mField.setValue(Integer.toString(minutes));
        }
    }

    @Override
    protected Integer _getYear() {
        if (datePicker != null) {
            return ((LocalDate)datePicker.getValue()).getYear();
        }
        return null;
    }

    @Override
    protected Integer _getMonth() {
        if (datePicker != null) {
            // Subtracting one gives the zero-based month, so March is returned as 2.
            return ((LocalDate)datePicker.getValue()).getMonthValue()-1;
        }
        return null;
    }

    @Override
    protected Integer _getDayOfMonth() {
        if (datePicker != null) {
            return ((LocalDate)datePicker.getValue()).getDayOfMonth();
        }
        return null;
    }

    @Override
    protected Integer _getHour() {
        if (hField != null) {
            try {
                int hour = Integer.parseInt(hField.getValue());
                // Adds 12 for PM and subtracts 12 when the text is 12: 12 AM gives 0, 12 PM gives
                // 12, 3 PM gives 15 and 3 AM gives 3.
                return hour += (ampmField.getValue().equals("PM") ? (12) : (0)) - (hour == 12 ? (12) : (0));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected Integer _getMinute() {
        if (mField != null) {
            try {
                // Minute text that does not parse yields null.
                return Integer.parseInt(mField.getValue());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void reloadWidget() {
    }

}
