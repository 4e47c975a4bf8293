package net.dorroria.ccps.external;

public abstract class ExternalActivitiesFactory {

    public static ExternalActivitiesFactory IMPL = null;

    // Static facade:
    public static ExternalActivities getExternalActivities() {
        // IMPL must be set by the platform before the first call, otherwise this throws
        // NullPointerException.
        return IMPL._getExternalActivities();
    }

    // Abstract methods, implemented by platform-specific implementations
    public abstract ExternalActivities _getExternalActivities();

}
