/*
 * Mutable Location value object whose fields are boxed so that an unset field can be told apart
 * from a set one. Getters return a default when a field is unset: -1 for time and 0 for the other
 * numbers, while the provider is returned as given. Its getters and setters are exposed to scripts
 * through ScriptCallable.
 */
package net.dorroria.ccps.hardware.location;

import net.dorroria.ccps.ScriptCallable;

public class JavaGuiLocation implements Location {

	/**
	 * Null means never set, and each getter maps null to its default.
	 */
	private Float accuracy = null;
	private Double altitude = null;
	private Float bearing = null;
	private Float trueNorthBearing = null;
	private Double latitude = null;
	private Double longitude = null;
	private Float speed = null;
	private Long time = null;
	private String provider = null;

	public JavaGuiLocation(String newProvider) {
		this.provider = newProvider;
	}

	@ScriptCallable
	@Override
	public float getAccuracy() {
		if (this.accuracy == null) {
			return (float) 0;
		}
		return this.accuracy;
	}

	@ScriptCallable
	@Override
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	@ScriptCallable
	@Override
	public double getAltitude() {
		if (this.altitude == null) {
			return (float) 0;
		}
		return this.altitude;
	}

	@ScriptCallable
	@Override
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	@ScriptCallable
	@Override
	public float getBearing() {
		if (this.bearing != null) {
			return this.bearing;
		}
		return 0F;
	}

	@ScriptCallable
	@Override
	public float getBearing(Float azimuth) {
		// The stored bearing is used only while the object is moving, meaning bearing is set and
		// speed is set above 0. Otherwise the supplied azimuth is used, or 0 when it is null; for
		// example, bearing 90 with speed 0 and azimuth 45 returns 45.
		if (this.bearing != null && this.speed != null && this.speed > 0) {
			return this.bearing;
		}
		Float newBearing = azimuth;
		if (newBearing == null) {
			newBearing = 0F;
		}

		return newBearing;
	}

	@ScriptCallable
	@Override
	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	@ScriptCallable
	@Override
	public double getLatitude() {
		if (latitude == null) {
			return (float) 0;
		}
		return this.latitude;
	}

	@ScriptCallable
	@Override
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@ScriptCallable
	@Override
	public double getLongitude() {
		if (this.longitude == null) {
			return (float) 0;
		}

		return this.longitude;
	}

	@ScriptCallable
	@Override
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@ScriptCallable
	@Override
	public String getProvider() {
		return this.provider;
	}

	@ScriptCallable
	public void setProvider(String provider) {
		this.provider = provider;
	}

	@ScriptCallable
	@Override
	public float getSpeed() {
		if (this.speed == null) {
			return (float) 0;
		}
		return this.speed;
	}

	@ScriptCallable
	@Override
	public void setSpeed(float speed) {
		this.speed = speed;
	}

	@ScriptCallable
	@Override
	public long getTime() {
		// -1 marks an unset time, which keeps it apart from a stored time of 0.
		if (this.time == null) {
			return -1;
		}
		return this.time;
	}

	@ScriptCallable
	@Override
	public void setTime(long time) {
		this.time = time;
	}

    @ScriptCallable
    @Override
    public float getTrueNorthBearing() {
        if (this.trueNorthBearing == null) {
            return 0F;
        }
        return trueNorthBearing;
    }

    @ScriptCallable
    @Override
    public void setTrueNorthBearing(float trueNorth) {
        this.trueNorthBearing = trueNorth;
    }

}
