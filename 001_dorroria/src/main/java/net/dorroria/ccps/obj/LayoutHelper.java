/*
 * Turns a Style into JavaFX layout settings on a node: background image, background fill and
 * border, sizing, grow priorities, padding and alignment. The two background methods act only on
 * Region instances and return nothing. applyLayoutParams sets size limits and HBox or VBox grow
 * priorities on the node and its children. It then wraps the node in a new StackPane when any
 * padding or alignment is set, and returns either that wrapper or the node itself, so callers must
 * add the returned node to the parent, not the original.
 */
package net.dorroria.ccps.obj;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.graphics.JavaGuiColorConverter;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.style.Alignment;
import net.dorroria.ccps.obj.style.Alignment.AlignmentValue;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.util.TextUtils;

public class LayoutHelper {

	/**
	 * Stretches the image to cover the whole region (100% of width and height, no repeat) and
	 * replaces any existing background. The cast requires getBitmap(null) to return a
	 * JavaGuiBitmap.
	 */
	public static void setBackgroundImage(Node view, Image bgImage) {
		if (view instanceof Region) {
			Bitmap bitmap = bgImage.getBitmap(null);
			Background background = new Background(new BackgroundImage(((JavaGuiBitmap) bitmap).getInnerImage(),
					BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT,
					new BackgroundSize(100.0, 100.0, true, true, false, true)));

			((Region) view).setBackground(background);
		}
	}

	public static void setBackgroundFillAndStroke(Node view, Style style) {
		if (view instanceof Region) {
			// Null radii give square corners; the same radii are shared by the fill and the
			// border.
			CornerRadii radii = null;
			if (style.getCornerRadii() != null) {
				radii = new CornerRadii(style.getCornerRadii());
			}

			// Background paddings are negated so the fill and stroke extend outward past the
			// region's edges, for example a top padding of 4 becomes an inset of -4; any unset
			// side stays at 0.
			Insets insets = new Insets(style.getBgPaddingTop() != null ? -style.getBgPaddingTop() : 0,
					style.getBgPaddingRight() != null ? -style.getBgPaddingRight() : 0,
					style.getBgPaddingBottom() != null ? -style.getBgPaddingBottom() : 0,
					style.getBgPaddingLeft() != null ? -style.getBgPaddingLeft() : 0);

			String color = style.getBackgroundColor();
			// With no background color the current background is kept, but a color replaces the
			// whole Background, including an image set earlier.
			if (color != null) {
				Paint paint = JavaGuiColorConverter.convertColorStringToPaint(color);
				BackgroundFill fill = new BackgroundFill(paint, radii, insets);
				Background background = new Background(fill);
				((Region) view).setBackground(background);
			}

			if (style.getBorder() != null) {
				String strokeColor = style.getBorderColor();
				Paint strokePaint;
				// The stroke color defaults to black when the border has no color of its own.
				if (strokeColor == null) {
					strokePaint = Color.BLACK;
				} else {
					strokePaint = JavaGuiColorConverter.convertColorStringToPaint(strokeColor);
				}

				BorderStrokeStyle strokeStyle;
				String borderStyle = style.getBorderStyle();
				// The match ignores case, and any other style, including null, falls back to
				// solid.
				if ("dashed".equalsIgnoreCase(borderStyle)) {
					strokeStyle = BorderStrokeStyle.DASHED;
				} else if ("dotted".equalsIgnoreCase(borderStyle)) {
					strokeStyle = BorderStrokeStyle.DOTTED;
				} else {
					strokeStyle = BorderStrokeStyle.SOLID;
				}

				BorderWidths borderWidths;
				if (style.getBorderSize() == null) {
					borderWidths = new BorderWidths(1);
				} else {
					borderWidths = new BorderWidths(style.getBorderSize());
				}

				BorderStroke stroke = new BorderStroke(strokePaint, strokeStyle, radii, borderWidths, insets);
				((Region) view).setBorder(new Border(stroke));
			}
		}
	}

	/**
	 * Width and height are strings, either the literal FILL or a number; any other text throws
	 * NumberFormatException from the parse.
	 */
	public static Node applyLayoutParams(Style style, Node view, Node parentView) {
		if (view instanceof Region) {
			Region region = (Region) view;

			// A minimum width of -1 means none is set.
			if (style.getMinWidth() != -1) {
				region.setMinWidth(style.getMinWidth());
			}

			if (style.getWidth() != null) {
				if (!style.getWidth().equals("FILL")) {
					// For text inputs the width counts characters: the width of one M in the
					// control's font times the count plus two, pinned by setting min and max to
					// the pref size. For example, width 10 with an M 8 pixels wide gives 8 * 12 =
					// 96.
					if (view instanceof TextInputControl) {
						((TextInputControl) view).setPrefWidth(TextUtils.computeTextWidth(((TextInputControl) view).getFont(), "M", 0.0D) * (Integer.valueOf(style.getWidth()) + 2));
						((TextInputControl) view).setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
						((TextInputControl) view).setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
					} else {
						// Capping max width at the pref width keeps the region from stretching
						// past the given number.
						region.setPrefWidth(Double.parseDouble(style.getWidth()));
						region.setMaxWidth(Region.USE_PREF_SIZE);
					}
				} else if (parentView instanceof HBox) {
					HBox.setHgrow(view, Priority.ALWAYS);
				}
			} else {

				// Without a width, max width is capped at the pref width, so the region does not
				// stretch horizontally.
				region.setMaxWidth(Region.USE_PREF_SIZE);
			}

			if (style.getHeight() != null) {
				if (!style.getHeight().equals("FILL")) {
					region.setPrefHeight(Double.parseDouble(style.getHeight()));
					region.setMaxHeight(Region.USE_PREF_SIZE);
				} else if (parentView instanceof VBox) {
					VBox.setVgrow(view, Priority.ALWAYS);
				}
			} else {
				// Without a height, max height is capped unless the node is a ScrollPane or a VBox
				// with a direct ScrollPane child, so scroll areas can still grow vertically.
				// Deeper descendants are not checked.
				boolean scrollPaneDetected = view instanceof ScrollPane;

				if (!scrollPaneDetected && view instanceof VBox) {
					VBox vBox = (VBox) view;

					ObservableList<Node> children = vBox.getChildrenUnmodifiable();

					if (children != null && children.size() > 0) {
						for (Node child : children) {
							if (child instanceof ScrollPane) {
								scrollPaneDetected = true;
								break;
							}
						}
					}
				}

				if (!scrollPaneDetected) {
					region.setMaxHeight(Region.USE_PREF_SIZE);
				}
			}

			// The last child of any VBox is given vertical grow, so it takes the leftover height.
			if (view instanceof VBox) {
				VBox vBox = (VBox) view;
				ObservableList<Node> children = vBox.getChildrenUnmodifiable();
				if (children != null && children.size() > 0) {
					Node lastChild = children.get(children.size() - 1);
					VBox.setVgrow(lastChild, Priority.ALWAYS);
				}
			}

			if (view instanceof HBox) {
				HBox hBox = (HBox) view;
				ObservableList<Node> children = hBox.getChildrenUnmodifiable();
				if (children != null && children.size() > 0) {

					// The HBox's last child gets horizontal grow only when no child already has
					// ALWAYS, so a FILL child keeps the extra width to itself.
					boolean _priAlreadySet = false;
					for (Node child : children) {
						Priority pri = HBox.getHgrow(child);
						if (pri != null && pri.equals(Priority.ALWAYS)) {
							_priAlreadySet = true;
							break;
						}
					}

					if (!_priAlreadySet) {
						Node lastChild = children.get(children.size() - 1);
						HBox.setHgrow(lastChild, Priority.ALWAYS);
					}
				}
			}
		}

		// One StackPane wrapper is created at most once and shared by padding and alignment.
		StackPane stackPane = null;
		if (style.getPaddingTop() != null || style.getPaddingRight() != null || style.getPaddingBottom() != null || style.getPaddingLeft() != null) {
			stackPane = new StackPane(view);
			// Padding values are parsed from strings; unset sides stay 0.
			double top = style.getPaddingTop() != null ? Double.parseDouble(style.getPaddingTop()) : 0;
			double right = style.getPaddingRight() != null ? Double.parseDouble(style.getPaddingRight()) : 0;
			double bottom = style.getPaddingBottom() != null ? Double.parseDouble(style.getPaddingBottom()) : 0;
			double left = style.getPaddingLeft() != null ? Double.parseDouble(style.getPaddingLeft()) : 0;

			stackPane.setPadding(new Insets(top, right, bottom, left));
		}

		Alignment horzAlignment = style.getHorizontalAlignment();
		Alignment vertAlignment = style.getVerticalAlignment();
		if (horzAlignment != null || vertAlignment != null) {
			// If only one axis is given, the other defaults to center; NONE also counts as center.
			if (horzAlignment == null || horzAlignment.getValue().equals(AlignmentValue.NONE)) {
				horzAlignment = new Alignment(AlignmentValue.center);
			}

			if (vertAlignment == null || vertAlignment.getValue().equals(AlignmentValue.NONE)) {
				vertAlignment = new Alignment(AlignmentValue.center);
			}

			if (stackPane == null) {
				stackPane = new StackPane(view);
			}

			// The two axes map to one Pos; for example, top with right gives TOP_RIGHT. Any other
			// value leaves the StackPane's default, which centers the child.
			if (vertAlignment.getValue().equals(AlignmentValue.top)) {
				if (horzAlignment.getValue().equals(AlignmentValue.left)) {
					StackPane.setAlignment(view, Pos.TOP_LEFT);
				} else if (horzAlignment.getValue().equals(AlignmentValue.center)) {
					StackPane.setAlignment(view, Pos.TOP_CENTER);
				} else if (horzAlignment.getValue().equals(AlignmentValue.right)) {
					StackPane.setAlignment(view, Pos.TOP_RIGHT);
				}
			} else if (vertAlignment.getValue().equals(AlignmentValue.center)) {
				if (horzAlignment.getValue().equals(AlignmentValue.left)) {
					StackPane.setAlignment(view, Pos.CENTER_LEFT);
				} else if (horzAlignment.getValue().equals(AlignmentValue.center)) {
					StackPane.setAlignment(view, Pos.CENTER);
				} else if (horzAlignment.getValue().equals(AlignmentValue.right)) {
					StackPane.setAlignment(view, Pos.CENTER_RIGHT);
				}
			} else if (vertAlignment.getValue().equals(AlignmentValue.bottom)) {
				if (horzAlignment.getValue().equals(AlignmentValue.left)) {
					StackPane.setAlignment(view, Pos.BOTTOM_LEFT);
				} else if (horzAlignment.getValue().equals(AlignmentValue.center)) {
					StackPane.setAlignment(view, Pos.BOTTOM_CENTER);
				} else if (horzAlignment.getValue().equals(AlignmentValue.right)) {
					StackPane.setAlignment(view, Pos.BOTTOM_RIGHT);
				}
			}
		}

		// Once the view is wrapped, the HBox lays out the wrapper, not the view, so FILL must be
		// set again on the wrapper to have an effect.
		if (stackPane != null) {
			if (style.getWidth() != null && style.getWidth().equals("FILL") && parentView instanceof HBox) {
				HBox.setHgrow(stackPane, Priority.ALWAYS);
			}

			return stackPane;
		}

		return view;
	}
}
