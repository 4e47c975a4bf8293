/*
 * Holds the buttons shown on a screen's title row; the list is mutable and filled through
 * getButtons().
 */
package net.dorroria.ccps.obj.screen;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.widget.Button;

public class TitleBar {

    private List<Button> buttons = new LinkedList<Button>();

    public List<Button> getButtons() {
        return this.buttons;
    }
}
