/*
 * Draws FeatureSprites on screen with a SpriteBatch that uses a sprite shader loaded from assets
 * and an orthographic camera matched to the window size. For each feature, render projects its
 * world coordinates to a pixel position and draws its images centred there, shifted by the
 * feature's offset. It records click rectangles through the feature, then draws the text centred
 * horizontally at the same point in the feature's colour, scaled by density.
 */
package net.dorroria.map3d.ui.components;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;

import java.util.List;

import net.dorroria.map3d.core.math.Transforms;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.shaders.ShaderFactory;
import net.dorroria.map3d.renderer.shaders.ShaderProgram;

public class SpriteRenderer implements Disposable { 
	private BitmapFont font;
    private SpriteBatch batch;
    private ShaderProgram spriteShader;
    private OrthographicCamera cam;

	public SpriteRenderer() {
		this.font = new BitmapFont();
        this.spriteShader = ShaderFactory.getShaderProgramFromAssets("Sprite/sprite.vert", "Sprite/sprite.frag");
        this.spriteShader.configureDepthShader();
        // The batch holds up to 250 sprites per flush and draws with the inner shader of the
        // sprite program.
        this.batch = new SpriteBatch(250, this.spriteShader.getInnerShader());
        // The batch keeps its default projection until resize runs, and render calls resize only
        // when the window size differs from this camera's viewport.
        cam = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}
	
	public void render(SceneState sceneState, FeatureSprites featureSprites, double density) {
		List<Texture> images = featureSprites.getImages();
		// A feature is drawn only if it has at least one image entry or non-null text.
		if ((images != null && images.size() >= 1) || featureSprites.getText() != null) {

		    Vector2d pixelPosition = Transforms.convertWorldCoordinatesToPixels(featureSprites.getWorldCoordinates(), sceneState);

		    // fix camera viewport on screen resize
		    if (this.cam.viewportHeight != Gdx.graphics.getHeight() || this.cam.viewportWidth != Gdx.graphics.getWidth())
		        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		    Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		    this.batch.begin(); // needed in order to draw
		    if (images != null) {
                // Rectangles are recorded only while their count differs from the image count, so
                // a feature's image rectangles are normally taken once, at that frame's pixel
                // position.
                boolean computeRectangle = (images.size() != featureSprites.getTextureRectangles().size());
                for (int i = 0; i < images.size(); i++) {
                    // draw with offset in order to center image horizontally and vertically to world coordinates
                    Texture image = images.get(i);
                    if (computeRectangle) {
                        featureSprites.computeTextureRectangle(pixelPosition, image);
                    }
                    if (image != null) {
                        // Integer division halves the texture size, and the cast snaps the centred
                        // corner to whole pixels before the offset is added.
                        this.batch.draw(image, (int) ((pixelPosition.x - image.getWidth() / 2)) + featureSprites.getOffsetX(), (int) ((pixelPosition.y - image.getHeight() / 2)) + featureSprites.getOffsetY());
                    }
                }
            }
		    // Called on every drawn frame, unlike the image rectangles, so the label's click area
		    // follows the projected position.
		    featureSprites.computeLabelRectangle(pixelPosition);
            if (featureSprites.getText() != null) {
                this.font.setColor(featureSprites.getFontColor());
                this.font.getData().setScale((float) density);
                // A target width of 0 with Align.center centres the text on x, without wrapping.
                this.font.draw(this.batch, featureSprites.getText(), (int) pixelPosition.x + featureSprites.getOffsetX(), (int) pixelPosition.y + featureSprites.getOffsetY(), 0, Align.center, false);
            }
		    this.batch.end();
		}
		
	}
	
	public void resize(int screenWidth, int screenHeight) {
		this.cam = new OrthographicCamera(screenWidth, screenHeight);
		// Shifting the camera by half the screen puts the origin at the bottom-left corner, so
		// batch coordinates match pixel positions with y pointing up.
		this.cam.translate(screenWidth / 2, screenHeight / 2);
		this.cam.update();
		this.batch.setProjectionMatrix(cam.combined);
	}
	
	public BitmapFont getFont() {
		return this.font;
	}

    @Override
    public void dispose() {
        this.font.dispose();
        this.batch.dispose();
        this.spriteShader.dispose();
    }

}
