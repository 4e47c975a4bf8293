package net.dorroria.ccps.hardware;

public class SensorData {

	public float[] values;
	public long timestamp;

	public SensorData(long timestamp, float[] values, int acccuracy) {
		this.timestamp = timestamp;
		// The array is kept by reference, not copied.
		this.values = values;
	}

}
