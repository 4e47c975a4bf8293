/*
 * Abstract panel that holds a color as an ARGB int and converts it to and from strings for
 * scripts. After each change it calls _setColor so the subclass can update its widget.
 */
package net.dorroria.ccps.obj.panel;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Color;

public abstract class ColorPickerPanel extends Panel
{
    protected Integer color;

    @ScriptCallable
    public String getColor()
    {
        // For example, the opaque black fallback 0xFF000000 comes back as "#ff000000".
        return "#" + Integer.toHexString(color);
    }

    @ScriptCallable
    public void setColor(String colorString)
    {
        try
        {
            // Any parse failure falls back to the value below, and _setColor runs in both cases.
            color = Color.parseColor(colorString);
        }
        catch (Throwable t)
        {
            // opaque black
            color = 0xFF000000;
        }
        _setColor();
    }

    protected abstract void _setColor();
}
