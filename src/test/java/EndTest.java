/*
 * Plays into each of three end conditions and checks the end phase, the stated reason and the
 * winner line. endTurn zeroes one side's strength before '8' ends the player's turn. The last test
 * keeps a single weak computer unit far off, so play runs on until the game ends with a tactical
 * success.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class EndTest {

	// a player turn; the units of side row sidPoo + side get strength 0, then 8
	static Play endTurn(int side) throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;
		Play.onEdt(() -> {
			for (int u = a.untGrp; u < a.dtaEnd; u++) {
				if (a.sid(u) == a.sidPoo + side) {
					a.dtaIn(u, a.UntStr, "0");
				}
			}
			return null;
		});
		// The first two tests read phase1 right after this key, so the end must already have been
		// reached.
		p.keys("8");
		return p;
	}

	@Test
	void opponentsEliminated() throws Exception {
		Play p = endTurn(1);
		assertEquals(agrX5.EndGam, p.agr.phase1);
		assertEquals("opponents eliminated", p.agr.str(p.agr.endReason));
		assertEquals("211Player wins!", p.line());
		p.close();
	}

	@Test
	void noPlayerUnitsLeft() {
		// Bounds the whole run to sixty seconds; the extra key then shows that the end line stays.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			Play p = endTurn(0);
			assertEquals(agrX5.EndGam, p.agr.phase1);
			assertEquals("no player units left", p.agr.str(p.agr.endReason));
			assertEquals("211Computer wins!", p.line());
			p.keys(" "); // the end screen stays
			assertEquals("211Computer wins!", p.line());
			p.close();
		});
	}

	@Test
	void aggressorHoldingSectorsInEveryColumn() throws Exception {
		Play p = Play.turn('0');
		agrX5 a = p.agr;
		Play.onEdt(() -> {
			// agrSid is set to the player's side row before the computer's units are thinned out.
			a.agrSid = a.sidPoo;
			boolean kept = false;
			for (int u = a.untGrp; u < a.dtaEnd; u++) {
				if (a.sid(u) != a.sidPoo) { // one computer unit left, far off in sector 9
					a.dtaIn(u, a.UntStr, kept ? "0" : "1");
					a.dtaIn(u, a.UntTyp, "0");
					a.dtaIn(u, a.UntRng, "1");
					a.dtaIn(u, a.UntCoo, "2115");
					kept = true;
				}
			}
			a.dtaIn(a.untGrp, a.UntCoo, "1501"); // the player's units in sectors 5, 6 and 7; 1..3 by area
			return null;
		});
		p.keys("8");
		// Spaces are sent until EndGam, at most 300, while the computer turn runs.
		p.toEnd();
		assertEquals(agrX5.EndGam, a.phase1);
		assertEquals("tactical success", a.str(a.endReason));
		assertEquals("211Player wins!", p.line());
		p.close();
	}
}
