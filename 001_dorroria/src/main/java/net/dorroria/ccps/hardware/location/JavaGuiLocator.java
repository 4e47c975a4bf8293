/*
 * Desktop locator that polls the native GPS library and passes readings into the inherited Locator
 * listener lists. startLocator picks an Accuracy and schedules a TaskBoss task. On the UI thread,
 * that task stops any earlier run and creates a TaskSleeper whose two actions disable and enable
 * location updates. Enabling creates a GpsUpdateListener, whose own thread polls
 * GpsNativeInterface.getLocation and hands each changed reading to onLocationChanged. That method
 * sends the sleeper to sleep once a fresh, accurate fix arrives and publishes better locations to
 * the listeners.
 */
package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.script.DeviceCapabilities;
import net.dorroria.ccps.tasks.Task;
import net.dorroria.ccps.tasks.TaskBoss;

public class JavaGuiLocator extends Locator {

    private Location bestKnownLocation = null;
    private Accuracy usedAccuracy = null;
    private GpsUpdateListener listener =      null;
    
    private TaskSleeper taskSleeper;

    public JavaGuiLocator() {
        if (DeviceCapabilities.isLocationSupported()) {
        }
    }

    @Override
    public Location getBestKnownLocation() {
        return bestKnownLocation;
    }

    @Override
    @ScriptCallable
    public void setManualLocation(Location location) {
        onLocationChanged(location);
    }

    /**
     * usedAccuracy and taskSleeper are read without null checks, so this needs a started locator,
     * also for setManualLocation. With MEDIUM, a fix of accuracy 40 that is 10 s old sleeps, since
     * 40 <= 50 and 10000 < 30000. HIGH has a sleep time of 0 and never sleeps here.
     */
    private void onLocationChanged(Location location) {
        //see if we got good enough before we were stopped;
        if (usedAccuracy.getSleepTime() > 0) {
            float preferredAccuracy = usedAccuracy.getPreferredAccuracy();
            long timeInterval = System.currentTimeMillis() - location.getTime();

            if (location.getAccuracy() <= preferredAccuracy && timeInterval < usedAccuracy.getMaxLockTime()) {
                LOG.debug(Locator.class, "Preferred accuracy found. Shutting Down To Sleep.");
                taskSleeper.sleepNow();
            }
        }
        
        //now update locations
        if (isBetterLocation(location, bestKnownLocation, true)) {
            this.bestKnownLocation = location;

            for (LocationUpdatedListener locationUpdatedListener : locationUpdatedListeners) {
                locationUpdatedListener.locationUpdated(bestKnownLocation);
            }
        }
    }

    
    /**
     * Restarts the locator at the named level. Accuracy.valueOf throws IllegalArgumentException
     * for any name other than LOW, MEDIUM or HIGH.
     */
    @Override
    public void setAccuracy(String accuracy) {
        startLocator(Accuracy.valueOf(accuracy));
    }

    @Override
    @ScriptCallable
    public void startLocator(String accuracy) {
        startLocator(Accuracy.valueOf(accuracy));
    }

    /**
     * Notifies azimuth listeners with an azimuth of 0.
     */
    public void onSensorChanged() {
        synchronized(azimuthUpdatedListeners){
            for (AzimuthUpdatedListener listener : azimuthUpdatedListeners) {
                listener.azimuthUpdated(0);
            }
        }
    }
    
        @Override
    public synchronized void requestAzimuthUpdates(AzimuthUpdatedListener locationUpdatedListener) {
        super.requestAzimuthUpdates(locationUpdatedListener);
        onSensorChanged();
    }

    @ScriptCallable
    public void startLocator(Accuracy accuracy) {


        // A null accuracy falls back to MEDIUM.
        if (accuracy == null) {
            usedAccuracy = Accuracy.MEDIUM;
        } else {
            usedAccuracy = accuracy;
        }
        LOG.debug(Locator.class, "Started Locator with accuracy of: " + usedAccuracy.toString());

        // suspend stops the locator, and runInBackground follows the inherited
        // allowBackgroundOperation flag.
        TaskBoss.getInstance().addTask(new Task("Locator") {
            @Override
            public void suspend() {
                stopLocator();
            }

            @Override
            public void run() {

                ThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stopping first shuts down any earlier sleeper and poller, so a repeated
                        // start does not leave an older polling loop running.
                        stopLocator();
                        taskSleeper = new TaskSleeper("Locator Sleeper", new Runnable() {
                            @Override
                            public void run() {
                                disableLocationUpdates();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                            	enableLocationUpdates();
                            }
                        }, usedAccuracy.getSleepTime(), usedAccuracy.getMaxLockTime());
                        taskSleeper.wakeNow();
                    }
                });

            }

            @Override
            public void clear() {
            }

            @Override
            public boolean runInBackground() {
                return allowBackgroundOperation;
            }
        });
    }

    /**
     * Only the gps provider is handled, and network entries are skipped. As a result LOW, which
     * lists only network, starts no poller.
     */
    private void enableLocationUpdates() {
        String[] providers = usedAccuracy.getProviders();
        
        for( String provider: providers )
        {
          if( provider.equals( "gps" ) && DeviceCapabilities.isLocationSupported() )
          {
            GpsNativeInterface.initialize( usedAccuracy.getPreferredAccuracy() );
            listener = new GpsUpdateListener( this );
            GpsNativeInterface.addListener( listener );
          }
        }
    }
    
    @Override
    public void stopLocator() {

        // Without location support enableLocationUpdates never started a poller, so there is
        // nothing to shut down.
        if (!DeviceCapabilities.isLocationSupported()) {
            return;
        }

        if (taskSleeper != null) {
            taskSleeper.shutdown();
        }
        disableLocationUpdates();
    }

    /**
     * Stops native GPS (when its library is loaded) and ends the polling thread by clearing its
     * loop flag.
     */
    private void disableLocationUpdates() {
       if (GpsNativeInterface.isLoaded()) {
         GpsNativeInterface.stop();
       }
       // Setting listener to null makes a second disable call skip this step.
       if( listener != null )
       {
         listener.stop();
         listener = null;
       }
   }

    @Override
    public void forgetLocation() {
        bestKnownLocation = null;
    }

    /**
     * Constructor arguments are providers, sleep time, maximum lock time and preferred accuracy,
     * with both times in milliseconds. LOW and MEDIUM sleep for 4 and 2 minutes and accept fixes
     * younger than 30 s at accuracy 100 and 50. HIGH uses zeros, which turns off the sleep check
     * in onLocationChanged.
     */
    enum Accuracy {

        LOW(new String[]{"network"}, (4 * 60 * 1000), (30 * 1000), 100),
        MEDIUM(new String[]{"gps", "network"}, (2 * 60 * 1000), (30 * 1000), 50),
        HIGH(new String[]{"gps", "network"}, 0, 0, 0);
        private String[] providers;
        private long sleepTime;
        private long maxLockTime;
        private float preferredAccuracy;

        private Accuracy(String[] providers, long sleepTime, long maxLockTime, float preferredAccuracy) {
            this.providers = providers;
            this.sleepTime = sleepTime;
            this.maxLockTime = maxLockTime;
            this.preferredAccuracy = preferredAccuracy;
        }

        public String[] getProviders() {
            return providers;
        }

        public long getSleepTime() {
            return sleepTime;
        }

        public long getMaxLockTime() {
            return maxLockTime;
        }

        public float getPreferredAccuracy() {
            return preferredAccuracy;
        }
    }

  /**
   * The constructor starts the polling thread, so creating a listener begins polling. The loop
   * runs while checking is true and forwards only readings that are not null, not "NA" and
   * different from the previous string.
   */
  public class GpsUpdateListener
  {
    private JavaGuiLocator locator;
    private String locstr = "";
    private boolean checking = true;
    public GpsUpdateListener( JavaGuiLocator l )
    {
      locator = l;
      Thread t = new Thread( new Runnable()
        {
          public void run()
          {
            while( checking )
            {
              String s = GpsNativeInterface.getLocation();
              if( s != null )
              {
                if( !s.equals( "NA") && !s.equals( locstr ) )
                {
                   locstr = s;
                   onLocationChange(s);
                }
              }
            }
          }
        });
      t.start();
    }
    
    public void stop()
    {
      checking = false;
    }
    
    /**
     * Expects at least four space-separated fields: latitude, longitude, time and accuracy, as in
     * "10.0 20.0 5000 12.5". A shorter or non-numeric string throws on the polling thread, either
     * from the array index or from parsing.
     */
    private void onLocationChange( String locationString )
    {
      JavaGuiLocation location = new JavaGuiLocation( "gps" );
      String latlong[] = locationString.split( " " );
      location.setLatitude( Double.parseDouble( latlong[0] ));
      location.setLongitude( Double.parseDouble( latlong[1] ));
			location.setTime( Long.parseLong( latlong[2] ));
			location.setAccuracy( Float.parseFloat( latlong[3] ));
      locator.onLocationChanged( location );
    }
  }
}
