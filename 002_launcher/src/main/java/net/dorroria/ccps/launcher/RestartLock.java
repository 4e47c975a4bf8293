/*
 * Lets a restarting application hand control to the launcher, using restart.lck in the working
 * directory as a heartbeat. performApplicationRestart starts a thread that touches the file every
 * 500 ms, spawns the launcher and exits. waitForRestartLock, on the launcher side, loops until the
 * file is gone or untouched for 3000 ms, then deletes it. Both sides find the file through
 * AppLauncher.getWorkingDir.
 */
package net.dorroria.ccps.launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates an application restart with the launcher
 * through a periodically touched lock file.
 */
public class RestartLock {
    private static final long LOCK_TOUCH_FREQ = 500;
    /**
     * The 3000 ms limit allows several missed 500 ms touches before the lock counts as stale.
     */
    private static final long LOCK_VALID_THRESHOLD = 3000;
    
    private static File getRestartLockFile() {
        File workingDir = AppLauncher.getWorkingDir();
        return new File(workingDir, "restart.lck");
    }
    
    /**
     * System.exit also ends the touching thread, so the lock goes stale about three seconds later,
     * which releases the launcher waiting in waitForRestartLock.
     */
    public static void performApplicationRestart() throws IOException {
        // Start a thread that will maintain the lock
        initRestartLock();

        File workingDir = AppLauncher.getWorkingDir();
        File exe = new File(workingDir, "run.exe");
        File jar = new File(workingDir, "Launcher.jar");

        List<String> commands = new ArrayList<>();

        String os = System.getProperty("os.name");
        boolean isWin = os != null && os.toLowerCase().contains("win");
        
        if (isWin && exe != null) {
            commands.add(exe.getAbsolutePath());
        } else {
            File javaFile = new File(System.getProperty("java.home"));
            javaFile = new File(javaFile, "bin");
            javaFile = new File(javaFile, "java");
            commands.add(javaFile.getAbsolutePath());
            commands.add("-jar");
            commands.add(jar.getAbsolutePath());
        }

        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.directory(jar.getParentFile());
        pb.start();

        System.exit(0);
    }
    
    public static void initRestartLock() {
        final File lockFile = getRestartLockFile();
        try {
            // createNewFile leaves an existing file alone, and a failure is only printed; the
            // thread starts regardless.
            lockFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // A non-daemon thread that refreshes the timestamp until the JVM exits or the thread is
        // interrupted.
        Thread t = new Thread("RestartLockThread") {
            @Override
            public void run() {
                try {
                    while (true) {
                        lockFile.setLastModified( System.currentTimeMillis() );
                        Thread.sleep(LOCK_TOUCH_FREQ);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }
    
    public static void waitForRestartLock() {
        File lockFile = getRestartLockFile();
        if (!lockFile.exists()) return;
        
        // Wait while the lock file exists and has recent activity
        while (true) {
            if (!lockFile.exists()) {
                break;
            }
            
            // Age of the last touch in milliseconds; a file touched 3200 ms ago gives 3200, which
            // reaches the limit and ends the wait.
            long lastTime = System.currentTimeMillis() - lockFile.lastModified();
            if (lastTime >= LOCK_VALID_THRESHOLD) {
                break;
            }
        }
        // Removing the stale file lets a later call return at the existence check.
        lockFile.delete();
    }
}
