/*
 * Builds a fake install folder in a temporary directory, runs the real launcher against it in a
 * child JVM, and inspects what is left. Each test first writes Launcher.jar, lib/old.jar, and
 * inst/update.zip with its MD5 checksum file. runLauncher then adds app.jar, starts java -jar
 * Launcher.jar in that folder, and requires exit code 0 plus the started.txt mark from MarkerApp.
 * The assertions describe how a good update, a path-escaping update and a checksum-mismatched
 * update must each leave lib, inst and the rest of the folder.
 */
package net.dorroria.ccps.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Launcher.jar the way users start it, `java -jar Launcher.jar`, in an install folder beside
 * an application jar. Installing an update shows a dialog, so these tests need a display (CI runs
 * them under Xvfb).
 */
class AppLauncherTest {

    @TempDir
    Path install;

    @Test
    void matchingUpdateIsUnpackedOverTheInstallFolderThenTheApplicationStarts() throws Exception {
        // Besides lib and conf, the zip carries Launcher.jar and jre/bin/java; the assertions
        // below expect no jre folder afterwards.
        Path zip = installFolderWithUpdate(true, "lib/new.jar", "conf/a.txt", "Launcher.jar", "jre/bin/java");
        runLauncher();
        assertTrue(Files.exists(install.resolve("lib/new.jar")));
        assertFalse(Files.exists(install.resolve("lib/old.jar")), "lib is replaced by the update's");
        assertFalse(Files.exists(install.resolve("lib_old")));
        assertTrue(Files.exists(install.resolve("conf/a.txt")));
        assertFalse(Files.exists(install.resolve("jre")));
        assertEquals(Files.size(jar("Launcher.jar")), Files.size(install.resolve("Launcher.jar")), "Launcher.jar is kept");
        assertFalse(Files.exists(zip.getParent()), "inst/ is removed");
    }

    @Test
    void entryOutsideTheFolderIsRefusedAndLibRestored() throws Exception {
        // ../evil.txt would resolve into the temporary directory beside the install folder, and
        // the whole update must be refused, not just that one entry.
        installFolderWithUpdate(true, "lib/new.jar", "../evil.txt");
        runLauncher();
        assertTrue(Files.exists(install.resolve("lib/old.jar")));
        assertFalse(Files.exists(install.resolve("lib/new.jar")));
        assertFalse(Files.exists(install.resolveSibling("evil.txt")));
        assertTrue(Files.exists(install.resolve("inst")), "a failed update stays for the next start");
    }

    @Test
    void checksumThatDoesNotMatchLeavesEverythingAsItWas() throws Exception {
        installFolderWithUpdate(false, "lib/new.jar");
        runLauncher();
        assertTrue(Files.exists(install.resolve("lib/old.jar")));
        assertFalse(Files.exists(install.resolve("lib/new.jar")));
        assertTrue(Files.exists(install.resolve("inst")));
    }

    private Path installFolderWithUpdate(boolean matching, String... entries) throws Exception {
        jar("Launcher.jar");
        Files.createDirectories(install.resolve("lib"));
        Files.writeString(install.resolve("lib/old.jar"), "old");
        Path zip = install.resolve("inst/update.zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        String sum = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip)));
        // In the mismatch case the first hex digit is swapped, f to e and anything else to f, so
        // the text always differs: for example 3a... becomes fa... and fa... becomes ea.... Only
        // that case gets a trailing newline.
        Files.writeString(install.resolve("inst/update.zip.checksum"), matching ? sum : (sum.charAt(0) == 'f' ? "e" : "f") + sum.substring(1) + "\n");
        return zip;
    }


    /** Writes Launcher.jar or app.jar (MarkerApp) from the compiled classes into the install folder. */
    private Path jar(String name) throws Exception {
        Path jar = install.resolve(name);
        // An existing jar is returned as it is, so a second call never rewrites a file already in
        // the install folder.
        if (Files.exists(jar)) {
            return jar;
        }
        boolean launcher = name.equals("Launcher.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS,
                launcher ? AppLauncher.class.getName() : MarkerApp.class.getName());
        Class<?> main = launcher ? AppLauncher.class : MarkerApp.class;
        // This is the class output folder the main class was loaded from. For Launcher.jar, every
        // .class file under AppLauncher's package folder there is packed. For app.jar, only files
        // whose names start with MarkerApp are packed, which also takes in any nested classes.
        Path classes = Path.of(main.getProtectionDomain().getCodeSource().getLocation().toURI());
        String only = launcher ? "" : main.getSimpleName();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
                var files = Files.walk(classes.resolve(main.getPackageName().replace('.', '/')))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith(only)
                    && f.toString().endsWith(".class"))::iterator) {
                // Entry names are relative to that root, so each class keeps its package path
                // inside the jar.
                out.putNextEntry(new ZipEntry(classes.relativize(file).toString()));
                Files.copy(file, out);
            }
        }
        return jar;
    }

    private void runLauncher() throws Exception {
        jar("app.jar");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child runs on the same Java installation as the test JVM, with the install folder as
        // its working directory. Its combined output goes to launcher.log beside that folder.
        Process p = new ProcessBuilder(java, "-jar", "Launcher.jar").directory(install.toFile())
                .redirectErrorStream(true).redirectOutput(install.resolveSibling("launcher.log").toFile()).start();
        assertEquals(0, p.waitFor(), "launcher exit code");
        Path started = install.resolve("started.txt");
        // The mark may appear only after the launcher has exited, so it is polled up to 100 times
        // at 100 ms, about 10 seconds in all.
        for (int i = 0; i < 100 && !Files.exists(started); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(started), "the application jar beside Launcher.jar was started");
    }
}
