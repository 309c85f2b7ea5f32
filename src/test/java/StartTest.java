/*
 * Opens a game and checks the title page phase, its closing prompt and that the applet shows, then
 * that Enter moves on to the options.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void titlePageThenEnterOpensOptions() throws Exception {
		Play p = new Play();
		assertEquals(agrX5.Sho4th, p.agr.phase1);
		assertTrue(p.line().endsWith("start: Ent"), p.line());
		assertTrue(p.agr.isShowing());

		p.keys("\n");
		assertEquals(agrX5.UseOpt, p.agr.phase1);
		p.close();
	}
}
