import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ObservationTest {

	@Test
	void computerSeesOnlyWhatIsInRange() throws Exception {
		Play p = Play.turn('1');
		agrX5 a = p.agr;
		int[] own = new int[4];
		int[] emy = new int[2];
		Play.onEdt(() -> {
			int n = 0, m = 0;
			for (int u = a.untGrp; u < a.dtaEnd; u++) {
				// The first four own and the first two enemy units; the test assumes there are
				// that many.
				if (a.sid(u) == a.sidPoo && n < 4) {
					own[n++] = u;
				} else if (a.sid(u) != a.sidPoo && m < 2) {
					emy[m++] = u;
				}
			}
			put(a, emy[0], 308, 3);
			put(a, own[0], 307, 1); // next to a range 3 observer
			put(a, own[1], 101, 1); // far, seen last turn
			a.dtaIn(own[1], a.UntObs, "11");
			put(a, own[2], 115, 1); // far, not seen last turn
			a.dtaIn(own[2], a.UntObs, "00");
			// An observer with range 0.
			put(a, emy[1], 312, 0);
			put(a, own[3], 313, 1); // next to an observer without range
			return null;
		});
		p.keys("8"); // the computer's turn starts with its observation phase
		p.toTurn();
		int cmp = a.sidPoo + 1;
		// Expected values: 1 next to an observer in range, 2 when seen last turn, 0 when never
		// seen, and 9 next to an observer with range 0.
		assertEquals(1, a.obs(own[0], cmp));
		assertEquals(2, a.obs(own[1], cmp));
		assertEquals(0, a.obs(own[2], cmp));
		assertEquals(9, a.obs(own[3], cmp));
		p.close();
	}

	static void put(agrX5 a, int u, int coo, int rng) {
		a.dtaIn(u, a.UntCoo, "" + coo);
		a.dtaIn(u, a.UntRng, "" + rng);
		a.dtaIn(u, a.UntStr, "3");
	}
}
