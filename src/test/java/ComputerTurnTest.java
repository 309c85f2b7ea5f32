import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComputerTurnTest {

	@Test
	void computerUnitsActThenPlayComesBack() throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;
		// The sum of turn and round counters grows whenever play passes a turn.
		int turn = a.trnCnt + a.rndCnt;
		p.keys("8");
		p.toTurn();
		assertTrue(a.trnCnt + a.rndCnt > turn);
		int acted = 0;
		for (int u = a.untGrp; u < a.dtaEnd; u++) {
			// A computer unit has acted if it spent action points or left its UntOri hex.
			if (a.sid(u) != a.sidPoo && (a.valOut(u, a.UntAct) > 0 || a.valOut(u, a.UntCoo) != a.valOut(u, a.UntOri))) {
				acted++;
			}
		}
		assertTrue(acted > 0);
		p.close();
	}

	@Test
	void computerUnitDugInOnRoughCbrLeavesIt() throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;
		int cbr = 1604; // rough, in the computer's area
		int c = Play.onEdt(() -> {
			int u = a.untGrp, e = a.untGrp;
			while (a.sid(u) == a.sidPoo) {
				u++;
			}
			while (a.sid(e) != a.sidPoo) {
				e++;
			}
			for (int d = 0; d < 7; d++) { // the hex and the way west are CBR, east is clear
				// The terrain row is aoMap - 1 + the map row and the field is the column; for 1604
				// that is row aoMap + 3, field 16.
				int n = a.wayHex(cbr, d), r = a.aoMap - 1 + n % 100;
				if (a.cooOcc(n) > 0) {
					a.dtaIn(a.tC7, a.UntCoo, "" + (2115 - d));
				}
				if (d < 5) {
					// Appending cbrCode to a hex's terrain word turns that hex into CBR.
					a.dtaIn(r, n / 100, a.wrdOut(r, n / 100) + agrX5.cbrCode);
				}
			}
			a.dtaIn(u, a.UntTyp, "4"); // armour
			a.dtaIn(u, a.UntRng, "3");
			a.dtaIn(u, a.UntStr, "3");
			a.dtaIn(u, a.UntCoo, "" + cbr);
			a.dtaIn(u, a.UntAct, "0"); // dug in
			if (a.cooOcc(1404) > 0) { // a computer unit placed there would stand on the enemy
				a.dtaIn(a.tC7, a.UntCoo, "2108");
			}
			a.dtaIn(e, a.UntCoo, "1404"); // the nearest enemy, beyond the CBR
			a.dtaIn(e, a.UntStr, "9");
			a.atkSrc = e; // as the missile that made the CBR would be
			return u;
		});
		assertEquals(3, a.hexTer(cbr));
		// A dug-in unit has UntAct 0, so up to two computer turns are allowed for it to act.
		for (int i = 0; i < 2 && a.valOut(c, a.UntAct) == 0; i++) {
			p.keys("8");
			p.toTurn();
		}
		assertNotEquals(cbr, a.valOut(c, a.UntCoo));
		p.close();
	}
}
