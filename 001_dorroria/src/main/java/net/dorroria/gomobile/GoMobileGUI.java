/*
 * Configures a JavaFX application built on ProductXGUI with its own title, icon, splash image and
 * XML resource name. A static block registers the version resource bundle when the class is
 * initialized, which happens before main calls launch.
 */
package net.dorroria.gomobile;

import javafx.scene.image.Image;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.i18n.JavaGuiI18NFactory;
import net.dorroria.productx.ProductXGUI;

public class GoMobileGUI extends ProductXGUI {

    static {
        JavaGuiI18NFactory.addResourceBunder("values/version");
    }

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public String getApplicationTitle() {
        return "GO Mobile";
    }

    /**
     * If a subclass overrides this to return null, getApplicationIcon returns null without loading
     * anything.
     */
    protected String getAppIconName() {
        return "go_mobile_icon.png";
    }

    @Override
    protected Image getApplicationIcon() {
        if (getAppIconName() != null) {
            Bitmap bitmap = GraphicsFactory.loadBitmapFromResource(getAppIconName(), false);
            // The cast requires the loaded bitmap to be a JavaGuiBitmap; any other Bitmap type
            // throws ClassCastException.
            return bitmap == null ? null : ((JavaGuiBitmap) bitmap).getInnerImage();
        }
        return null;
    }

    protected String getAppSplashImageName() {
        return "go_mobile_splash.png";
    }

    @Override
    protected Image getApplicationSplashImage() {
        if (getAppSplashImageName() != null) {
            Bitmap bitmap = GraphicsFactory.loadBitmapFromResource(getAppSplashImageName(), false);
            return bitmap == null ? null : ((JavaGuiBitmap) bitmap).getInnerImage();
        }
        return null;
    }

    @Override
    public String getXmlResource() {
        return "gomobile.xml";
    }
}
