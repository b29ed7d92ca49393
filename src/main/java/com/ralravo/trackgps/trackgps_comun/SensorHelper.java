/*
 * Registers for one magnetic-field sensor event on an AsyncTask and blocks the caller until that
 * task returns. The first reading's values[0] is only written to the log, and 0.0f is returned
 * whatever was read.
 */
package com.ralravo.trackgps.trackgps_comun;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;

public class SensorHelper {

	public static float getMagneticField(Context context) {

		// The task's own result is also fixed at 0.0f; only its completion matters to get() below.
		final class GetValueTask extends
				AsyncTask<Context, Integer, Float> {

			@Override
			protected Float doInBackground(Context... context) {

				// The CyclicBarrier serves only as a monitor object for wait/notify; none of its
				// barrier methods besides reset are called.
				final CyclicBarrier barrier = new CyclicBarrier(1);

				barrier.reset();

				final SensorManager oSensorManager = (SensorManager)context[0].getSystemService(Context.SENSOR_SERVICE);
				final Sensor oMagneticSensor = oSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

				oSensorManager.registerListener(new SensorEventListener() {

					@Override
					public void onSensorChanged(SensorEvent event) {

						// Unregisters on the first event, so only one reading is taken.
						oSensorManager.unregisterListener(this);
						Log.d("TGPS", "TYPE_MAGNETIC_FIELD = " + event.values[0]);
						synchronized (barrier) {
							barrier.notify();
						}

					}

					@Override
					public void onAccuracyChanged(Sensor sensor, int accuracy) {
					}

				}, oMagneticSensor, SensorManager.SENSOR_DELAY_UI);


				try {
					Log.d("TGPS", "Before barrier");
					synchronized(barrier) {
						barrier.wait();
					}
					Log.d("TGPS", "After barrier");
				} catch (InterruptedException e) {
				} catch (Exception e) {
				}

				return 0.0f;

			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(Float result) {
			}

		}

		GetValueTask oGetValueTask = new GetValueTask();

		try {
			Log.d("TGPS", "Before get");
			// get() blocks the calling thread until doInBackground returns, with no timeout.
			oGetValueTask.execute(context).get();
			Log.d("TGPS", "After get");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return 0.0f;

	}


}
