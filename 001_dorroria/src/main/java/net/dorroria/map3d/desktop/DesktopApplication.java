/*
 * Fills the program's factory and implementation slots with desktop versions in a static
 * initializer, then main opens an LWJGL window running GlobeApplicationAdapter. Java runs the
 * static block once, the first time the class is initialized, whether through main or through
 * init. Other entry points call init so the same setup happens before they create the adapter.
 */
package net.dorroria.map3d.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import net.dorroria.map3d.GlobeApplicationAdapter;
import net.dorroria.map3d.core.ResourceRetriever;
import net.dorroria.map3d.core.binary.NativeBinaryDataReader;
import net.dorroria.map3d.renderer.scene.PerspectiveFrustum;
import net.dorroria.map3d.resources.ApacheResourceRetriever;
import net.dorroria.map3d.resources.JavaTextureFactory;
import net.dorroria.map3d.resources.TextureFactory;
import net.dorroria.map3d.util.lock.JavaConcurrentLockFactory;
import net.dorroria.map3d.util.lock.LockFactory;
import net.dorroria.map3d.util.regex.JavaUtilRegex;
import net.dorroria.map3d.util.threads.JavaThreadInfo;
import net.dorroria.map3d.util.threads.JavaThreadLocalFactory;
import net.dorroria.map3d.util.threads.ThreadInfo;
import net.dorroria.map3d.util.threads.ThreadLocalFactory;
import net.dorroria.map3d.workqueue.WorkQueue;
import net.dorroria.map3d.workqueue.impl.ThreadPoolWorkQueue;
import net.dorroria.map3d.workqueue.impl.ThrottledWorkQueue;

/**
 * This class initializes the application to be used in Desktop environments.
 * 
 * Intended to be used with the LwjglApplication class from LibGDX.
 */
public class DesktopApplication {
    static {
        // Associate concrete implementation classes with their interfaces.
        LockFactory.IMPL = new JavaConcurrentLockFactory();
        WorkQueue.Factory.setBackgroundWorkQueueImpl(new ThreadPoolWorkQueue(10));
        WorkQueue.Factory.setForegroundWorkQueueImpl(new ThrottledWorkQueue(10, 1));
        TextureFactory.IMPL = new JavaTextureFactory();
        ResourceRetriever.Factory.IMPL = new ApacheResourceRetriever();

        // The regex and binary-reader setup runs inside the same static block, so both are ready
        // before any entry point continues.
        JavaUtilRegex.init();

        NativeBinaryDataReader.init();
        ThreadLocalFactory.IMPL = new JavaThreadLocalFactory();
        ThreadInfo.IMPL = new JavaThreadInfo();

    }

    /**
     * Calling any static method forces class initialization, and that alone runs the static block
     * above.
     */
    public static void init() {
        // Doesn't do anything; calling it ensures the static initializers in
        // this class are run.
    }

    public static void main(String[] args) throws Exception {
        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        // Requests an OpenGL 3.0 context from the LWJGL backend.
        config.useGL30 = true;
        config.title = "3D Desktop Application";
        config.width = 1024;
        config.height = 768;

        new LwjglApplication(new GlobeApplicationAdapter(), config);

        // This reads Gdx.graphics, so it comes after the application is constructed. It scales by
        // pixel density relative to 96 ppi, e.g. 144 ppi gives 1.5.
        PerspectiveFrustum.SSE_DENOM_MULTIPLIER = Gdx.graphics.getPpiX() / 96.0;
    }

}
