package caltenex;

/**
 *
 * The Rectangle
 */
class Rect {

	/** The Rectangles 'x' position. */
	public int x;

	/** The Rectangles 'y' position. */
	public int y;

	/** The Rectangles 'width' value. */
	public int width;

	/** The Rectangles 'height' value. */
	public int height;

	/**
	 * Simple constructor.
	 */
	Rect() {

		x = 0;
		y = 0;
		width = 0;
		height = 0;

	}

	Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	Rect(Rect rect) {
		this.x = rect.x;
		this.y = rect.y;
		this.width = rect.width;
		this.height = rect.height;
	}

	/**
	 * Changes the Rectangle position.
	 */
	public void move(int x, int y) {

		// Relative move: the arguments are offsets, not a new position.
		this.x += x;
		this.y += y;
	}

	/**
	 * Changes the Rectangle position.
	 */
	public void setPosition(int x, int y) {

		this.x = x;
		this.y = y;
	}

	/**
	 * Tests if a specified Rectangle intersects this Rectangle object.
 	 */
	boolean intersects(Rect rect) {

		// Overlapping area: largest left/top edge, smallest right/bottom edge.
		int left = this.x;
		// The overlap's left edge is the larger of the two left edges.
		if (left < rect.x) {
			left = rect.x;
		}

		// The right edge is exclusive, so a rectangle at x=0 with width=10 covers 0 to 9.
		int right = this.x + this.width;
		if (right > rect.x + rect.width) {
			right = rect.x + rect.width;
		}

		int top = this.y;
		if (top < rect.y) {
			top = rect.y;
		}

		int bottom = this.y + this.height;
		if (bottom > rect.y + rect.height) {
			bottom = rect.y + rect.height;
		}

		// Rectangles that only touch edges give left == right and do not count as intersecting.
		// Zero or negative sizes never intersect.
		return left < right && top < bottom;
	}

	/**
	 * Tests if the specified coordinates are inside the Rectangle boundary.
 	 */
	public boolean contains(int x, int y) {

		// Left and top edges are inclusive, right and bottom edges exclusive, matching intersects.
		if (x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height) {

			return true;
		}

		return false;
	}


}
