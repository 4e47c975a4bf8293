/*
 * Parses the shipped gomobile.xml headlessly and checks what the layout shows first. The screens
 * and skins go into AppContext before the screen is looked up by the layout's screen id. The
 * checks cover the title, the first label, the generated stylesheet, the default skin's screen
 * background and the strings of the exit confirmation.
 */
package net.dorroria.gomobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.HeadlessPlatform;
import net.dorroria.ccps.obj.CCPS;
import net.dorroria.ccps.obj.layout.SinglePanelLayout;
import net.dorroria.ccps.obj.panel.LinearPanel;
import net.dorroria.ccps.obj.screen.Screen;
import net.dorroria.ccps.obj.skin.CssGenerator;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.widget.Label;
import net.dorroria.ccps.parser.CCPSParser;

class GoMobileGUITest {

    @BeforeAll
    static void headless() {
        HeadlessPlatform.install();
    }

    @AfterAll
    static void programPlatform() {
        HeadlessPlatform.restore();
    }

    @Test
    void shippedConfigurationGivesTheLayoutItsFirstScreen() throws Exception {
        // conf/xml/gomobile.xml of the sources, as the start parses it once unpacked
        CCPS model = CCPSParser.parse(new File(System.getProperty("basedir"), "conf/xml/gomobile.xml").getAbsolutePath());
        AppContext.setScreens(model.getScreens());
        // AppContext.getScreen and getCurrentSkin below read what these two calls store.
        AppContext.setSkins(model.getSkins());

        // what the layout's render shows first
        Screen screen = (Screen) AppContext.getScreen(((SinglePanelLayout) model.getLayout()).getScreenId());
        assertEquals("GO Mobile", screen.getTitle().getValue());
        // The screen's panel is a LinearPanel, and its first widget entry wraps a Label.
        Label label = (Label) ((LinearPanel) screen.getPanel()).getWidgets().get(0).getWidget();
        assertEquals("Welcome to GO Mobile", label.getText().getValue());
        // the stylesheet the render adds, and the default skin's screen background
        assertTrue(Files.isRegularFile(CssGenerator.getCssFile()));
        assertNotNull(AppContext.getCurrentSkin().getStyle(SkinStyles.SCREEN).getBackgroundColor());
        // the exit confirmation's strings
        for (String key : new String[] { "confirm_exit", "close_object", "exit", "cancel" }) {
            assertTrue(model.getI18NStrings().containsKey(key), key);
        }
    }
}
