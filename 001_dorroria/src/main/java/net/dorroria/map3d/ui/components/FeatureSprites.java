/*
 * A label anchored to a world position that can carry images, pixel offsets and a font colour. It
 * records the on-screen rectangles of its text and images so that clicks can be matched to it. The
 * constructor measures the text with the context sprite renderer's font. The renderer then passes
 * the projected pixel position to the two compute methods, and matchesPixelCoordinates tests a
 * point against the stored rectangles.
 */
package net.dorroria.map3d.ui.components;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

public class FeatureSprites extends Label {
	private Vector3d worldCoords; //world coordinates
	private List<Texture> images; //image to be drawn
	/**
	 * Gains one entry per non-null image passed to computeTextureRectangle and is never cleared
	 * here; the renderer compares its size with the image count to decide whether to fill it.
	 */
	private List<Rectangle> textureRectangles = new ArrayList<>();
	private Rectangle labelRectangle;
	private double labelWidth;
	private double labelHeight;
	private int offsetX; //optional offset
	private int offsetY; //optional offset
	private Color fontColor;
	
	public FeatureSprites(Vector3d worldCoords, String text) {
		if (text == null) { //in case we want the image rendered but no text
			text = "";
		}
		this.fontColor = new Color(1.0f,1.0f,0f,1.0f); //set font color to yellow by default
		this.setText(text);
		this.worldCoords = worldCoords;
		GlyphLayout layout = new GlyphLayout(Context.getInstance().getSpriteRenderer().getFont(), text); //getting length of the string (for clickable area)
		this.labelWidth = layout.width; //width of the string	
		this.labelHeight = layout.height; //height of the string
	}
	
	public FeatureSprites(Vector3d worldCoords, String text, int offsetX, int offsetY) {
		this(worldCoords, text); 
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public FeatureSprites(Vector3d worldCoords, String text, List<Texture> images) {
		this(worldCoords, text);
		this.images = images;
	}
	
	public void computeTextureRectangle(Vector2d pixelPosition, Texture image) {
		if (image != null) {
			// The image is centred on the pixel position plus offset, and y is flipped against the
			// screen height to give the top edge; with screen height 600, pixel y 100 and image
			// height 20, north is 510 and the rectangle spans 490 to 510.
			double west = pixelPosition.x - image.getWidth()/2 + this.offsetX;
		    double north = Math.abs(Gdx.graphics.getHeight() - (pixelPosition.y - image.getHeight()/2 + this.offsetY));
		    this.textureRectangles.add(new Rectangle(west, north - image.getHeight(), west + image.getWidth(), north));
		}
	}
	
	public void computeLabelRectangle(Vector2d pixelPosition) {
		// A label with no measured size, such as empty text, gets no rectangle and so never
		// matches a click.
		if ((this.labelWidth > 0) && (this.labelHeight > 0)) {
			double west = pixelPosition.x - this.labelWidth/2 + this.offsetX;
		    // Unlike images, the text is not centred vertically: the full label height is
		    // subtracted from the pixel y before flipping.
		    double north = Math.abs(Gdx.graphics.getHeight() - (pixelPosition.y - this.labelHeight + this.offsetY));
		    this.labelRectangle = new Rectangle(west, north - this.labelHeight, west + this.labelWidth, north);
		}
	}
	
	public void setFontColor(float r, float g, float b, float a) {
		this.fontColor.set(r, g, b, a);
	}
	
	public void setWorldCoords(Vector3d worldCoords) {
		this.worldCoords = worldCoords;
	}
	
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
	
	public void setOffsets(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public int getOffsetX() {
		return this.offsetX;
	}
	
	public int getOffsetY() {
		return this.offsetY;
	}

	public Color getFontColor() {
		return this.fontColor;
	}
	
	public Vector3d getWorldCoordinates() {
		return this.worldCoords;
	}
	
	public List<Texture> getImages() {
		return this.images;
	}

	public List<Rectangle> getTextureRectangles() {
		return this.textureRectangles;
	}

	public boolean matchesPixelCoordinates(int pixelX, int pixelY) {
		// A zero-size rectangle at the click point turns the point test into rectangle
		// containment.
		Rectangle clickRectangle = new Rectangle(pixelX, pixelY, pixelX, pixelY);
		if ((this.labelRectangle != null) && this.labelRectangle.contains(clickRectangle)) {
			return true;
		}
		for (Rectangle texture : this.textureRectangles) {
			if (texture.contains(clickRectangle))
				return true;
		}

		return false;
	}

	@Override
	public void dispose() {

	}

	@Override
	public void validate() {

	}
}
