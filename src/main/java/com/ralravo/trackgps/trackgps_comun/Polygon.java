package com.ralravo.trackgps.trackgps_comun;

import java.util.ArrayList;
import java.util.List;

/**
 * Poligono cerrado por sus vertices en orden, el ultimo unido al primero.
 */
public class Polygon {

	private final List<Point> vertices;

	private Polygon(List<Point> vertices) {
		this.vertices = vertices;
	}

	public static Builder Builder() {
		return new Builder();
	}

	/**
	 * Prueba del rayo: cuenta los lados que cruza una semirrecta desde el punto hacia x creciente.
	 */
	public boolean contains(Point oPoint) {
		boolean bDentro = false;
		int n = vertices.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point a = vertices.get(i);
			Point b = vertices.get(j);
			if ((a.y > oPoint.y) != (b.y > oPoint.y)
					&& oPoint.x < (b.x - a.x) * (oPoint.y - a.y) / (b.y - a.y) + a.x) {
				bDentro = !bDentro;
			}
		}
		return bDentro;
	}

	public static class Builder {
		private final List<Point> vertices = new ArrayList<Point>();

		public Builder addVertex(Point oPoint) {
			vertices.add(oPoint);
			return this;
		}

		public Polygon build() {
			return new Polygon(new ArrayList<Point>(vertices));
		}
	}
}
