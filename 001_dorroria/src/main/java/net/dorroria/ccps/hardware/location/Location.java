/*
 * Contract for a mutable position reading covering coordinates, altitude, accuracy, speed, time
 * and two kinds of bearing, each with a getter and setter except the provider, which is read-only.
 * getBearing(Float) takes an azimuth that an implementation can fall back to.
 */
package net.dorroria.ccps.hardware.location;

public interface Location {

    public float getAccuracy();

    public void setAccuracy(float accuracy);

    public double getAltitude();

    public void setAltitude(double altitude);

    public float getBearing();

    public float getBearing(Float f);

    public void setBearing(float bearing);

    public float getTrueNorthBearing();

    public void setTrueNorthBearing(float bearing);
    
    public double getLatitude();

    public void setLatitude(double latitude);

    public double getLongitude();

    public void setLongitude(double longitude);

    public String getProvider();

    public float getSpeed();

    public void setSpeed(float speed);

    public long getTime();

    public void setTime(long time);
}
