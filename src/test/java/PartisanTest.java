import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PartisanTest {

	@Test
	void playerPlacesPartisanAndTheUnitNextToItIsHalted() throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;
		int e = Play.onEdt(() -> {
			a.trnCnt = 2;
			a.ptsCount.setCharAt(0, '1'); // the player's side has one to place
			int u = a.untGrp;
			while (a.sid(u) == a.sidPoo) {
				u++;
			}
			a.dtaIn(u, a.UntCoo, "1808");
			return u;
		});
		p.keys("8");
		assertEquals(agrX5.PikPts, a.phase1);
		p.keys("rh\n"); // 1808
		assertEquals('0', a.ptsCount.charAt(0));
		assertEquals(9, a.valOut(e, a.UntAct));
		p.close();
	}
}
