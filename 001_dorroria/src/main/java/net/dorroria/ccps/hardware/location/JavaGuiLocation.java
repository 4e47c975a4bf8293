package net.dorroria.ccps.hardware.location;

/**
 * Any field never set reports 0, except time, which reports -1, and provider, which reports null.
 */
public class JavaGuiLocation implements Location {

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

	@Override
	public float getAccuracy() {
		if (this.accuracy == null) {
			return (float) 0;
		}
		return this.accuracy;
	}

	@Override
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public double getAltitude() {
		if (this.altitude == null) {
			return (float) 0;
		}
		return this.altitude;
	}

	@Override
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	@Override
	public float getBearing() {
		if (this.bearing != null) {
			return this.bearing;
		}
		return 0F;
	}

	/**
	 * The stored bearing is used only while moving (speed > 0). Otherwise the given azimuth is
	 * returned, or 0 when it is null. For example, bearing 90 with speed 0 and azimuth 45 returns
	 * 45.
	 */
	@Override
	public float getBearing(Float azimuth) {
		if (this.bearing != null && this.speed != null && this.speed > 0) {
			return this.bearing;
		}
		Float newBearing = azimuth;
		if (newBearing == null) {
			newBearing = 0F;
		}

		return newBearing;
	}

	@Override
	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	@Override
	public double getLatitude() {
		if (latitude == null) {
			return (float) 0;
		}
		return this.latitude;
	}

	@Override
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public double getLongitude() {
		if (this.longitude == null) {
			return (float) 0;
		}

		return this.longitude;
	}

	@Override
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public String getProvider() {
		return this.provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	@Override
	public float getSpeed() {
		if (this.speed == null) {
			return (float) 0;
		}
		return this.speed;
	}

	@Override
	public void setSpeed(float speed) {
		this.speed = speed;
	}

	@Override
	public long getTime() {
		if (this.time == null) {
			return -1;
		}
		return this.time;
	}

	@Override
	public void setTime(long time) {
		this.time = time;
	}

    @Override
    public float getTrueNorthBearing() {
        if (this.trueNorthBearing == null) {
            return 0F;
        }
        return trueNorthBearing;
    }

    @Override
    public void setTrueNorthBearing(float trueNorth) {
        this.trueNorthBearing = trueNorth;
    }

}
