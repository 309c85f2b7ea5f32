/*
 * Steps through the options pages in order: die faces, with 5 refused and 8 taken, then
 * controller, area, colours, names and observation, ending in the ChgFrc phase.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OptionsTest {

	@Test
	void optionsAskDieSidesAreaColourNamesObservation() throws Exception {
		Play p = new Play();
		agrX5 a = p.agr;
		p.keys("\n");
		assertTrue(p.line().contains("Die faces"), p.line());
		p.keys("5\n");
		assertTrue(p.line().contains("Die faces"), p.line());
		assertEquals(a.UseOpt, a.phase1);
		p.keys("8\n");
		// hlfDie is half of dieFac, so 8 gives 4.
		assertEquals(8, a.dieFac);
		assertEquals(4, a.hlfDie);
		assertTrue(p.line().contains("controller"), p.line());

		p.keys("0"); // side 2: computer
		assertTrue(a.isAi);
		p.keys("0"); // show the other area
		assertEquals(2, a.curSide);
		p.keys("1"); // take it
		// Taking the shown area swaps SidLoc between the two sides.
		assertEquals(2, a.valOut(a.sidPoo, a.SidLoc));
		assertEquals(1, a.valOut(a.sidPoo + 1, a.SidLoc));

		String bkg = a.wrdOut(a.alyPoo, a.AlyBkg);
		p.keys("0"); // rotate colours
		assertNotEquals(bkg, a.wrdOut(a.alyPoo, a.AlyBkg));
		p.keys("1");

		p.keys("Red\n"); // side 2's name
		// Enter alone leaves the current name unchanged.
		p.keys("\n"); // side 1 keeps its name
		assertEquals("Red", a.wrdOut(a.sidPoo + 1, a.SidId));
		assertEquals("Player", a.wrdOut(a.sidPoo, a.SidId));
		// '1' sets isObs and closes the options.
		p.keys("1");
		assertTrue(a.isObs);
		assertEquals(a.ChgFrc, a.phase1);
		p.close();
	}
}
