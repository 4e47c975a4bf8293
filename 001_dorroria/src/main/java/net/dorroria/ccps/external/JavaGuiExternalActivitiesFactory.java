/*
 * Supplies the desktop JavaFX ExternalActivities, creating a new instance on every call.
 */
package net.dorroria.ccps.external;

public class JavaGuiExternalActivitiesFactory extends ExternalActivitiesFactory {

    @Override
    public ExternalActivities _getExternalActivities() {
        return new JavaGuiExternalActivities();
    }

}
