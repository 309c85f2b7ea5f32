/*
 * Walks every hex and checks that wayHex, hexWay and hexDst agree for each on-map neighbour. It
 * also checks that a line of sight to four fixed targets steps one hex at a time and ends on the
 * target.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HexTest {

	@Test
	void neighboursDirectionsDistancesAndLineOfSightAgree() throws Exception {
		agrX5 a = Play.onEdt(agrX5::new);
		for (int c = 1; c <= a.mapColWd; c++) {
			for (int r = 1; r <= a.mapRowHt; r++) {
				int h = 100 * c + r;
				for (int d = 1; d < 7; d++) {
					int n = a.wayHex(h, d);
					if (a.isHex(n)) {
						assertEquals(d, a.hexWay(h, n));
						assertEquals(1, a.hexDst(h, n));
					}
				}
				for (int t : new int[] { 101, 1115, 2108, 2115 }) {
					a.losIni(h, t);
					int at = h, dst = a.losDst;
					for (a.losStp = 1; a.losStp <= dst; a.losStp++) {
						int s = a.losHex();
						assertEquals(1, a.hexDst(at, s), h + " to " + t);
						at = s;
					}
					assertEquals(t, at);
				}
			}
		}
	}
}
