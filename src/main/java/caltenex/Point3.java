package caltenex;

/**
 * A 3 coordinate point class.
 */
class Point3 {

	/** The 'x' coordinate for the Point3. */
	public int x;

	/** The 'y' coordinate for the Point3. */
	public int y;

	/** The 'z' coordinate for the Point3. */
	public int z;

	/**
	 * Simple constructor.
	 */
	Point3() {

		// All three coordinates start at zero.
		x = 0;
		y = 0;
		z = 0;
	}

	/**
	 * Constructor to set initial values.
	 * @param x The initial 'x' value.
	 * @param y The initial 'y' value.
	 * @param z The initial 'z' value.
	 */
	Point3(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Constructor to set initial values.
	 * @param p The initial point to base the new one on.
	 */
	Point3(Point3 p) {
		// Copies the values, so later changes to p do not affect this point.
		this.x = p.x;
		this.y = p.y;
		this.z = p.z;
	}
}
