/*
 * Static bindings to a native GPS library, which is loaded only on Windows from the environment's
 * native library folder. Any load failure is swallowed and leaves isLoaded false. Calling a native
 * method while the library is not loaded throws UnsatisfiedLinkError.
 */
package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.JavaGuiEnvironmentFactory;

public class GpsNativeInterface {
  private static boolean loaded;
  static {
    boolean ltmp = false;
    if(JavaGuiEnvironmentFactory.isWindows())
    {
      try {
        System.load(EnvironmentFactory.IMPL.getNativeLibraryFolder()+"/CppGps.dll");
        ltmp=true;
      }
          catch(Throwable e) {
          }
    }
    loaded = ltmp;
    }
  
  public static boolean isLoaded()
  {
    return loaded;
  }
  
  public native static void initialize(float accuracy); 
  public native static void start(float accuracy); 
  public native static void stop();
  public native static String getLocation();
  public native static boolean isLocationEnabled();
  public native static void addListener(Object listener);
  public native static void uninitialize();
  
}
