package caltenex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet's entry point. It builds the game canvas once and keeps a static reference so other
 * classes can reach the running MIDlet.
 */
public class Caltenex extends MIDlet {

	/**
	 * The game canvas.
	 */
	private GameScreen m_canvas = null;
	private static Caltenex instance = null;

	/**
	 * Simple constructor.
	 */
	public Caltenex() {

		// Create the canvas.
		m_canvas = new GameScreen();

		// The game is initialised here, before startApp runs, so startGame always acts on a set-up
		// canvas.
		m_canvas.initGame();

		// Set last, after the canvas exists, so getInstance never returns an instance with a null
		// canvas.
		instance = this;
	}

	/**
	 * The main-entry into the application.
	 * @param args The command-line arguments - which are ignored for a MIDlet.
	*/
	public static void main (String[] args) {

		// This only builds the MIDlet; the screen is shown only when the device calls startApp.
		new Caltenex();
	}

	/**
	 * Called by the device to start the midlet.
	 * This is only called when the class is created OR the application is
	 * brought back into focus.
	 */
	protected void startApp() throws MIDletStateChangeException {

		// startApp also runs on resume, so startGame must cope with being called more than once.
		m_canvas.startGame();

		// Set this current midlet as the canvas which will receive the keyboard
		// and paint events.
		Display.getDisplay(this).setCurrent(m_canvas);
	}

	/**
	 * Not used.
	 */
	protected void pauseApp() {}

	/**
	 * Called by the system when the midlet is dying.
	 */
	protected void destroyApp (boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * Returns an single instance of the class.
	 * You must use the MIDlet created by the OS.
	 * @return Reference to the MIDlet.
	 */
	public static Caltenex getInstance() {
		// Null until the constructor has run.
		return instance;
	}


}
