/*
 * JavaFX toast overlay: a grey rounded box with white wrapped text, laid over a root StackPane. It
 * fades in, then fades out after 4.5 seconds or on the first mouse press on the root. The
 * constructor chooses placement: bottom-centre, or, when requested and a MouseInput global exists,
 * top-centre shifted down to the pointer's Y. show stores the parent that adjustLabel and hide
 * rely on, so it must run first.
 */
package net.dorroria.ccps.obj.widget;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.obj.MouseInput;
import net.dorroria.ccps.obj.TransitionHelper;
import net.dorroria.ccps.obj.panel.JavaGuiOverlayHandler;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.util.TextUtils;

public class ToastPane extends StackPane {
	/**
	 * Pads 100 dips on every side so the toast keeps clear of the root's edges. The Y variant pads
	 * only left and right, so vertical placement comes solely from the translate.
	 */
	private static final String GLASS_STYLE = "-fx-padding: " + GraphicsFactory.convertDipsToPixels(100) + ";";
	private static final String GLASS_STYLE_Y = "-fx-padding: 0 " + GraphicsFactory.convertDipsToPixels(100) + " 0 " + GraphicsFactory.convertDipsToPixels(100) + ";";
	private static final String TOAST_STYLE = "-fx-background-color: rgba(128, 128, 128, 1.0); -fx-background-radius: 10.0; -fx-padding: 8;";
	/**
	 * Added to the measured text width to size the box. It matches the label's 15 + 15 horizontal
	 * padding plus the box's 8 + 8 padding: 30 + 16 = 46.
	 */
	private static final int TOTAL_PADDING = 46;
	private static long  TOAST_DURATION = 4500; 
	private static long FADE_DURATION = 500;
	private StackPane parentStackPane;
	private javafx.scene.control.Label label;
	private HBox hbox = new HBox();
	
    public ToastPane(String text, boolean setY) {
    	// NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box sizes to its content instead of
    	// stretching across the StackPane.
    	hbox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    	hbox.setStyle(TOAST_STYLE);
        label = new javafx.scene.control.Label(text);
        label.setPadding(new Insets(0, 15, 0, 15));
        label.setTextFill(Color.web("#FFFFFF"));
        label.setFont(Font.font(null, Font.getDefault().getSize() + 2));
        label.setWrapText(true);
    	if (!setY || Global.get("MouseInput") == null) {
	            setAlignment(Pos.BOTTOM_CENTER);
	            setStyle(GLASS_STYLE);
	            hbox.setAlignment(Pos.CENTER);
	    }
	    else {
	            setAlignment(Pos.TOP_CENTER);
	            setStyle(GLASS_STYLE_Y);
	            hbox.setAlignment(Pos.CENTER);
	            // The pointer's Y becomes a downward offset from the top; adjustLabel later pulls
	            // it back if the box would run past the bottom.
	            hbox.setTranslateY(((MouseInput)Global.get("MouseInput")).getY());
	    }
        hbox.getChildren().add(label);
        hbox.setMaxWidth(TextUtils.computeTextWidth(label.getFont(), label.getText(), 0.0D) + TOTAL_PADDING); 
        hbox.setMaxHeight(Double.NEGATIVE_INFINITY);
        
        getChildren().add(hbox);
        JavaGuiOverlayHandler.disablePickBounds(this);
    }
    
    public void show(StackPane rootStackPane) {
    	this.parentStackPane = rootStackPane;
        rootStackPane.getChildren().add(this);
        // Any press on the root pane, not just on the toast, dismisses it early.
        rootStackPane.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<Event>() {

			@Override
			public void handle(Event event) {
				hide();
			}
		});
        TransitionHelper.fadeIn(FADE_DURATION, this);
        ThreadDispatcher.runOnUiThreadLater(new Runnable() {
			
			@Override
			public void run() {
				hide();
			}
		}, TOAST_DURATION);
		
		// Adjust after a short delay so the parent's size is known
		ThreadDispatcher.runOnUiThreadLater(new Runnable() {
			@Override
			public void run() {
				adjustLabel();			}
		}, 50);
	}
      
	public void adjustLabel() {
		// Clamps the box inside the parent's height. For example, with a parent of 600, a box of
		// 40 and translateY 580, 620 > 600, so translateY becomes 560. Layout must already have
		// happened so the heights are real, which is why show delays this call.
		double height = parentStackPane.getHeight();
        if(hbox.getTranslateY() + hbox.getHeight() > height) {
        	hbox.setTranslateY(height - hbox.getHeight());
        }
	}
    
    public void hide() {
    	TransitionHelper.fadeOut(FADE_DURATION, this, parentStackPane);
    }

}
