import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.Callable;

// a game opened by the launcher, played through the key listener that init() registered
class Play {

	final agrX5 agr;
	final KeyListener kl;

	Play() throws Exception {
		// The applet is built and opened on the event thread, like any AWT component.
		agr = onEdt(agrX5Viewer::open);
		// Only the listener that init() registered is expected here.
		kl = agr.getKeyListeners()[0];
		// Waits up to 100 × 50 ms, until the first paint has filled lineBuf.
		for (int i = 0; i < 100 && onEdt(() -> agr.lineBuf.length()) == 0; i++) {
			Thread.sleep(50); // the first paint draws the title page
		}
	}

	// Enter is '\n', Backspace '\b'; each key is pressed, then typed, as AWT sends it
	void keys(String s) throws Exception {
		for (char ch : s.toCharArray()) {
			// Each character gets its own invokeAndWait, so the game's state has settled before
			// the next key.
			onEdt(() -> {
				// Pressed carries the extended key code; typed carries VK_UNDEFINED and only the
				// character, as AWT sends them.
				kl.keyPressed(new KeyEvent(agr, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(ch), ch));
				kl.keyTyped(new KeyEvent(agr, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
				return null;
			});
		}
	}

	// title, die 10, side 2 computer, area and colour taken, names kept, observation obs, then the
	// computer's placement
	void toDeploy(char obs) throws Exception {
		keys("\n\n011\n\n" + obs + " ");
	}

	// a game at the player's first unit prompt in a turn
	static Play turn(char obs) throws Exception {
		Play p = new Play();
		p.toDeploy(obs);
		p.keys("8");
		p.toTurn();
		return p;
	}

	// any key until the player's unit prompt in a turn
	void toTurn() throws Exception {
		// Capped at 300 keys so that a game stuck outside a player turn fails instead of hanging.
		for (int i = 0; i < 300 && !(agr.phase1 == agrX5.PikUnt && agr.phase2 == agrX5.UsrPik); i++) {
			keys(" ");
		}
		if (agr.phase1 != agrX5.PikUnt) {
			throw new AssertionError("no player turn, phase1 " + agr.phase1);
		}
	}

	// any key until the game ends
	void toEnd() throws Exception {
		for (int i = 0; i < 300 && agr.phase1 != agrX5.EndGam; i++) {
			keys(" ");
		}
	}

	// hex coo as the letters a player types
	static String letters(agrX5 a, int coo) {
		return a.cnvCoo(coo).toLowerCase();
	}

	String line() {
		return agr.str(agr.lineBuf);
	}

	void close() {
		((Frame) agr.getParent()).dispose();
	}

	static <T> T onEdt(Callable<T> job) throws Exception {
		Object[] out = new Object[1];
		Exception[] err = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				out[0] = job.call();
			} catch (Exception e) {
				// A checked exception is carried back and rethrown on the test thread; an
				// assertion error raised in the job comes out of invokeAndWait as an
				// InvocationTargetException.
				err[0] = e;
			}
		});
		if (err[0] != null) {
			throw err[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}
}
