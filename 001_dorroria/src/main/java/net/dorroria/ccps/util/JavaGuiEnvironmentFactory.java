/*
 * Implements the desktop versions of the underscore-prefixed EnvironmentFactory hooks. Directory
 * hooks resolve paths against the working directory (cache, work, conf/data) or the user home. On
 * Windows, public folders are first read from the registry, with folders under the home directory
 * as the fallback. Native library lookup picks an OS and architecture folder on the classpath, and
 * loadSqliteDBLibraries loads the spatial and SQLite binaries from it in a fixed order. The
 * listener, orientation, content stream and packaged resource hooks do nothing or return fixed
 * values.
 */
package net.dorroria.ccps.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ActivityStateListener;
import net.dorroria.ccps.db.JDBCSQLiteDatabaseFactory;
import net.dorroria.ccps.hardware.DeviceInfo;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.FileManager;

/**
 * Implementation of the EnvironmentFactory for plain Java.
 * 
 */
public class JavaGuiEnvironmentFactory extends EnvironmentFactory {
	private static final Logger LOG = LoggerFactory.getLogger();
	
	/**
	 * Created lazily by _getCacheDirectory and shared by all instances; stays null until the first
	 * call.
	 */
	private static File CACHE_DIR;
	
	@Override
	protected DeviceInfo _getDeviceInfo() {
    	// Builds a DeviceInfo that carries only a hardware-address string, with every other field
    	// null; returns null when no suitable interface exists or any step throws.
    	try {
    	    NetworkInterface network = null;
    	    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
    	    // Takes the first interface, in enumeration order, that is not loopback and reports a
    	    // hardware address; later interfaces are not examined.
    	    while (ifaces.hasMoreElements()) {
    	    	NetworkInterface iface = ifaces.nextElement();
    	    	if (iface.isLoopback()) {
        	    	continue;           // skip the loopback interface
    	    	}
    	    	if (iface.getHardwareAddress() == null) {
        	    	continue;           // skip interfaces without MAC addresses
    	    	}
    	        network = iface;
    	        break;
    	    }
    	    if (network == null) {
    	    	return null;
    	    }
    		byte[] mac = network.getHardwareAddress();
    		StringBuilder macBuilder = new StringBuilder();
    		for (int i = 0; i < mac.length; ++i) {
    			// Each byte becomes two upper-case hex digits, with dashes between them, e.g.
    			// bytes 0x00, 0x1A, 0xAB give 00-1A-AB; %X on a byte prints it unsigned, so 0xAB
    			// does not appear as negative.
    			macBuilder.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-":""));        
    		}
			return new DeviceInfo(macBuilder.toString(), null, null, null, null);

    	} catch (Exception e) {
    		LOG.error(JavaGuiEnvironmentFactory.class, "Failed to get Device Info. Returning null.", e);
    	}
		return null;
	}

	@Override
	protected File _getCacheDirectory() {
    	// The File is built and the directory created only once; later calls return the same File
    	// without checking that the directory still exists.
    	if (CACHE_DIR == null) {
    		CACHE_DIR = new File("cache");
    		if (!CACHE_DIR.exists()) {
    			CACHE_DIR.mkdirs();
    		}
    	}
	    return CACHE_DIR;	
	}

	@Override
	protected File _getFilesDirectory() {
	    // Relative path resolved against the working directory; unlike the cache directory, it is
	    // not created here.
	    return new File("work");
	}

	@Override
	protected File _getExternalStorageDirectory() {
	    return _getExternalStorageDirectory(false);
	}

	@Override
	protected File _getExternalStorageDirectory(boolean includePath) {
		if (includePath) {
			// The property value is appended with no separator, so it must begin with one: a value
			// of /maps gives conf/data/maps.
			return new File("conf/data"+PropertyManager.stringValueForKey("EXTERNAL_STORAGE_PATH"));
		} else {
			return new File("conf/data");
		}
	}

	@Override
	protected List<File> _getAllExternalStorageDirectories() {
		List<File> dirs = new ArrayList<File>();
		// The configured storage directory always comes first, followed by the mount roots in the
		// order they were found.
		dirs.add(_getExternalStorageDirectory());

		dirs.addAll(getAllFilesystemRoots());
		return dirs;
	}

	
	private static final String FILESYSTEM_ROOTS_KEY = "/proc/mounts";
	

    /**
     * Use this method instead of File.listRoots() for *nix systems. Mounted
     * devices do not show up in the File.listRoots() result set, so on *nix the
     * mounts file is read instead and every mounted device directory other than
     * '/' is returned. On other systems File.listRoots() is used.
     * 
     * @return a List<File> of 'top level' locations valid to access.
     */
    public static List<File> getAllFilesystemRoots() {    	
        // Get filesystem roots
        List<File> roots = new LinkedList<File>();

    	// On *nix the mounts file is parsed; every other OS, Mac included, takes the JDK root list
    	// in the else branch.
    	if (isNix()) {
    	    String mounts = FileManager.readTextFile(FILESYSTEM_ROOTS_KEY);

    	    // Retain root insertion order while removing duplicates
    	    Set<String> rootSet = new LinkedHashSet<String>();

    	    if (mounts != null) {
    		// Each mounts line holds device, mount point, type and options separated by spaces,
    		// e.g. '/dev/sdb1 /media/usb vfat rw 0 0' yields /media/usb. A blank line splits into
    		// one empty field, so the startsWith test fails before splits[1] is read.
    		for (String mountFileTxtLine : mounts.split("\n")) {
    		    String[] splits = mountFileTxtLine.split(" ");
    		    if (splits[0].startsWith("/dev/")
    			    && !splits[1].equals("/")) {
    			File root = new File(splits[1]);
    			if (root.isDirectory()) {
    			    // Absolute paths are the set keys, so a mount point listed twice is kept once,
    			    // at its first position.
    			    rootSet.add(root.getAbsolutePath());
    			}
    		    }
    		}
    	    }
    	    for (String root : rootSet) {
    		roots.add(new File(root));
    	    }
    	} else {
		roots.addAll(Arrays.asList(File.listRoots()));
	    }
    
    	return roots;
        }

	@Override
	protected File _getExternalStoragePublicDirectory(PublicDirectoryType type) {
		if (isWindows()) {
		    return getWindowsExternalStoragePublicDirectory(type);
		} else {
		    return getGenericExternalStoragePublicDirectory(type);
		}
	}

    private File getWindowsExternalStoragePublicDirectory(
	    PublicDirectoryType folder) {

	/*
	 * NOTE: {374DE290-123F-4565-9164-39C4925E467B} is the registry value name
	 * of the Downloads folder. The folder locations are read from the user's
	 * "Shell Folders" registry key.
	 */
    String query = "reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v ";
	try {
	    Runtime runtime = Runtime.getRuntime();
	    Process p = null;
	    String folder_name = null;
	    // Only the five known folder types start a query; any other type leaves p null, and the
	    // method then returns null.
	    switch (folder) {
	    case Downloads:
		p = runtime.exec(query + "{374DE290-123F-4565-9164-39C4925E467B}");
		break;
	    case Movies:
		p = runtime.exec(query + "\"My Video\"");
		break;
	    case Music:
		p = runtime.exec(query + "\"My Music\"");
		break;
	    case Pictures:
		p = runtime.exec(query + "\"My Pictures\"");
		break;
	    case Documents:
		p = runtime.exec(query + "Personal");
		break;
	    default:
		folder_name = new File(System.getProperty("user.home"), folder.name()).getAbsolutePath();
	    }
	    
	    if (p == null) {
	    	return null;
	    }
	
	    // Waits for the query to finish before reading, because available() below only counts
	    // output that can be read without blocking.
	    p.waitFor();
	    
	    InputStream in = p.getInputStream();
	    byte[] b = new byte[in.available()];
	    in.read(b);
	    in.close();
	
	    // The output is cut at runs of two or more whitespace characters, and the fifth piece is
	    // taken as the folder path. A value name with a single space, such as My Music, therefore
	    // stays in one piece.
	    folder_name = new String(b).split("\\s\\s+")[4];
	
	    File userFolder = new File(folder_name);
	
	    if (Files.exists(userFolder.toPath()) && Files.isDirectory(userFolder.toPath())) {
	    	return userFolder;
	    }
	    
	    // The registry location does not exist, fall back to the generic
	    // folder inside the home directory.
	    return getGenericExternalStoragePublicDirectory(folder);
	} catch (Throwable t) {
	    // the registry query failed
		LOG.error(JavaGuiEnvironmentFactory.class, "Error querying registry for user folder.");
	    // Any failure ends here, including a split result with fewer than five pieces.
	    return getGenericExternalStoragePublicDirectory(folder);
	}
    }
    
	/**
	 * Maps each type to a conventional folder name under user.home without checking that it
	 * exists. For example, Movies gives My Videos on Windows, Videos on *nix and Movies elsewhere.
	 * Types outside the five known ones use the enum constant name.
	 */
	private File getGenericExternalStoragePublicDirectory(PublicDirectoryType type) {
		File homeDir = new File(System.getProperty("user.home"));
		String folder;
		switch (type) {
		case Downloads:
		    folder = "Downloads";
		    break;
		case Movies:
		    if (isWindows()) {
			folder = "My Videos";
		    } else if (isNix()) {
		    	folder = "Videos";
		    } else {
			folder = "Movies";
		    }
		    break;
		case Music:
		    if (isWindows()) {
			folder = "My Music";
		    } else {
			folder = "Music";
		    }
		    break;
		case Pictures:
		    if (isWindows()) {
			folder = "My Pictures";
		    } else {
			folder = "Pictures";
		    }
		    break;
		case Documents:
		    if (isWindows()) {
			folder = "My Documents";
		    } else {
			folder = "Documents";
		    }
		    break;
		default:
		    folder = type.name();
		}
		return new File(homeDir, folder);
	}

	@Override
	protected File _getNativeLibrary(String name) {
		String ext;
		if (isWindows()) {
			ext = ".dll";
		} else if (isMac()) {
			ext = ".dylib";
		} else {
			ext = ".so";
		}
		// For example, the name sqlite on Linux gives <native folder>/sqlite.so. If the folder is
		// null, the File has no parent and resolves against the working directory.
		return new File(getNativeLibraryFolder(), name + ext);
	}

	@Override
	public String getNativeLibraryFolder() {
		// Builds a classpath resource path such as windows/amd64 or linux/x86, then returns the
		// absolute filesystem path of the match. It returns null for an unknown OS or when nothing
		// is found.
		String arch = null;
		if (isWindows()) {
			arch = "windows";
			if (isX86Jre()) {
				arch += "/x86";
			} else {
				arch += "/amd64";
			}
		} else if (isNix()) {
			arch = "linux";
			if (isX86Jre()) {
				arch += "/x86";
			} else {
				arch += "/amd64";
			}

			String[] subDirectories = new String[] { "redhat", "debian" };
			// Linux libraries come in a redhat and a debian version; the first
			// one found on the classpath is used.
			for (String subDirectory : subDirectories) {
				StringBuilder directory = new StringBuilder();
				directory.append(arch);
				directory.append(File.separator);
				directory.append(subDirectory);
				try {
					ClassLoader loader = JDBCSQLiteDatabaseFactory.class.getClassLoader();
					if (loader == null) {
						continue;
					}
					URL url = loader.getResource(directory.toString());
					if (url == null) {
						continue;
					}

					// Converting the URL to a File works when the resource is a directory on disk;
					// any exception here just moves on to the next sub-directory.
					return new File(url.toURI()).getAbsolutePath();
				} catch (Exception e) {
					// try the next sub directory
				}
			}
		} else if (isMac()) {
			arch = "mac";
		} else {
			// Unknown OS
			return null;
		}

		
		URL url = null;
		try {
			// Reached for Windows, Mac and the Linux fall-through; a null URL means the folder is
			// not on the classpath.
			url = JDBCSQLiteDatabaseFactory.class.getClassLoader()
					.getResource(arch);
			if (url == null) {
				return null;
			}
			return new File(url.toURI()).getAbsolutePath();
		} catch (URISyntaxException e) {
			LOG.error(JavaGuiEnvironmentFactory.class, e.getMessage(), e);
		}
		
		return null;
	}

	@Override
	protected InputStream _openContentStream(String contentUri) throws FileNotFoundException {
		return null;
	}

	@Override
	protected void _addActivityStateListener(ActivityStateListener listener) {
		// no-op
	}

	@Override
	protected void _removeActivityStateListener(ActivityStateListener listener) {
		// no-op
	}

	@Override
	protected void _lockScreenOrientation() {
		// no-op
	}

	@Override
	protected void _unlockScreenOrientation() {
		// no-op		
	}

	@Override
	protected boolean _isOrientationLandscape() {
		return true;
	}
	
	
	
    public static boolean isNix() { 
        String os = System.getProperty("os.name"); 
        
        if (os == null) {
        	return false;
        }
        
        os = os.toLowerCase();
        
        // For example, os.name Linux lowercases to linux, which contains nux.
        if ((os.contains("nix") || os.contains("nux"))) { 
       	    return true;
        } else {
        	return false;
        }
    } 
    
    public static boolean isMac() { 
        String os = System.getProperty("os.name"); 
        
        if (os == null) {
        	return false;
        }
        
        os = os.toLowerCase();
        
        if (os.contains("mac")) { 
       	    return true;
        } else {
        	return false;
        }
    } 
    
    public static boolean isWindows() { 
        String os = System.getProperty("os.name"); 

        if (os == null) {
        	return false;
        }
        
        os = os.toLowerCase();
        
        if (os.contains("win")) { 
       	    return true;
        } else {
        	return false;
        }
    } 

    public static boolean isX86Jre() {
    	String arch = System.getProperty("os.arch");
    	
    	if (arch == null) {
    		return false;
    	}
    	
    	arch = arch.toLowerCase();
    	
    	if (arch != null) {
    		// Matches names such as x86 or i386; amd64 contains neither, so it gives false.
    		if (arch.contains("86") || arch.contains("386")) {
    			return true;
    		}
    	}
    	
    	return false;		
    }
    
    /**
     * Determines whether the host OS is x86, regardless of the JRE's
     * architecture.
     * 
     * @return true if the host is x86 based regardless of jre arch
     */
    public static boolean isX86OS() {
    	// On *nix, the hardware platform printed by uname -i decides: output containing 64, such
    	// as x86_64, means not x86. A non-zero exit or an exception drops through to the
    	// environment check below.
    	if ( isNix() ) {
            ProcessBuilder pb = new ProcessBuilder("uname", "-i");
            try {
        		Process p = pb.start();

        		// The process is waited on before its output is read, so only a completed command
        		// with exit code 0 is parsed.
        		final int waitFor = p.waitFor();
	            if ( waitFor == 0 ) {
	            	InputStream in = p.getInputStream();
	                StringBuilder sb = new StringBuilder();
	                byte[] buf = new byte[1024];
	                int read = 0;
	                while ((read = in.read(buf)) != -1) {
	                    sb.append(new String(buf, 0, read));
	                }
	                String arch = sb.toString().trim();
	                return !arch.contains("64");
	            }
			} catch (Exception e) {
				LOG.warn(JavaGuiEnvironmentFactory.class, "Problem determining if OS is x86");
			}
    	}
    	
    	/*
    	 * ProgramW6432 is only set on 64-bit windows; if it is missing the
    	 * environment is treated as x86.
    	 * */
    	return System.getenv("ProgramW6432") == null;
    }
	
	@Override
    protected List<PackagedResource> _getAllPackagedResources(String path) {
		return null; // not supported for desktop
	}
	
	@Override
	public void loadSqliteDBLibraries() {
		// Goes through the installed EnvironmentFactory.IMPL rather than this instance, so the
		// folder comes from whichever implementation is active; a null folder loads nothing.
		String folder = EnvironmentFactory.IMPL.getNativeLibraryFolder();
		if (folder != null) {
		    // Each list is loaded top to bottom, ending with the spatialite module and the
		    // sqlite4java binding. A file that fails to load is skipped silently, and the
		    // remaining files are still tried.
		    if (isWindows()) {
		    	loadLibrary(folder + "/libiconv-2.dll");
		    	loadLibrary(folder + "/libfreexl-1.dll");
			// The gcc and C++ runtime files differ by JRE bitness, as does the sqlite4java binding
			// further down.
			if (isX86Jre()) {
			    loadLibrary(folder + "/libgcc_s_dw2-1.dll");
			    loadLibrary(folder + "/libstdc++-6.dll");
			} else {
			    loadLibrary(folder + "/libgcc_s_seh_64-1.dll");
			    loadLibrary(folder + "/libstdc++_64-6.dll");
			}
		    	loadLibrary(folder + "/libgeos-3-4-2.dll");
		    	loadLibrary(folder + "/libgeos_c-1.dll");
			loadLibrary(folder + "/libproj-0.dll");
			loadLibrary(folder + "/liblzma-5.dll");
			loadLibrary(folder + "/zlib1.dll");
			loadLibrary(folder + "/libxml2-2.dll");
			loadLibrary(folder + "/libmodspatialite.dll");

			if (isX86Jre()) {
				loadLibrary(folder + "/sqlite4java-win32-x86.dll");
			} else {
				loadLibrary(folder + "/sqlite4java-win32-x64.dll");
			}
		    } else if (isNix()) {
				loadLibrary(folder + "/libz.so");
				loadLibrary(folder + "/liblzma.so");
				loadLibrary(folder + "/libgeos-3.4.2.so");
				loadLibrary(folder + "/libgeos_c.so");
				loadLibrary(folder + "/libproj.so");
				loadLibrary(folder + "/libxml2.so");
				loadLibrary(folder + "/libmodspatialite.so");
				loadLibrary(folder + "/libsqlite4java-linux-amd64.so");
			} else if (isMac()) {
		    	loadLibrary(folder + "/libfreexl.dylib");
		    	loadLibrary(folder + "/liblwgeom-2.1.5.dylib");
		    	loadLibrary(folder + "/libgeos-3.4.2.dylib");
		    	loadLibrary(folder + "/libgeos_c.dylib");
		    	loadLibrary(folder + "/libjson-c.dylib");
		    	loadLibrary(folder + "/libproj.dylib");
				loadLibrary(folder + "/libxml2.dylib");
				loadLibrary(folder + "/libmodspatialite.dylib");
				loadLibrary(folder + "/libsqlite4java-osx.dylib");
		    }
		}
	}
	
	/**
	 * Catches Throwable so that an UnsatisfiedLinkError from a missing or incompatible file
	 * becomes FALSE instead of stopping the load sequence.
	 */
	private static Boolean loadLibrary(String file) {
		try {
			System.load(file);
		} catch (Throwable e) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	@Override
	protected String _getApplicationName() {
		return getApplicationTitle();
	}

	@Override
	protected boolean _filePermissions() {
		return true;
	}

}
