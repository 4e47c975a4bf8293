/*
 * Abstract panel that stores a column count for subclasses; setColumns accepts null.
 */
package net.dorroria.ccps.obj.panel;

public abstract class GridPanel extends Panel
{
    protected Integer columns;

    public void setColumns(Integer columns)
    {
        this.columns = columns;
    }
}
