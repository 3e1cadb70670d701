/*
 * Holds one named integer setting; a new instance defaults to "empty" and 1.
 */
package caltenex;

class Setting {
	String name;
	int value;

	Setting() {
		name = "empty";
		value = 1;
	}
}
