package net.dorroria.ccps;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Registered for every test class: sets up the platform the way the program does at start, by
 * loading CCPSJavaGui, whose static block sets every IMPL (no JavaFX toolkit is started).
 */
public class PlatformExtension implements BeforeAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        Class.forName(CCPSJavaGui.class.getName());
    }
}
