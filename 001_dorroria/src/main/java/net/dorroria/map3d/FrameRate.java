/*
 * Shows a frame-per-second count on screen. Call update once per rendered frame and render to draw
 * the latest count. Call resize when the window changes so the text stays in pixel units, and call
 * dispose once to free the font and batch.
 */
package net.dorroria.map3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Counts the frames of each second and draws the last count in the bottom-left corner.
 */
public class FrameRate {
    private final BitmapFont font = new BitmapFont();
    private final SpriteBatch batch = new SpriteBatch();
    private long secondStart = TimeUtils.millis();
    private int frames;
    private int fps;

    public void update() {
        frames++;
        if (TimeUtils.timeSinceMillis(secondStart) >= 1000) {
            // Reads 0 until the first full second has passed. A window that runs 1.2 s still
            // reports all of its frames.
            fps = frames;
            frames = 0;
            secondStart = TimeUtils.millis();
        }
    }

    public void render() {
        batch.begin();
        font.draw(batch, fps + " fps", 3, font.getLineHeight() + 3);
        batch.end();
    }

    public void resize(int width, int height) {
        // One unit per pixel with the origin at the bottom left, so the text stays in that corner.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
    }

    public void dispose() {
        font.dispose();
        batch.dispose();
    }
}
