package net.dorroria.map3d.ui.widgets;

/**
 * Static access to instances of the default list of widgets
 */
public class AvailableWidgets {

    private static CoordinateDisplayWidget coordinateDisplayWidget;

/********************************************************
*  public methods
********************************************************/

    public static CoordinateDisplayWidget getCoordinateDisplayWidget() {
        // This is created on the first call, because construction registers with the Context's UI
        // manager and input controller, which must exist by then.
        if(coordinateDisplayWidget == null) {
            coordinateDisplayWidget = new CoordinateDisplayWidget();
        }
        return coordinateDisplayWidget;
    }

}
