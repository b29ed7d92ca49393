package com.ralravo.trackgps.trackgps_comun;

/**
 * Vertice de un Polygon: x e y en el orden en que PDI los lee de su geometria.
 */
public class Point {
	public final float x;
	public final float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
