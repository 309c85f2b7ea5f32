/*
 * Drives the board menu during deployment: it turns on isBry, sets hlfSqHt to 12 and checks that
 * the frame follows the resized applet, then backs out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;

import org.junit.jupiter.api.Test;

class BoardTest {

	@Test
	void boundariesResizeAndBack() throws Exception {
		Play p = new Play();
		agrX5 a = p.agr;
		p.toDeploy('0');
		p.keys("9");
		assertEquals(agrX5.ChgBd, a.phase3);
		p.keys("0");
		assertTrue(a.isBry);

		Container frm = a.getParent();
		int wd = frm.getWidth();
		p.keys("1");
		p.keys("12\n");
		assertEquals(12, a.hlfSqHt);
		assertEquals(a.bdWd + 1, a.getWidth());
		// The viewer resizes the frame in its componentResized listener after this key, so poll
		// for up to about five seconds.
		for (int i = 0; i < 100 && frm.getWidth() == wd; i++) {
			Thread.sleep(50);
		}
		assertEquals(a.getWidth() + frm.getInsets().left + frm.getInsets().right, Play.onEdt(frm::getWidth));

		// Backspace leaves the board menu and returns to the unit prompt.
		p.keys("\b");
		assertEquals(0, a.phase3);
		assertEquals(agrX5.UsrPik, a.phase2);
		p.close();
	}
}
