package com.ralravo.trackgps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralravo.trackgps.trackgps_comun.ConfigurationDAO;
import com.ralravo.trackgps.trackgps_comun.LocationDAO;
import com.ralravo.trackgps.trackgps_comun.PDIDAO;
import com.ralravo.trackgps.trackgps_consumidor.ConfigurationConsumidorDAO;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helpers shared by the Robolectric tests.
 */
public final class Pruebas {

	private Pruebas() {
	}

	/**
	 * The DAOs keep their first application context in a static field, which outlives each
	 * Robolectric test; every test starts them again on its own application.
	 */
	public static void reiniciarSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {ConfigurationDAO.class, LocationDAO.class, PDIDAO.class,
				ConfigurationConsumidorDAO.class}) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Runs the main looper (where broadcasts are delivered) until the condition holds, at most
	 * the given real milliseconds; true when it held.
	 */
	public static boolean esperar(BooleanSupplier condicion, long ms) throws InterruptedException {
		long fin = System.currentTimeMillis() + ms;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > fin)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return true;
	}
}
