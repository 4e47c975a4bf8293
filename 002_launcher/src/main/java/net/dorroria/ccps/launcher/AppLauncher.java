/*
 * Starts the client program from the directory that holds the launcher code, first applying a
 * staged update if one is present. main resolves that directory, calls installUpdateIfNecessary,
 * then picks an application jar and, on Windows, a native executable, and spawns it as a separate
 * process before exiting. An update runs only when an "inst" folder holds both a zip and a
 * matching MD5 checksum file. The launcher then shows a progress window and waits on RestartLock
 * until the restarting app stops touching its lock file. Finally it unpacks the zip over the
 * working directory, keeping the old lib folder aside for rollback.
 */
package net.dorroria.ccps.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Launches the client application.
 */
public class AppLauncher {
    /**
     * Progress window set by buildDialog and hidden at the end of installUpdateIfNecessary; it
     * stays null on launches that install no update.
     */
    private static JFrame dlg;
    
    public static void main(String[] args) throws Exception {
        List<String> commands = new ArrayList<String>();
        
        File workingDir = getWorkingDir();
        installUpdateIfNecessary(workingDir);
        
        File jar = null, exe = null;
        // The first match of each kind is kept, in whatever order the file system lists them;
        // Launcher.jar and run.exe are excluded because they start this launcher rather than the
        // application.
        for (File f : workingDir.listFiles()) {
            String name = f.getName();
            if (jar == null && name.endsWith(".jar") && !name.equals("Launcher.jar")) {
                jar = f;
            } else if (exe == null && name.endsWith(".exe") && !name.equals("run.exe")) {
                exe = f;
            }
        }
        
        if (jar == null) {
            throw new Exception("Unable to find application jar.");
        }
        
        String os = System.getProperty("os.name");
        boolean isWin = os != null && os.toLowerCase().contains("win");
        
        // The native executable is started alone, without the launcher's arguments; every other
        // case builds a java command instead.
        if (isWin && exe != null) {
            commands.add(exe.getAbsolutePath());
        } else {
            // Uses the java.home of the JVM running the launcher, so the child runs on the same
            // runtime.
            File javaFile = new File(System.getProperty("java.home"));
            javaFile = new File(javaFile, "bin");
            javaFile = new File(javaFile, "java");
            commands.add(javaFile.getAbsolutePath());

            // JVM options given to the launcher are forwarded before -jar, followed by the program
            // arguments; for example, a launch with -Xmx512m and argument x yields java -Xmx512m
            // -jar <dir>/App.jar x.
            RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
            for (String s : bean.getInputArguments()) {
                commands.add(s);
            }

            commands.add("-jar");
            commands.add(jar.getAbsolutePath());
            for (String arg : args) {
                commands.add(arg);
            }
        }

        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(jar.getParentFile());
        // The child is not waited on; the exit below ends the launcher while the application keeps
        // running.
        pb.start();
        
        System.exit(0);
    }
    
    /**
     * Each early return leaves the inst folder in place, so the update is tried again on the next
     * launch.
     */
    private static void installUpdateIfNecessary(File workingDir) {
        File instDir = new File(workingDir, "inst");
        if (!instDir.isDirectory()) {
            // No "inst" directory found
            // No updates to install
            return;
        }
        
        File zipFile = null, checksumFile = null;
        // A name ending in ".zip.checksum" does not end in ".zip", so the two tests never match
        // the same file.
        for (File f : instDir.listFiles()) {
            String name = f.getName();
            if (zipFile == null && name.endsWith(".zip")) {
                zipFile = f;
            } else if (checksumFile == null && name.endsWith(".zip.checksum")) {
                checksumFile = f;
            }
        }
        
        if (zipFile == null || checksumFile == null) {
            // Installation files are incomplete.
            return;
        }
        
        if (!doChecksumsMatch(zipFile, checksumFile)) {
            // Installation files do not match checksums.
            // Complete installation cannot be copied to disk yet.
            // Wait until the next launch.
            return;
        }
        
        // The window is shown before the wait, because the wait lasts as long as the restarting
        // application keeps the lock fresh.
        buildDialog();
        
        // Wait until the restarting application no longer
        // keeps the restart lock file fresh.
        RestartLock.waitForRestartLock();
        
        // Perform an upgrade by unzipping the files.
        boolean success = performUpgrade(zipFile, workingDir);
        // On success inst is removed so the update runs only once; on failure it is kept for a
        // retry.
        if (success) {
            delete(instDir);
        } 
        
        dlg.setVisible(false);
    }
    
    /**
     * Any error while hashing or reading counts as a mismatch; otherwise the trimmed checksum text
     * is compared case-insensitively, so uppercase hex is accepted.
     */
    private static boolean doChecksumsMatch(File file, File checksumFile) {
        String fileSum, realSum;
        
        try {
            fileSum = computeChecksum(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        try {
            realSum = readFile(checksumFile);
            if (realSum == null) return false;
            // readFile ends every line with "\n", so a one-line checksum file such as "ABCD...\n"
            // trims to "ABCD...".
            realSum = realSum.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return realSum.equalsIgnoreCase(fileSum);
    }
    
    /**
     * Streams the file into MD5 in 32 KiB chunks and hex-encodes the 16-byte digest as 32
     * lowercase characters.
     */
    private static String computeChecksum(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[32*1024];
            int read = 0;
            while ( (read = in.read(buf)) != -1 ) {
                md.update(buf, 0, read);
            }
            
            byte[] sum = md.digest();
            char[] hexChars = new char[sum.length * 2];
            char[] hexArray = "0123456789abcdef".toCharArray();
            for (int j = 0; j < sum.length; j++) {
                // Masking turns the signed byte into 0 to 255; byte -1 becomes 255 and encodes as
                // "ff", while 0x0A has high nibble 0 and low nibble 10, giving "0a".
                int v = sum[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
    }
    
    /**
     * Rejoins the lines with "\n" after each one, so an empty file gives an empty string.
     */
    private static String readFile(File file) throws IOException, FileNotFoundException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            StringBuilder strBuilder = new StringBuilder();
            String str;
            while ((str = in.readLine()) != null) {
                strBuilder.append(str + "\n");
            }
            return strBuilder.toString();
        }
    }
    
    /**
     * lib is renamed to lib_old so the zip's lib entries land in a fresh folder. On success
     * lib_old is deleted; on any exception the partial lib is deleted and lib_old is renamed back.
     * Files outside lib are overwritten in place and are not rolled back.
     */
    private static boolean performUpgrade(File zipFile, File workingDir) {
        File libDir = new File(workingDir, "lib");
        File movedLibDir = new File(workingDir, "lib_old");
        libDir.renameTo(movedLibDir);
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            String basePath = workingDir.getCanonicalPath();
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                // Skips the launcher's own jar, which is running this code.
                if ("Launcher.jar".equals( entry.getName() )) continue;
                
                // Any entry whose name contains "jre" anywhere is skipped, for example both
                // "jre/bin/java" and "lib/jre-tools.jar".
                if (entry.getName().contains("jre")) continue;
                
                File file = new File(workingDir, entry.getName());
                String filePath = file.getCanonicalPath();
                // The resolved path must be the base itself or begin with base plus a separator.
                // With base /app, entry "../x" resolves to /x and aborts the whole upgrade; the
                // separator keeps /app2 from counting as inside /app.
                if (!filePath.equals(basePath)
                        && !filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                    throw new IOException("Archive entry is outside the installation directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created for every file, since a zip need not list its
                    // directories as separate entries.
                    file.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        try (OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[1024*1024];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                }
            }

            delete(movedLibDir);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            delete(libDir);
            movedLibDir.renameTo(libDir);
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Removes children depth-first, because File.delete leaves a non-empty directory in place; the
     * return values are ignored.
     */
    public static void delete(File file) {
        if (file.isDirectory()) {
            for (File curFile : file.listFiles()) {
                delete(curFile);
            }
        }
        
        file.delete();
    }
    
    /**
     * Builds an uncloseable, centred frame with an indeterminate bar; it gives no real progress
     * and is only hidden by the caller.
     */
    private static void buildDialog() {
        dlg = new JFrame();
        dlg.setTitle("Installing Update");
        dlg.setResizable(false);
        dlg.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout());
        JLabel label = new JLabel("Installing software update...");
        label.setHorizontalAlignment(JLabel.CENTER);
        panel.add(BorderLayout.NORTH, label);
        
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize( new Dimension(300, 20) );
        panel.add(BorderLayout.CENTER, progressBar);
        dlg.setContentPane(panel);
        dlg.pack();
        
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
    }
    
    /**
     * The code source is the jar file when the launcher runs from a jar, so its parent folder is
     * used; when it runs from a classes directory, that directory is returned as is. Returns null
     * if the location is not a valid URI.
     */
    public static File getWorkingDir() {
        try {
            File jarDir = new File( AppLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath() );
            if (!jarDir.isDirectory()) {
                // Convert the location of the path to a directory
                jarDir = jarDir.getParentFile();
            }

            return jarDir;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
}
