/*
 * Holds two bitmap fonts, loaded once from internal assets when the class initializes, and hands
 * the same shared instances to every caller.
 */
package net.dorroria.map3d.ui.gdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * Reference to commonly used fonts in UI components
 */
class Fonts {

    /**
     * Loaded in the static initializer, so the class must first be used after the libGDX files
     * module is available.
     */
    private static final BitmapFont defaultFont = new BitmapFont(Gdx.files.internal("fonts/DejaVuSans_16.fnt"));

    private static final BitmapFont shadow16Font = new BitmapFont(Gdx.files.internal("fonts/DejaVuSans_16_shadow.fnt"));

/********************************************************
*  public methods
********************************************************/

    static BitmapFont getDefaultFont() {
        return defaultFont;
    }

    static BitmapFont getShadow16Font() {
        return shadow16Font;
    }

}
