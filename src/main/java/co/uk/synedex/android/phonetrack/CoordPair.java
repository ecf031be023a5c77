/*
 * Holds an x and a y coordinate as two doubles.
 */
package co.uk.synedex.android.phonetrack;

public class CoordPair {
	double _x;
	double _y;
	
	public CoordPair(double x, double y) {
		_x = x;
		_y = y;
	}
	
	public double x() {
		return _x;
	}

	public double y() {
		return _y;
	}
}
