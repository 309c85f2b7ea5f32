/*
 * Checks deployment: computer units stand in their own side's area, and a digit key retypes the
 * selected unit with that type's base values. Moves into the other side's area or onto an own unit
 * are refused.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DeployTest {

	@Test
	void computerPlacesInItsAreaPlayerChangesTypeAndMoves() throws Exception {
		Play p = new Play();
		agrX5 a = p.agr;
		p.toDeploy('0');
		assertEquals(agrX5.ChgFrc, a.phase1);
		for (int u = a.untGrp; u < a.dtaEnd; u++) {
			if (a.sid(u) != a.sidPoo) {
				assertEquals(a.sid(u), a.mapSid(a.valOut(u, a.UntCoo)));
			}
		}

		// Type 5 unless the unit already is one, then 4, so the key always changes its type.
		int u = a.srcUnit, t = a.valOut(u, a.UntTyp) == 5 ? 4 : 5;
		p.keys("" + t);
		assertEquals(t, a.valOut(u, a.UntTyp));
		assertEquals(a.valOut(a.untPoo + t, a.BasRng), a.valOut(u, a.UntRng));
		assertEquals(a.valOut(a.untPoo + t, a.BasStr), a.valOut(u, a.UntStr));

		p.keys("bb");
		assertEquals(202, a.valOut(u, a.UntCoo));
		p.keys("pb"); // the other side's area
		assertEquals(202, a.valOut(u, a.UntCoo));
		p.keys(Play.letters(a, a.valOut(u == a.untGrp ? u + 1 : a.untGrp, a.UntCoo))); // an own unit's hex
		assertEquals(202, a.valOut(u, a.UntCoo));
		p.close();
	}
}
