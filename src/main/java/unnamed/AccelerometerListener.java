/*
 * Reads the device accelerometer, smooths each reading with a low-pass filter on the GL thread and
 * passes the smoothed x, y and z to the engine input. The sensor is looked up lazily, on the first
 * call to hasSensor, initSensor or startListening. startListening registers this listener and
 * stopListening unregisters it. The gravity array and firstReading carry the filter's state from
 * one reading to the next.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerListener implements SensorEventListener {

	public SensorManager sensorManager;
	public Sensor accelerometer;

	// Filtered values
	public final float[] gravity = new float[3];

	/**
	 * True until the filter has seen a reading since the last startListening; that first reading
	 * then seeds gravity directly instead of being blended.
	 */
	public boolean firstReading = true;
	/**
	 * Guards initSensor so the system service is fetched at most once, even when the service or
	 * the accelerometer turns out to be missing.
	 */
	public boolean sensorUninitialized = true;

	public AccelerometerListener() {}

	public boolean hasSensor() {
		initSensor();
		if (sensorManager == null)
			return false;

		return accelerometer != null;
	}

	public final void initSensor() {
		if (!sensorUninitialized)
			return;
		sensorUninitialized = false;

		//Try initialization
		sensorManager = (SensorManager) GameEngine.instance.getActivity().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	public void startListening() {
		initSensor();

		//No sensor -> no listening
		if (!hasSensor())
			return;

		// Reset so values filtered before an earlier stop do not carry over into the new session.
		firstReading = true;
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopListening() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override public void onAccuracyChanged(Sensor sensor, int acc) {}

	@Override
	public void onSensorChanged(final SensorEvent event) {

		// check we got the data from the accelerometer
		if (event.sensor == accelerometer) {
			try {
				if (GameEngine.instance == null || GameEngine.instance.getGlView() == null)
					return;

				// The filter runs on the GL thread, so gravity and firstReading are only touched
				// there. The framework reuses the event, so its values are copied first.
				final float[] values = event.values.clone();
				GameEngine.instance.getGlView().queueEvent(new Runnable() {
					public void run() {
						applyLowPassFilter(values);
					}
				});
			}
			catch (Exception e) {}
		}
	}

	private void applyLowPassFilter(float[] values) {
		try {
			float x = values[0];
			float y = values[1];
			float z = values[2];

			// Each step keeps 80% of the old value and takes 20% of the new one: with gravity[0] =
			// 0 and x = 10 the result is 2, and it becomes 3.6 if x stays at 10.
			final float kKeepOld = 0.8f;
			final float kFilteringFactor = 1f - kKeepOld;

			if (!firstReading) {
				// low-pass filter
				gravity[0] = (x * kFilteringFactor) + (gravity[0] * kKeepOld);
				gravity[1] = (y * kFilteringFactor) + (gravity[1] * kKeepOld);
				gravity[2] = (z * kFilteringFactor) + (gravity[2] * kKeepOld);
			} else {
				firstReading = false;
				gravity[0] = x;
				gravity[1] = y;
				gravity[2] = z;
			}

			GameEngine.instance.input.onAccelerometer(gravity[0], gravity[1], gravity[2]);
		}
		catch (Exception e) {}
	}
}
