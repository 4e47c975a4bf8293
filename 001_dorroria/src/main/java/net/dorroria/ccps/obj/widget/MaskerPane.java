/*
 * JavaFX overlay that dims what lies beneath it and shows a centred box with an indeterminate
 * progress indicator, a main message and an optional smaller progress line. The constructor builds
 * the node tree once: glass StackPane, styled box, outer column, and a row holding the indicator
 * beside a column of the two labels. When the current skin defines a loading style, its CSS file
 * and style class are applied and its background colour replaces the default black. show attaches
 * the pane to a root StackPane, and hide and isShowing work on that same parent.
 */
package net.dorroria.ccps.obj.widget;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Control;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.obj.skin.CssGenerator;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;

public class MaskerPane extends StackPane {
    private static final String MASKER_STYLE = "-fx-padding: 15; -fx-border-color: #909090; "
            + "-fx-border-radius: 5; -fx-background-radius: 5; -fx-effect:"
            + " dropshadow(three-pass-box, rgba(0,0,0,0.8), 10, 0, 0, 0);";
    private static final String MASKER_BACKGROUND = " -fx-background-color: #000000;";
    private static final String GLASS_STYLE = "-fx-background-color: rgba(0, 0, 0, 0.6);";
    private StackPane parentStackPane;
    private ProgressIndicator progressIndicator;
    private javafx.scene.control.Label label;
    private javafx.scene.control.Label progressLabel;
    private HBox styledHbox;
    private VBox totalVbox;

    public MaskerPane(String text) {
        setStyle(GLASS_STYLE);
        styledHbox = new HBox();
        styledHbox.setAlignment(Pos.CENTER);
        // Pinning the max size to the preferred size stops the StackPane stretching the box, so it
        // stays centred over the glass.
        styledHbox.setMaxSize(Control.USE_PREF_SIZE, Control.USE_PREF_SIZE);
        styledHbox.setStyle(MASKER_STYLE + MASKER_BACKGROUND);

        totalVbox = new VBox();
        HBox hbox = new HBox();
        progressIndicator = new ProgressIndicator();
        Style loadingStyle = AppContext.getCurrentSkin().getStyle(SkinStyles.LOADING);
        if (loadingStyle != null) {
            // The stylesheet is needed so the loading style class added below resolves to rules on
            // this pane's nodes.
            getStylesheets().add(CssGenerator.getCssFile().toUri().toString());//Add current stylesheet to this masker
            progressIndicator.getStyleClass().add(loadingStyle.getStyleClass());
            getLabel().getStyleClass().add(loadingStyle.getStyleClass());
            getProgressLabel().getStyleClass().add(loadingStyle.getStyleClass());
            if(loadingStyle.getBackgroundColor()!=null){
                styledHbox.setStyle(MASKER_STYLE + " -fx-background-color: " + loadingStyle.getBackgroundColor() + ";");
            }
        } 
        progressIndicator.setProgress(-1); //set indeterminate
        hbox.getChildren().add(progressIndicator);
        
        VBox vbox = new VBox();
        vbox.alignmentProperty().set(Pos.CENTER);
        vbox.getChildren().add(getLabel());
        // A freshly built progress label has no text, so it starts hidden; with managed off it
        // also takes no space in the column.
        if (getProgressLabel().getText() == null || getProgressLabel().getText().isEmpty()) {
            getProgressLabel().setVisible(false);
            getProgressLabel().setManaged(false);
        }
        vbox.getChildren().add(getProgressLabel());
        hbox.getChildren().add(vbox);
        
        updateText(text);
        totalVbox.getChildren().add(hbox);
        styledHbox.getChildren().add(totalVbox);
        getChildren().add(styledHbox);
    }

    protected ProgressIndicator getProgressIndicator() {
        return progressIndicator;
    }

    protected VBox getVBox() {
        return this.totalVbox;
    }
    
    private javafx.scene.control.Label getLabel() {
        if (label == null) {
            label = new javafx.scene.control.Label();
            label.setPadding(new Insets(0,0,0,15));
            label.setTextFill(Color.web("#B8B8B8"));
            // Two points above the default font size, e.g. 14 when the default is 12.
            label.setFont(Font.font(null, Font.getDefault().getSize() + 2));
        }
        return label;
    }

    private javafx.scene.control.Label getProgressLabel() {
        if (progressLabel == null) {
            progressLabel = new javafx.scene.control.Label();
            progressLabel.setPadding(new Insets(0,0,0,15));
            progressLabel.setTextFill(Color.web("#B8B8B8"));
            // E.g. 10.8 when the default size is 12.
            progressLabel.setFont(Font.font(null, Font.getDefault().getSize() * 0.9)); // slightly smaller than the default font
        }
        return progressLabel;
    }

    public void show(StackPane rootStackPane) {
        this.parentStackPane = rootStackPane;
        // Added as the last child, so the StackPane draws it above its existing content.
        parentStackPane.getChildren().add(this);
    }

    /**
     * Both this and hide read the parent set by show, so show must have run first.
     */
    public boolean isShowing() {
        return parentStackPane.getChildren().contains(this);
    }

    public void hide() {
        parentStackPane.getChildren().remove(this);
    }

    public void updateText(String text) {
        getLabel().setText(text);
    }

    public void updateProgressText(String text) {
        getProgressLabel().setText(text);
        // Visibility follows the text: null or empty hides the line and removes it from layout,
        // anything else shows it again.
        if (text == null || text.isEmpty()) {
            getProgressLabel().setVisible(false);
            getProgressLabel().setManaged(false);
        } else {
            getProgressLabel().setVisible(true);
            getProgressLabel().setManaged(true);
        }
    }
}
