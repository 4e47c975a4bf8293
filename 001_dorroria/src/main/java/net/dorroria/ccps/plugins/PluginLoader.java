package net.dorroria.ccps.plugins;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Loads each jar in the plugins folder whose manifest names a CCPSPlugin class, then calls init on
 * that class.
 */
public class PluginLoader {

	private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * Set only after a scan of an existing plugins folder; without that folder it stays false and
	 * every call looks again.
	 */
	private static boolean loaded = false;
	private static Set<String> loadedClasses = new HashSet<>();
	private static final PluginClassLoader PLUGIN_CLASS_LOADER = new PluginClassLoader();

	/** Loads the plugin jars, delegating to the application's class loader first. */
	private static class PluginClassLoader extends URLClassLoader {
		PluginClassLoader() {
			super(new URL[0], PluginLoader.class.getClassLoader());
		}

		@Override
		protected void addURL(URL url) {
			super.addURL(url);
		}
	}

	/**
	 * We use synchronization to force a lock in case two threads call this. A
	 * cheap "is it loaded" boolean check comes first, so once the plugins are
	 * loaded this is just a boolean check and "return;"
	 */
	public static synchronized void loadAvailablePlugins() {

		if (loaded) {
			return;
		}

		// Maybe two threads want to load plugins at the same time?
		synchronized (PluginLoader.class) {

			// This is a relative path, so it is resolved against the process working directory.
			File pluginsDir = new File("plugins");

			if (!pluginsDir.isDirectory()) {
				return;
			}

			// Each file is tried on its own; a failure is logged and the remaining files still
			// load.
			for (File potentialPluginFile : pluginsDir.listFiles()) {
				try {
					loadPluginFile(potentialPluginFile);
				} catch (Throwable t) {
					LOG.warn(PluginLoader.class, "Unable to load plugin jar: " + potentialPluginFile.getName(), t);
				}
			}

		}

		loaded = true;
	}

	/**
	 * Adds the jar to the path, if the path wasn't added already. Calls
	 * {@link #loadPluginFromJar(File)}.
	 *
	 * Note that this currently does not support a usecase where the jar gets
	 * swapped out from underneath us, because even if the jar is modified, we
	 * will skip it because it is already in the Classpath
	 */
	private static void loadPluginFile(File pluginFile)
			throws MalformedURLException, NoSuchMethodException, SecurityException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, IOException {

		if (!pluginFile.getName().endsWith(".jar")) {
			return;
		}

		// Plugin jars are appended to the plugin class loader's search path (since Java 9 the
		// system class loader is no URLClassLoader).
		PluginClassLoader cl = PLUGIN_CLASS_LOADER;

		URL jarUrl = pluginFile.toURI().toURL();

		// A jar already on the class path is skipped, so its plugin is never initialised twice,
		// even if the file has changed.
		for (URL existingJar : cl.getURLs()) {
			if (existingJar.equals(jarUrl)) {
				return;
			}
		}

		cl.addURL(jarUrl);

		// The jar stays on the class path even when its manifest names no plugin.
		loadPluginFromJar(pluginFile);

	}

	/**
	 * The jar must contain a CCPSPlugin manifest attribute that has the fully
	 * qualified classname
	 */
	private static void loadPluginFromJar(File pluginJar) throws IOException {

		try (JarFile jarFile = new JarFile(pluginJar)) {

			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				LOG.debug(PluginLoader.class, "Jar " + pluginJar.getName() + " had no manifest.");
				return;
			}

			Attributes attr = manifest.getMainAttributes();
			if (attr == null) {
				LOG.debug(PluginLoader.class, "Jar " + pluginJar.getName() + " had no manifest attributes.");
				return;
			}

			String pluginClass = attr.getValue("CCPSPlugin");
			if (pluginClass == null) {
				LOG.debug(PluginLoader.class, "Jar " + pluginJar.getName() + " had no CCPSPlugin manifest attribute.");
				return;
			}

			loadPluginWithClass(pluginClass);

		}

	}

	@SuppressWarnings("unchecked")
	private static void loadPluginWithClass(String pluginClass) {

		try {
			Class<? extends CCPSPlugin> pluginClazz = (Class<? extends CCPSPlugin>) Class.forName(pluginClass, true, PLUGIN_CLASS_LOADER);

			// The name is recorded before construction, so a class whose constructor or init fails
			// is not retried, and a class named by two jars starts only once.
			if (loadedClasses.add(pluginClazz.getName())) {
				CCPSPlugin plugin = pluginClazz.newInstance();
				plugin.init();
			}

		} catch (Throwable t) {
			LOG.warn(PluginLoader.class, "Unable to load plugin: " + pluginClass, t);
		}

	}

}
