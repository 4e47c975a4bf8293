package net.dorroria.ccps.util;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Measures text laid out in a JavaFX font. A wrapping width of 0 means no wrapping.
 */
public class TextUtils {

	public static double computeTextWidth(Font font, String text, double wrappingWidth) {
		return layout(font, text, wrappingWidth).getLayoutBounds().getWidth();
	}

	public static double computeTextHeight(Font font, String text, double wrappingWidth) {
		return layout(font, text, wrappingWidth).getLayoutBounds().getHeight();
	}

	private static Text layout(Font font, String text, double wrappingWidth) {
		Text helper = new Text(text);
		helper.setFont(font);
		helper.setWrappingWidth(wrappingWidth);
		return helper;
	}
}
