import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoveTest {

	// first direction of 1..4 (left, up, down) whose hex is free, else 0
	static int freeWay(agrX5 a, int coo) {
		for (int d = 1; d < 5; d++) {
			// A hex counts as free only if it is empty and its terrain is below Cbr.
			if (a.cooOcc(a.wayHex(coo, d)) == 0 && a.hexTer(a.wayHex(coo, d)) < a.Cbr) {
				return d;
			}
		}
		return 0;
	}

	// direction into an own unit that gives no support, or off the map; else 0
	static int blockedWay(agrX5 a, int u) {
		int coo = a.valOut(u, a.UntCoo);
		for (int d = 1; d < 7; d++) {
			int o = a.cooOcc(a.wayHex(coo, d));
			// Negative means off the map; && binds before ||, so the unit test applies only to o
			// >= untGrp.
			if (o < 0 || o >= a.untGrp && a.sid(o) == a.sid(u) && !a.has(o, "sup")) {
				return d;
			}
		}
		return 0;
	}

	@Test
	void unitMovesIsBlockedAndTurnPassesWhenNoneCanAct() throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;

		// x skips units until the selected one has a blocked direction.
		while (Play.onEdt(() -> blockedWay(a, a.srcUnit)) == 0) {
			p.keys("x");
		}
		int u = a.srcUnit, coo = a.valOut(u, a.UntCoo);
		p.keys("" + Play.onEdt(() -> blockedWay(a, u)));
		assertEquals(coo, a.valOut(u, a.UntCoo));
		// A blocked move leaves both the hex and UntAct untouched.
		assertEquals(0, a.valOut(u, a.UntAct));
		assertTrue(p.line().endsWith("[ move blocked ]"), p.line());
		assertEquals(a.UsrMov, a.phase2); // waits for a key
		p.keys(" ");
		assertEquals(a.UsrPik, a.phase2);
		assertEquals(u, a.srcUnit);

		p.keys("x"); // next unit
		assertNotEquals(u, a.srcUnit);
		// Skips units with no range or no free direction.
		while (a.valOut(a.srcUnit, a.UntRng) < 1 || Play.onEdt(() -> freeWay(a, a.valOut(a.srcUnit, a.UntCoo))) == 0) {
			p.keys("x");
		}
		int v = a.srcUnit, from = a.valOut(v, a.UntCoo), d = Play.onEdt(() -> freeWay(a, from));
		p.keys("" + d);
		assertEquals(a.wayHex(from, d), a.valOut(v, a.UntCoo));

		// no other unit of the ally can act: move this one until it can't either
		int turn = a.trnCnt + a.rndCnt;
		Play.onEdt(() -> {
			for (int w = a.untGrp; w < a.dtaEnd; w++) {
				if (w != v && a.valOut(w, a.UntAly) == a.valOut(v, a.UntAly)) {
					// 9 in UntAct, the value a halted unit gets in PartisanTest, stops every other
					// unit of the ally from acting.
					a.dtaIn(w, a.UntAct, "9");
				}
			}
			return null;
		});
		// At most 9 moves, until the unit can't act any more and play leaves the unit prompt.
		for (int i = 0; i < 9 && a.phase1 == a.PikUnt && a.srcUnit == v; i++) {
			p.keys("" + Play.onEdt(() -> freeWay(a, a.valOut(v, a.UntCoo))));
		}
		p.toTurn();
		assertTrue(a.trnCnt + a.rndCnt > turn);
		p.close();
	}

	@Test
	void allowanceHalvedOnRoughGroundAndZocHalts() throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;
		int u = a.srcUnit;
		Play.onEdt(() -> {
			a.dtaIn(u, a.UntRng, "3");
			a.dtaIn(u, a.UntAct, "2");
			a.dtaIn(u, a.UntCoo, "101"); // open
			assertTrue(a.isMob(u));
			// With range 3 halved to 2 on rough ground, UntAct 2 has used the whole allowance.
			a.dtaIn(u, a.UntCoo, "1601"); // rough: 3 halves to 2
			assertFalse(a.isMob(u));
			a.dtaIn(u, a.UntAct, "1");
			assertTrue(a.isMob(u));
			a.dtaIn(u, a.UntAct, "0");
			a.dtaIn(u, a.UntRng, "0");
			assertTrue(a.isMob(u)); // a fresh unit can always try once

			// an enemy on a flank of the move direction (3: up) halts the mover
			a.dtaIn(u, a.UntRng, "3");
			a.dtaIn(u, a.UntCoo, "508");
			a.srcCoo = 508;
			for (int w = a.untGrp; w < a.dtaEnd; w++) {
				if (a.sid(w) != a.sid(u)) {
					a.dtaIn(w, a.UntStr, "3");
					// The enemy goes in direction 5 from 508, on a flank of the upward move.
					a.dtaIn(w, a.UntCoo, "" + a.wayHex(508, 5));
					break;
				}
			}
			return null;
		});
		p.keys("3");
		assertEquals(a.wayHex(508, 3), a.valOut(u, a.UntCoo));
		// A halt adds Zoc to the one point spent on the step.
		assertEquals(1 + a.Zoc, a.valOut(u, a.UntAct));
		assertFalse(a.isMob(u));
		p.close();
	}
}
