/*
 * Starts the game once: it registers itself, shows a full-screen TextUtil.Screen and runs its loop
 * on a new thread; pausing interrupts the listener, destroying stops the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	protected void startApp() {
		// After a pause the canvas and its loop are already running
		if (TextUtil.canvas != null) {
			return;
		}
		TextUtil.midlet = this;
		TextUtil.canvas = new TextUtil.Screen();
		TextUtil.canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(TextUtil.canvas);
		new Thread(TextUtil.canvas).start();
	}

	protected void pauseApp() {
		TextUtil.interrupt();
	}

	protected void destroyApp(boolean unconditional) {
		TextUtil.running = false;
	}
}
