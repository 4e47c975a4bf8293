/*
 * Turns raw TrueType font bytes into AWT fonts, registers each one with the local graphics
 * environment and keeps it in a static map keyed by its identifier, so getFont can hand it out
 * later.
 */
package net.dorroria.ccps.graphics;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class JavaGuiFontFactory extends FontFactory
{
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Shared by every instance of the factory. An identifier is added only after its font was
     * created and registered, so getFont returns null for fonts that were never loaded or that
     * failed to load.
     */
    private static Map<String, Font> registeredFonts = new HashMap<>();

    @Override
    protected void _loadFonts(List<CustomFont> fonts)
    {
        for (CustomFont font : fonts)
        {
            if (!registeredFonts.containsKey(font.getIdentifier()))
            {
                try
                {
                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    ByteArrayInputStream fontStream = new ByteArrayInputStream(font.getFont());
                    Font newFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
                    ge.registerFont(newFont);

                    registeredFonts.put(font.getIdentifier(), newFont);
                }
                catch (IOException | FontFormatException e)
                {
                    // The failing font is left out of the map, so a later _loadFonts call with the
                    // same identifier tries it again.
                    LOG.error(JavaGuiFontFactory.class, "Unable to register the font with the identifier : " + font.getIdentifier(), e);
                }
            } // end if
        } // end for
    }

    public static Font getFont(String identifier)
    {
        return registeredFonts.get(identifier);
    }
}
