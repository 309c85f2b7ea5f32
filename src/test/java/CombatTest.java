import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CombatTest {

	// a player turn with the selected unit at 505, turned into type t of full range and the given
	// strength
	static Play turnWith(int t, int str) throws Exception {
		Play p = Play.turn('0');
		place(p.agr, 505);
		retype(p.agr, t, str);
		return p;
	}

	// the selected unit starts from coo
	static void place(agrX5 a, int coo) throws Exception {
		Play.onEdt(() -> {
			// UntCoo and UntOri both get coo, so the unit reads as not having moved; srcCoo has to
			// match as well.
			a.dtaIn(a.srcUnit, a.UntCoo, "" + coo);
			a.dtaIn(a.srcUnit, a.UntOri, "" + coo);
			// The assignment's value is returned only because onEdt needs a Callable result.
			return a.srcCoo = coo;
		});
	}

	static void retype(agrX5 a, int t, int str) throws Exception {
		Play.onEdt(() -> {
			a.dtaIn(a.srcUnit, a.UntTyp, "" + t);
			// The range comes from type t's row in the untPoo table, so the unit starts at full
			// range.
			a.dtaIn(a.srcUnit, a.UntRng, a.wrdOut(a.untPoo + t, a.BasRng));
			a.dtaIn(a.srcUnit, a.UntStr, "" + str);
			return null;
		});
	}

	// puts the first enemy unit at coo with range 1 and the given strength
	static int enemyAt(agrX5 a, int coo, int str) throws Exception {
		return Play.onEdt(() -> {
			int e = a.untGrp;
			// Skips the units of the selected unit's side; this relies on a unit of another side
			// coming after them.
			while (a.sid(e) == a.sid(a.srcUnit)) {
				e++;
			}
			a.dtaIn(e, a.UntCoo, "" + coo);
			a.dtaIn(e, a.UntRng, "1");
			a.dtaIn(e, a.UntStr, "" + str);
			return e;
		});
	}

	@Test
	void attackRollsAndTakesOnePointAsReported() throws Exception {
		Play p = turnWith(4, 9);
		agrX5 a = p.agr;
		int e = enemyAt(a, 504, 1);
		p.keys("3"); // up, into the enemy
		String rpt = p.line();
		assertTrue(rpt.startsWith("221Attack"), rpt);
		// The first die of aimDice is the one the attack just rolled.
		int die = a.dij(a.aimDice, 0);
		// strength 9 against 1 is clamped to a hit chance of dieFac - 1
		assertEquals(die <= a.dieFac - 1, a.isHit);
		// A hit takes the point off range, so range goes 1 → 0 while strength stays 1.
		assertEquals(a.isHit ? 0 : 1, a.valOut(e, a.UntRng));
		assertEquals(1, a.valOut(e, a.UntStr));
		assertTrue(rpt.endsWith(a.isHit ? "Rng loss: now R0 S1" : "miss"), rpt);
		p.close();
	}

	@Test
	void reconAndStrikeTargetsAreChecked() throws Exception {
		Play p = Play.turn('1');
		agrX5 a = p.agr;
		place(a, 505);
		retype(a, 2, 3); // air
		int e = enemyAt(a, 1705, 1); // 12 hexes off
		Play.onEdt(() -> {
			// Marked as seen last turn, as in ObservationTest, so the refusal comes from the
			// 12-hex distance.
			a.dtaIn(e, a.UntObs, "11");
			return null;
		});
		// b1 is a letter and a digit, so no hex is read and nothing is rolled.
		p.keys("70b1\n"); // special function, 0) Recon at a letter and a digit: asked again
		assertTrue(p.line().endsWith("target hex coo: "), p.line());
		assertEquals(3, a.valOut(a.srcUnit, a.UntStr));
		p.keys("\n"); // Enter alone quits
		p.keys("71" + Play.letters(a, 1705) + "\n"); // special function, 1) Strike
		assertTrue(p.line().endsWith("[ invalid target ] dist= 12"), p.line());

		enemyAt(a, 1305, 1); // 8 hexes off
		// The space clears the refusal and leaves the hex prompt open for the new target.
		p.keys(" " + Play.letters(a, 1305) + "\n");
		assertTrue(p.line().startsWith("221Air Strike"), p.line());
		// From 505 to 1305 is 8 columns in the same row, so 8 hexes.
		assertEquals(8, a.losDst);
		p.close();
	}

	@Test
	void fireRangeAndReplacements() throws Exception {
		Play p = turnWith(3, 2); // artillery, range 3
		agrX5 a = p.agr;
		int far = 1005; // 5 hexes off
		enemyAt(a, far, 1);
		p.keys("7" + Play.letters(a, far) + "\n");
		assertTrue(p.line().contains("[ invalid target ]"), p.line());
		p.keys(" \n"); // Enter alone quits

		retype(a, 5, 1); // infantry that lost a strength point
		int u = a.srcUnit;
		p.keys("7");
		int die = a.dij(a.aimDice, 0);
		// in its own area supply succeeds up to half the die plus one
		assertEquals(die <= a.hlfDie + 1, a.isHit);
		// A success gives one point back, 1 → 2.
		assertEquals(a.isHit ? 2 : 1, a.valOut(u, a.UntStr));
		assertTrue(p.line().endsWith(a.isHit ? "Str gain: now R2 S2" : "miss"), p.line());
		p.close();
	}

	// range and strength of every unit
	static String forces(agrX5 a) throws Exception {
		return Play.onEdt(() -> {
			String s = "";
			for (int u = a.untGrp; u < a.dtaEnd; u++) {
				// Range and strength words of every unit, used to compare snapshots taken before
				// and after an action.
				s += a.wrdOut(u, a.UntRng) + a.wrdOut(u, a.UntStr) + ",";
			}
			return s;
		});
	}

	@Test
	void actionsAfterSupportAndMissileStartWithNoTarget() throws Exception {
		Play p = turnWith(4, 1); // armour that lost strength points
		agrX5 a = p.agr;
		Play.onEdt(() -> {
			int s = a.untGrp;
			// The first unit of the player's side other than the selected one, made a fresh type 6
			// unit right above it.
			while (s == a.srcUnit || a.sid(s) != a.sid(a.srcUnit)) {
				s++;
			}
			a.dtaIn(s, a.UntTyp, "6");
			a.dtaIn(s, a.UntCoo, "504");
			a.dtaIn(s, a.UntAct, "0");
			return s;
		});
		p.keys("3"); // up, into the own supply unit
		assertTrue(p.line().contains("local Support"), p.line());
		p.toTurn();

		retype(a, 4, 3); // armour has no special function
		String before = forces(a);
		p.keys("7");
		assertTrue(p.line().contains("No special function applies."), p.line());
		// An unchanged snapshot shows that no unit was rolled against.
		assertEquals(before, forces(a));
		p.toTurn();

		retype(a, 1, 1); // missile
		int tgt = 303;
		// The missile stands two hexes below its target, 305 under 303.
		place(a, tgt + 2);
		p.keys("7" + Play.letters(a, tgt) + "\n");
		// The struck hex now has terrain at Cbr or above.
		assertTrue(a.hexTer(tgt) >= a.Cbr);
		assertEquals(0, a.valOut(a.atkSrc, a.UntTyp));
		p.toTurn();

		// infantry moving up into the CBR hex
		retype(a, 5, 2);
		int u = a.srcUnit;
		// From 304, moving up enters 303.
		place(a, tgt + 1);
		p.keys("3");
		assertTrue(p.line().startsWith("221CBR terrain"), p.line());
		// Entering the CBR hex cuts the mover's range to 1.
		assertEquals(1, a.valOut(u, a.UntRng));
		p.toTurn();
		// If the unit still holds the prompt, x passes on to the next unit.
		if (a.srcUnit == u) {
			p.keys("x");
		}

		retype(a, 0, 1); // tec
		p.keys("7");
		// Decontamination brings the hex back below Cbr even without a target.
		assertTrue(a.hexTer(tgt) < a.Cbr);
		assertTrue(p.line().contains("CBR decon: no tgt"), p.line());
		p.close();
	}
}
