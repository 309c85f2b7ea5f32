import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PartisanTest {

	@Test
	void playerPlacesPartisanAndTheUnitNextToItIsHalted() throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;
		int e = Play.onEdt(() -> {
			// Turn count and side count are set so that ending the turn opens partisan placement.
			a.trnCnt = 2;
			a.ptsCount.setCharAt(0, '6'); // the player's side has six to place
			int u = a.untGrp;
			while (a.sid(u) == a.sidPoo) {
				u++;
			}
			a.dtaIn(u, a.UntCoo, "1808");
			return u;
		});
		p.keys("8");
		assertEquals(agrX5.PikPts, a.phase1);
		// Refused entries leave the count at 6.
		p.keys("a\nzz\n"); // one letter, then a hex off the map: asked again
		assertEquals('6', a.ptsCount.charAt(0));
		assertTrue(p.line().contains("Partisans (6 left)"), p.line());
		// Five partisans at 101, the corner: only the neighbours that lie on the map receive them.
		p.keys("aa\naa\naa\naa\naa\n"); // the corner 101, most of whose neighbours are off the map
		p.keys("rh\n"); // 1808
		assertEquals('0', a.ptsCount.charAt(0));
		// The enemy next to the partisans at 1808 is halted with UntAct 9.
		assertEquals(9, a.valOut(e, a.UntAct));
		for (int h = 101; h < 2200; h++) {
			if (a.ptsAt(h)) {
				assertTrue(a.hexDst(h, 101) == 1 || a.hexDst(h, 1808) == 1, "partisan at " + h);
			}
		}
		// No ptsCode is left in the spareB row once placement is done.
		assertEquals(-1, a.mapRows[a.spareB].indexOf("" + agrX5.ptsCode));
		p.close();
	}
}
